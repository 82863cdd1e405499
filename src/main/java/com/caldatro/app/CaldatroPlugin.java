package com.caldatro.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Puente entre la UI (JS) y el servicio nativo.
 *
 * Los permisos se piden en cadena propia: la ubicación en segundo plano se
 * pide aparte, después de la ubicación normal, y lleva su propio diálogo.
 */
@CapacitorPlugin(
        name = "Caldatro",
        permissions = {
                @Permission(alias = "ubicacion", strings = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION }),
                @Permission(alias = "ubicacionFondo", strings = {
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION }),
                @Permission(alias = "actividad", strings = {
                        Manifest.permission.ACTIVITY_RECOGNITION }),
                @Permission(alias = "notificaciones", strings = {
                        Manifest.permission.POST_NOTIFICATIONS })
        })
public class CaldatroPlugin extends Plugin {

    @Override
    public void load() {
        // Reenvía los eventos nativos a los oyentes de JS.
        Eventos.fijar((nombre, datos) -> {
            try {
                notifyListeners(nombre, JSObject.fromJSONObject(datos));
            } catch (Exception ignorado) {
                // Un evento malformado no debe tumbar el servicio.
            }
        });
        // Volcar lo que quedó pendiente de una sesión anterior.
        ColaViajes.de(getContext()).subir();

        // Si la detección estaba activa y el servicio no corre, volver a arrancarlo.
        if (Ajustes.activo(getContext()) && CaldatroService.instancia == null
                && CaldatroService.tieneUbicacion(getContext())) {
            CaldatroService.arrancar(getContext());
        }
    }

    @Override
    protected void handleOnDestroy() {
        Eventos.fijar(null); // libera la referencia para no filtrar el WebView
    }

    /** Guarda endpoint y token. También los necesita el servicio para subir solo. */
    @PluginMethod
    public void configurar(PluginCall call) {
        String api = call.getString("api");
        String token = call.getString("token");
        // A token is rejected only when there is no api in the call and none is saved yet. A call
        // that clears the token is always accepted.
        if ((api == null || api.trim().isEmpty())
                && (token != null && !token.isEmpty())
                && Ajustes.api(getContext()) == null) {
            // Un token sin endpoint guardado no sirve de nada.
            call.reject("Falta «api»");
            return;
        }
        Ajustes.configurar(getContext(), api, token);
        // Si había viajes esperando por falta de config, salen ahora.
        ColaViajes.de(getContext()).subir();
        call.resolve();
    }

