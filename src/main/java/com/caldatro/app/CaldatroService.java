/*
 * Runs as a foreground location service that feeds location fixes, screen lock and unlock events
 * and in-vehicle activity transitions into a DetectorViaje, and switches the fused location
 * request between a low-power and a high-accuracy mode. onStartCommand goes foreground, checks the
 * setting and the location permission, then builds the detector and registers every source once
 * through iniciar. A 15 s clock on the main looper ticks the detector and re-checks the mode, and
 * each incoming fix re-checks it too. Finished trips are stored in ColaViajes, and an upload is
 * attempted on startup, on each trip end and whenever a default network becomes available.
 */
package com.caldatro.app;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.ArrayList;
import java.util.List;

/**
 * Reúne las señales y decide el modo de ubicación: en BAJO solicita
 * pocas actualizaciones, y sube a ALTO cuando pudo haber empezado
 * o sigue un viaje.
 *
 * Modo BAJO:
 *  - Ubicación de precisión equilibrada cada 30 s.
 *  - Si una muestra tiene velocidad plausible de vehículo (>= 15 km/h)
 *    o el desplazamiento respecto a la muestra anterior la implica,
 *    sube a ALTO durante 3 min.
 *
 * Modo ALTO: ubicación de alta precisión cada 2 s. Se abandona al cerrar
 * un viaje o al vencer su ventana sin viaje en curso.
 *
 * El reloj de 15 s corre en ambos modos. La cola de viajes se sube en
 * cada cierre de viaje y cada vez que vuelve la red.
 */
public class CaldatroService extends Service {

    /**
     * Period of the reloj runnable, which reposts itself after each run.
     */
    private static final long RELOJ_MS = 15_000L;
    private static final long INTERVALO_BAJO_MS = 30_000L;
    private static final long INTERVALO_ALTO_MS = 2_000L;
    /**
     * 180,000 ms of high-accuracy mode granted when a low-mode fix looks like driving.
     */
    private static final long VENTANA_ALTO_MS = 3 * 60_000L;
    /**
     * onStartCommand checks for this action and forwards it to enVehiculo.
     */
    static final String ACCION_EN_VEHICULO = "com.caldatro.app.EN_VEHICULO";
    private static final String TAG = "CaldatroServicio";

    /** Instancia en ejecución. */
    static volatile CaldatroService instancia;

    private enum Modo { BAJO, ALTO }

    private DetectorViaje detector;
    private FusedLocationProviderClient fused;
    private Handler handler;
    private BroadcastReceiver receptorPantalla;
    private ConnectivityManager.NetworkCallback receptorRed;
    private PendingIntent actividadPI;

    /**
     * Starts as null, so the first modoBajo call does not take its early return and issues the
     * initial location request.
     */
    private Modo modo;
    /**
     * Last fix received while in BAJO, used by pareceCoche to derive a speed from displacement.
     * modoBajo resets it, so after returning to BAJO two new low fixes are needed before the
     * displacement check can fire.
     */
    private Location ultimaBaja;
    /**
     * Deadline for leaving ALTO. It is Long.MAX_VALUE during a trip and 0 whenever modoBajo runs.
     */
    private long altoHastaMs;
    /**
     * Set in onDestroy so that trip callbacks fired by forzarFin still save the trip but do not
     * request location updates again.
     */
    private boolean cerrando;

    private final LocationCallback alUbicar = new LocationCallback() {
        @Override public void onLocationResult(LocationResult resultado) {
            // A single result can carry several fixes, and each one is handled in order.
            for (Location l : resultado.getLocations()) recibir(l);
        }
    };

