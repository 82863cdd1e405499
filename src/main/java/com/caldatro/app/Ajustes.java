/*
 * Keeps the endpoint, the token and the detection on/off flag in one private SharedPreferences
 * file. The file is opened through the application context, so any caller's context reaches the
 * same store. Writes use apply, so they are queued rather than awaited. Reads fall back to null or
 * false when a key was never written.
 */
package com.caldatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

/** Configuración persistente (SharedPreferences) leída también desde el servicio. */
final class Ajustes {

    private static final String ARCHIVO = "caldatro";

    private Ajustes() { }

    private static SharedPreferences preferencias(Context contexto) {
        return contexto.getApplicationContext()
                .getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE);
    }

    static void configurar(Context contexto, String api, String token) {
        SharedPreferences.Editor editor = preferencias(contexto).edit();
        if (api != null && !api.trim().isEmpty()) {
            editor.putString("api", api.trim().replaceAll("/+$", ""));
        }
        if (token != null && !token.isEmpty()) {
            editor.putString("token", token);
        } else {
            // Unlike the endpoint, a null or empty token clears the stored one instead of keeping
            // it.
            editor.remove("token");
        }
        editor.apply();
    }

    static String api(Context contexto) {
        return preferencias(contexto).getString("api", null);
    }

    static String token(Context contexto) {
        return preferencias(contexto).getString("token", null);
    }

    static boolean activo(Context contexto) {
        return preferencias(contexto).getBoolean("activo", false);
    }

    static void activo(Context contexto, boolean valor) {
        preferencias(contexto).edit().putBoolean("activo", valor).apply();
    }

    /** Versión de la app, o "1.0.0" si no se puede leer. */
    static String versionApp(Context contexto) {
        try {
            PackageInfo info = contexto.getPackageManager()
                    .getPackageInfo(contexto.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "1.0.0";
        } catch (Exception e) {
            return "1.0.0";
        }
    }
}