    @PluginMethod
    public void abrirAjustes(PluginCall call) {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()));
            // NEW_TASK is required because the plugin context may not be an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("No se pudieron abrir los ajustes");
        }
    }

    @PluginMethod
    public void permisos(PluginCall call) {
        call.resolve(leerPermisos());
    }

    private JSObject leerPermisos() {
        Context contexto = getContext();
        boolean ubicacion  = tiene(Manifest.permission.ACCESS_FINE_LOCATION)
                || tiene(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Below Android Q, activity recognition is granted at install time, so it counts as held.
        boolean actividad  = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || tiene(Manifest.permission.ACTIVITY_RECOGNITION);
        // La usuaria puede tener solo la ubicación «mientras se usa la app».
        String nivel;
        // Before Q there is no separate background permission, so foreground location already
        // means "siempre".
        if (ubicacion && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || tiene(Manifest.permission.ACCESS_BACKGROUND_LOCATION))) {
            nivel = "siempre";
        } else if (ubicacion) {
            nivel = "en_uso";
        } else {
            nivel = "no";
        }
        // Sin notificaciones el aviso fijo del FGS no se ve.
        boolean notificaciones = NotificationManagerCompat.from(contexto)
                .areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || tiene(Manifest.permission.POST_NOTIFICATIONS));

        JSObject resultado = new JSObject();
        resultado.put("ubicacion", nivel);
        resultado.put("actividad", actividad);
        resultado.put("notificaciones", notificaciones);
        resultado.put("bateria_optimizada", bateriaOptimizada());
        return resultado;
    }

    /** Pide los permisos uno por uno, en cadena. */
    @PluginMethod
    public void pedirPermisos(PluginCall call) {
        // The chain is location, background, activity, notifications, then battery. Each step
        // either asks or passes straight on, and the call is resolved only at the end.
        pasoUbicacion(call);
    }

    private void pasoUbicacion(PluginCall call) {
        if (CaldatroService.tieneUbicacion(getContext())) {
            pasoFondo(call);
            return;
        }
        requestPermissionForAlias("ubicacion", call, "trasUbicacion");
    }

    @PermissionCallback
    private void trasUbicacion(PluginCall call) {
        pasoFondo(call);
    }

    private void pasoFondo(PluginCall call) {
        // Background location can only be asked for after foreground location is granted, so a
        // denial skips to the next step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || !CaldatroService.tieneUbicacion(getContext())
                || tiene(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            pasoActividad(call);
            return;
        }
        // Asked in its own request because Android 11+ refuses to combine it with foreground
        // location.
        requestPermissionForAlias("ubicacionFondo", call, "trasFondo");
    }

    @PermissionCallback
    private void trasFondo(PluginCall call) {
        pasoActividad(call);
    }

    private void pasoActividad(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !tiene(Manifest.permission.ACTIVITY_RECOGNITION)) {
            requestPermissionForAlias("actividad", call, "trasActividad");
            return;
        }
        pasoNotificaciones(call);
    }

    @PermissionCallback
    private void trasActividad(PluginCall call) {
        // Si el FGS ya corre, que active ahora las transiciones de actividad.
        CaldatroService servicio = CaldatroService.instancia;
        // The service may have started before the permission existed, so it needs to subscribe
        // now.
        if (servicio != null) servicio.activarTransiciones();
        pasoNotificaciones(call);
    }

    private void pasoNotificaciones(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !tiene(Manifest.permission.POST_NOTIFICATIONS)) {
            requestPermissionForAlias("notificaciones", call, "trasNotificaciones");
            return;
        }
        pasoBateria(call);
    }

    @PermissionCallback
    private void trasNotificaciones(PluginCall call) {
        pasoBateria(call);
    }

    /**
     * El último paso: el diálogo del sistema para quedar excluido de las
     * optimizaciones de batería, solo si la app aún está optimizada.
     */
    private void pasoBateria(PluginCall call) {
        // Also covers versions or devices with no PowerManager, where this counts as not
        // optimized.
        if (!bateriaOptimizada()) {
            call.resolve(leerPermisos());
            return;
        }
        try {
            Intent intento = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intento.setData(Uri.parse("package:" + getContext().getPackageName()));
            // Going through startActivityForResult keeps the call alive until the user comes back.
            startActivityForResult(call, intento, "trasBateria");
        } catch (Exception error) {
            // Pantalla no disponible: devolver el estado sin más.
            call.resolve(leerPermisos());
        }
    }

    @ActivityCallback
    private void trasBateria(PluginCall call, ActivityResult resultado) {
        // The call may have been released before the result arrives.
        if (call == null) return;
        // El resultado no se usa: se devuelve el estado actual de los permisos.
        call.resolve(leerPermisos());
    }

    @PluginMethod
    public void activar(PluginCall call) {
        if (!CaldatroService.tieneUbicacion(getContext())) {
            // Sin ubicación el FGS no puede arrancar en primer plano.
            call.reject("Falta el permiso de ubicación");
            return;
        }
        // The flag is saved before starting, so receivers and reboots restart the service even if
        // this start fails.
        Ajustes.activo(getContext(), true);
        CaldatroService.arrancar(getContext());
        call.resolve(leerEstado(true));
    }

    @PluginMethod
    public void desactivar(PluginCall call) {
        Ajustes.activo(getContext(), false);
        // Clears the flag first so ActividadReceiver and ArranqueReceiver don't bring the service
        // back.
        getContext().stopService(new Intent(getContext(), CaldatroService.class));
        call.resolve(leerEstado(false));
    }

    @PluginMethod
    public void estado(PluginCall call) {
        // Reports the saved flag, which may be true even when the service is not running right
        // now.
        call.resolve(leerEstado(Ajustes.activo(getContext())));
    }

    private JSObject leerEstado(boolean activo) {
        CaldatroService servicio = CaldatroService.instancia;
        DetectorViaje.Resumen viaje = null;
        if (servicio != null) {
            DetectorViaje detector = servicio.detector();
            if (detector != null) {
                viaje = detector.resumen();
            }
        }

        JSObject r = new JSObject();
        r.put("activo", activo);
        r.put("en_viaje", viaje != null);
        if (viaje != null) {
            JSObject v = new JSObject();
            v.put("inicio_ms", viaje.inicioMs);
            // Rounded to two decimals, e.g. 12.3456 km becomes 12.35.
            v.put("km", Math.round(viaje.km * 100.0) / 100.0);
            v.put("eventos", viaje.eventos);
            r.put("viaje", v);
        } else {
            r.put("viaje", JSObject.NULL);
        }
        // Read after any upload so it reflects the current queue size.
        r.put("pendientes", ColaViajes.de(getContext()).pendientes());
        return r;
    }

    @PluginMethod
    public void subirPendientes(PluginCall call) {
        ColaViajes cola = ColaViajes.de(getContext());
        // The upload is triggered here, but the count may still include trips whose upload has not
        // finished.
        cola.subir();
        JSObject r = new JSObject();
        r.put("pendientes", cola.pendientes());
        call.resolve(r);
    }

    private boolean tiene(String permiso) {
        return ContextCompat.checkSelfPermission(getContext(), permiso)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** true si Android SÍ optimiza la batería de esta app (situación a corregir). */
    private boolean bateriaOptimizada() {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // A null PowerManager counts as not optimized.
        return pm != null && !pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
    }
}