    private final Runnable reloj = new Runnable() {
        @Override public void run() {
            // The detector is cleared in onDestroy, and returning here without reposting ends the
            // loop.
            if (detector == null) return;
            long ahora = System.currentTimeMillis();
            detector.tick(ahora);
            revisarModo(ahora);
            handler.postDelayed(this, RELOJ_MS);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        Avisos.crearCanales(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // startForeground comes before the setting and permission checks because a service
                // launched with startForegroundService must enter the foreground soon, even if it
                // stops right away.
                startForeground(Avisos.ID_SERVICIO, Avisos.servicio(this),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(Avisos.ID_SERVICIO, Avisos.servicio(this));
            }
        } catch (Exception e) {
            Log.e(TAG, "No se pudo arrancar en primer plano", e);
            stopSelf();
            return START_NOT_STICKY;
        }

        // With detection disabled or no location permission, the service stops and asks not to be
        // recreated.
        if (!Ajustes.activo(this) || !tieneUbicacion(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // onStartCommand can run many times, and a non-null detector means the sources are already
        // registered, so later calls only handle the action.
        if (detector == null) iniciar();

        // Aviso de actividad "en vehículo" entregado como acción del servicio
        if (intent != null && ACCION_EN_VEHICULO.equals(intent.getAction())) {
            enVehiculo();
        }
        // START_STICKY lets the system recreate the service with a null intent, which is why the
        // action check above tests for null.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        cerrando = true;
        // Closes any open trip while the detector still exists; because cerrando is already true,
        // its callbacks store and upload without switching mode.
        if (detector != null) detector.forzarFin(System.currentTimeMillis());
        handler.removeCallbacks(reloj);
        if (fused != null) fused.removeLocationUpdates(alUbicar);
        if (receptorPantalla != null) {
            try { unregisterReceiver(receptorPantalla); } catch (Exception ignorado) {}
        }
        if (receptorRed != null) {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            if (cm != null) {
                try { cm.unregisterNetworkCallback(receptorRed); } catch (Exception ignorado) {}
            }
        }
        detenerActividad();
        instancia = null;
        detector = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void iniciar() {
        // The listener below is the only path from the detector back to mode changes and to the
        // trip queue.
        detector = new DetectorViaje("android", Ajustes.versionApp(this),
                new DetectorViaje.Oyente() {
                    @Override public void alIniciar(DetectorViaje.Viaje viaje) {
                        Log.d(TAG, "Viaje iniciado " + viaje.id);
                        // Long.MAX_VALUE keeps ALTO for the whole trip; revisarModo also returns
                        // early while enViaje is true.
                        modoAlto(Long.MAX_VALUE);
                        Eventos.viaje("inicio", viaje.id);
                    }

                    @Override public void alTerminar(DetectorViaje.Viaje viaje) {
                        Log.d(TAG, "Viaje terminado " + viaje.id
                                + " (" + viaje.puntos.size() + " puntos, "
                                + viaje.eventos.size() + " eventos)");
                        // The trip is stored before subir is called so that this upload attempt
                        // already includes it.
                        ColaViajes cola = ColaViajes.de(CaldatroService.this);
                        cola.guardar(viaje.id, viaje.toJson());
                        Eventos.viaje("fin", viaje.id);
                        cola.subir();
                        if (!cerrando) modoBajo();
                    }

                    @Override public void alDescartar(DetectorViaje.Viaje viaje) {
                        Log.d(TAG, "Viaje sin recorrido descartado " + viaje.id);
                        if (!cerrando) modoBajo();
                    }

                    @Override public void alDistraerse(long tMs) {
                        Eventos.distraccion(tMs);
                    }
                });
        // Seeds the current screen state, since the receiver only reports later changes.
        detector.estadoPantalla(pantallaDesbloqueada());

        fused = LocationServices.getFusedLocationProviderClient(this);
        registrarPantalla();
        registrarRed();
        iniciarActividad();
        modoBajo();
        // The first tick comes 15 s after startup, and later ticks are rescheduled by reloj
        // itself.
        handler.postDelayed(reloj, RELOJ_MS);
        instancia = this;
        // Tries to upload trips queued by earlier runs.
        ColaViajes.de(this).subir();
        Log.d(TAG, "Detección activa");
    }

    /**
     * The minimum interval is half the requested one: 15 s in BAJO and 1 s in ALTO. Without
     * location permission it returns before removing anything, so the previous request stays in
     * place.
     */
    private void pedirUbicaciones(int prioridad, long intervalo) {
        if (!tieneUbicacion(this)) return;
        LocationRequest req = new LocationRequest.Builder(prioridad, intervalo)
                .setMinUpdateIntervalMillis(intervalo / 2)
                .setWaitForAccurateLocation(false)
                .build();
        // Removing first makes the new request replace the old one on the same callback.
        fused.removeLocationUpdates(alUbicar);
        fused.requestLocationUpdates(req, alUbicar, Looper.getMainLooper());
    }

    private void modoBajo() {
        // The deadline is cleared even when the mode is already BAJO.
        altoHastaMs = 0;
        if (modo == Modo.BAJO) return;
        modo = Modo.BAJO;
        ultimaBaja = null;
        pedirUbicaciones(Priority.PRIORITY_BALANCED_POWER_ACCURACY, INTERVALO_BAJO_MS);
        Log.d(TAG, "Modo BAJO");
    }

    private void modoAlto(long hastaMs) {
        // Math.max stops a shorter window from cutting an open trip short; a 3-minute request made
        // after alIniciar leaves Long.MAX_VALUE in place.
        altoHastaMs = Math.max(altoHastaMs, hastaMs);
        if (modo == Modo.ALTO) return;
        modo = Modo.ALTO;
        pedirUbicaciones(Priority.PRIORITY_HIGH_ACCURACY, INTERVALO_ALTO_MS);
        Log.d(TAG, "Modo ALTO");
    }

    private void revisarModo(long ahora) {
        // Only ALTO without an open trip can expire; during a trip, leaving ALTO happens through
        // alTerminar or alDescartar.
        if (modo != Modo.ALTO || detector.enViaje()) return;
        // Example: at ahora = 1,000,000 in POSIBLE_INICIO, the deadline becomes at least
        // 1,060,000, so ALTO cannot lapse while a start is still being judged.
        if (detector.getEstado() == DetectorViaje.Estado.POSIBLE_INICIO) {
            // Con un inicio posible en curso, el modo ALTO se alarga al menos un minuto
            altoHastaMs = Math.max(altoHastaMs, ahora + 60_000L);
        } else if (ahora > altoHastaMs) {
            altoHastaMs = 0;
            modoBajo();
        }
    }

    private void recibir(Location l) {
        if (detector == null) return;
        // Converts m/s to km/h, so 5 m/s becomes 18 km/h. -1 marks a missing speed or accuracy for
        // the detector.
        double vel = l.hasSpeed() ? l.getSpeed() * 3.6 : -1;
        double precision = l.hasAccuracy() ? l.getAccuracy() : -1;
        // The detector receives every fix in both modes; the mode only sets how often fixes
        // arrive.
        detector.ubicacion(l.getTime(), l.getLatitude(), l.getLongitude(),
                vel, precision, esSimulada(l));

        // pareceCoche compares against ultimaBaja before it is overwritten below, so the
        // assignment has to come after this check.
        if (modo == Modo.BAJO && pareceCoche(l, vel)) {
            Log.d(TAG, "Movimiento de coche en modo BAJO");
            modoAlto(System.currentTimeMillis() + VENTANA_ALTO_MS);
        }
        // Fixes that arrive in ALTO are not stored, so ultimaBaja keeps the last low-mode fix.
        if (modo == Modo.BAJO) {
            ultimaBaja = l;
        }
        // Checking here as well as on the clock lets ALTO end up to 15 s sooner.
        revisarModo(System.currentTimeMillis());
    }

    /**
     * Decide con las muestras del modo BAJO. El desplazamiento se evalúa
     * descontando la imprecisión de ambas muestras (100 m si no la traen)
     * y pidiendo que la velocidad implícita también sea de vehículo.
     */
    private boolean pareceCoche(Location l, double velKmh) {
        // A reported speed of 16 km/h decides at once, with no previous fix needed.
        if (velKmh >= 15) return true;
        if (ultimaBaja == null) return false;
        // Uses the fixes' own timestamps: 30 s gives 0.00833 h.
        double horas = (l.getTime() - ultimaBaja.getTime()) / 3_600_000.0;
        // Equal or out-of-order timestamps would divide by zero or give a negative speed.
        if (horas <= 0) return false;
        double metros = l.distanceTo(ultimaBaja);
        // Example: accuracies 40 m and 60 m give 100 m, so a 90 m shift is ignored. 150 m in 30 s
        // gives 0.15 / 0.00833 = 18 km/h, which counts as driving.
        double incertidumbre = (l.hasAccuracy() ? l.getAccuracy() : 100f)
                + (ultimaBaja.hasAccuracy() ? ultimaBaja.getAccuracy() : 100f);
        if (metros <= incertidumbre) return false;
        // The speed uses the full distance, not the distance minus the uncertainty.
        return (metros / 1000.0) / horas >= 15;
    }

    private static boolean esSimulada(Location l) {
        // isMock exists from Android 12 (S); older versions use isFromMockProvider.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? l.isMock() : l.isFromMockProvider();
    }

    /** Aviso de actividad "en vehículo". */
    void enVehiculo() {
        // Called from onStartCommand or directly on instancia; does nothing before iniciar or
        // after onDestroy.
        if (detector == null) return;
        Log.d(TAG, "Actividad: en vehículo");
        detector.actividadEnVehiculo(System.currentTimeMillis());
    }

    /** Activa las transiciones de actividad si la detección corre sin ellas. */
    void activarTransiciones() {
        // Posting to the main handler keeps the null checks and the registration on the same
        // thread as the other state changes.
        handler.post(() -> {
            if (detector != null && actividadPI == null) iniciarActividad();
        });
    }

    DetectorViaje detector() { return detector; }

    private void iniciarActividad() {
        // Only Android 10 (Q) and later need this runtime permission here; without it, detection
        // relies on location alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACTIVITY_RECOGNITION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Sin permiso de actividad física: solo GPS");
            return;
        }
        // Both entering and leaving IN_VEHICLE are delivered to ActividadReceiver.
        List<ActivityTransition> t = new ArrayList<>();
        t.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());
        t.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());
        // FLAG_MUTABLE solo en Android 12+, donde el cliente añade sus datos al Intent
        int banderas = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE : 0);
        Intent i = new Intent(this, ActividadReceiver.class)
                .setAction(ActividadReceiver.ACCION);
        // A fixed request code with FLAG_UPDATE_CURRENT makes each call yield the same
        // PendingIntent, which detenerActividad uses to remove the updates.
        actividadPI = PendingIntent.getBroadcast(this, 1, i, banderas);
        try {
            // Asynchronous failures are only logged, and a synchronous SecurityException is caught
            // below.
            ActivityRecognition.getClient(this)
                    .requestActivityTransitionUpdates(new ActivityTransitionRequest(t),
                            actividadPI)
                    .addOnFailureListener(e -> Log.w(TAG, "Transiciones de actividad no disponibles: " + e.getMessage()));
        } catch (SecurityException e) {
            Log.w(TAG, "Transiciones de actividad sin permiso", e);
        }
    }

