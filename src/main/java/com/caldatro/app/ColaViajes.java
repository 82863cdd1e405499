package com.caldatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cola persistente de viajes terminados. Cada viaje queda guardado con su id
 * hasta que la API de Caldatro lo acepta; entonces sale de la cola y se avisa
 * de los km sin tocar el móvil y los puntos ganados.
 */
final class ColaViajes {

    private static final String ARCHIVO = "caldatro_cola";
    private static final String TAG = "CaldatroCola";

    private static ColaViajes unica;

    private final Context contexto;
    private final SharedPreferences viajes;
    /** Un solo hilo: los viajes se suben de uno en uno y dos subidas nunca se solapan. */
    private final ExecutorService hilo = Executors.newSingleThreadExecutor();

    private ColaViajes(Context contexto) {
        this.contexto = contexto;
        viajes = contexto.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE);
    }

    /** La cola de la app, ligada a su contexto de aplicación. */
    static synchronized ColaViajes de(Context contexto) {
        Context app = contexto.getApplicationContext();
        // The instance is rebuilt only when the application context changes; otherwise every
        // caller shares it and its single upload thread.
        if (unica == null || unica.contexto != app) unica = new ColaViajes(app);
        return unica;
    }

    /** Guarda el JSON de un viaje terminado; sobrevive a un reinicio de la app. */
    void guardar(String id, String json) {
        // commit() writes before returning, so a trip is on disk before the caller goes on, at the
        // cost of blocking the calling thread.
        viajes.edit().putString(id, json).commit();
    }

    int pendientes() {
        // Every key in this file is a trip id, so the entry count is the number of trips waiting.
        return viajes.getAll().size();
    }

    /**
     * Sube en segundo plano lo que espera y vuelve enseguida. Sin api o token
     * guardados no envía nada; un viaje que falla queda para la próxima vez.
     */
    void subir() {
        String api = Ajustes.api(contexto);
        String token = Ajustes.token(contexto);
        // Both values are needed; without either, nothing is queued on the thread and every trip
        // stays stored.
        if (api == null || token == null) return;
        hilo.execute(() -> {
            // The trips are read when the loop starts; a trip saved after that waits for the next
            // call.
            for (Map.Entry<String, ?> viaje : viajes.getAll().entrySet()) {
                try {
                    enviar(api, token, viaje.getKey(), String.valueOf(viaje.getValue()));
                } catch (Exception e) {
                    Log.w(TAG, "Viaje " + viaje.getKey() + " sin subir: " + e);
                }
            }
        });
    }

    private void enviar(String api, String token, String id, String json) throws Exception {
        HttpURLConnection conexion = (HttpURLConnection) new URL(api + "/viajes").openConnection();
        try {
            conexion.setConnectTimeout(15_000);
            conexion.setReadTimeout(30_000);
            conexion.setRequestMethod("POST");
            conexion.setDoOutput(true);
            conexion.setRequestProperty("Content-Type", "application/json");
            conexion.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream salida = conexion.getOutputStream()) {
                salida.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int codigo = conexion.getResponseCode();
            // Any non-2xx answer throws before the removal, so the trip stays queued.
            if (codigo / 100 != 2) throw new IOException("HTTP " + codigo);
            JSONObject respuesta = new JSONObject(leer(conexion.getInputStream()));
            // Both fields are read before the removal, so an answer without them throws and the
            // trip is kept.
            double kmLimpios = respuesta.getDouble("km_limpios");
            long puntos = respuesta.getLong("puntos");
            viajes.edit().remove(id).commit();
            Avisos.viajeSubido(contexto, id, kmLimpios, puntos);
        } finally {
            conexion.disconnect();
        }
    }

    private static String leer(InputStream entrada) throws IOException {
        try (InputStream in = entrada) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] trozo = new byte[4096];
            // The chunks are decoded only at the end, so a UTF-8 character split across two reads
            // is kept whole.
            for (int n; (n = in.read(trozo)) > 0; ) bytes.write(trozo, 0, n);
            return bytes.toString("UTF-8");
        }
    }
}