    private void detenerActividad() {
        // Null means transitions were never requested or were already removed.
        if (actividadPI == null) return;
        try {
            ActivityRecognition.getClient(this)
                    .removeActivityTransitionUpdates(actividadPI);
        } catch (Exception ignorado) {}
        actividadPI = null;
    }

    private void registrarPantalla() {
        // USER_PRESENT is treated as an unlock and SCREEN_OFF as a lock.
        receptorPantalla = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                if (detector == null || i.getAction() == null) return;
                long ahora = System.currentTimeMillis();
                if (Intent.ACTION_USER_PRESENT.equals(i.getAction())) {
                    detector.desbloqueo(ahora);
                } else if (Intent.ACTION_SCREEN_OFF.equals(i.getAction())) {
                    detector.bloqueo(ahora);
                }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_USER_PRESENT);
        f.addAction(Intent.ACTION_SCREEN_OFF);
        ContextCompat.registerReceiver(this, receptorPantalla, f,
                ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Counts as unlocked only when the screen is interactive and the keyguard is not shown.
     */
    private boolean pantallaDesbloqueada() {
        PowerManager pm = getSystemService(PowerManager.class);
        KeyguardManager km = getSystemService(KeyguardManager.class);
        boolean encendida = pm != null && pm.isInteractive();
        boolean bloqueada = km != null && km.isKeyguardLocked();
        return encendida && !bloqueada;
    }

    private void registrarRed() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm == null) return;
        // onAvailable also fires on registration if a default network already exists, so this adds
        // another upload attempt at startup.
        receptorRed = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network red) {
                ColaViajes.de(CaldatroService.this).subir();
            }
        };
        try {
            cm.registerDefaultNetworkCallback(receptorRed);
        } catch (Exception e) {
            // Left null so that onDestroy skips unregistering.
            receptorRed = null;
        }
    }

    /**
     * Either fine or coarse location permission is enough.
     */
    static boolean tieneUbicacion(Context c) {
        return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Entry point for starting the service; any exception is only logged.
     */
    static void arrancar(Context c) {
        try {
            ContextCompat.startForegroundService(c, new Intent(c, CaldatroService.class));
        } catch (Exception e) {
            Log.e(TAG, "No se pudo arrancar el servicio", e);
        }
    }
}
