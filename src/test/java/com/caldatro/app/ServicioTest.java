/*
 * Robolectric tests of CaldatroService end to end. Fixes come in through the shadow
 * LocationManager, screen and transition broadcasts are sent, network callbacks are invoked, and
 * the requested GPS interval and resulting queue and notifications are checked. Before each test,
 * fine location and notifications are granted and a test API is started; after it, the service and
 * API are stopped.
 */
package com.caldatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.caldatro.api.ApiCaldatro;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServicioTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that the service is destroyed after each test; set to null when a test destroys it
     * itself.
     */
    private ServiceController<CaldatroService> servicio;
    private ApiCaldatro api;

    @Before
    public void arrancar() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        api = new ApiCaldatro(0, "secreto");
    }

    @After
    public void parar() {
        if (servicio != null) servicio.destroy();
        api.parar();
    }

    private CaldatroService arrancarServicioPedido() {
        servicio = Puente.servicioPedido();
        return servicio.get();
    }

    /** Intervalo que el servicio pide ahora al proveedor de ubicación (BAJO 30 s, ALTO 2 s). */
    private long intervaloPedido() {
        // Reads only the first GPS request, which throws if the service has registered none.
        return shadowOf(app.getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis();
    }

    private void difundir(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper makes the registered receivers run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unViajeEnCocheSeDetectaSeCierraYSeSube() throws Exception {
        Puente puente = new Puente();
        puente.llamar("configurar", Puente.opciones("api", api.url(), "token", "secreto"));
        String oyente = puente.oir("viaje");
        puente.llamar("activar", null);
        CaldatroService s = arrancarServicioPedido();
        assertEquals(Avisos.CANAL_SERVICIO, shadowOf(s).getLastForegroundNotification().getChannelId());
        // Until a fast fix arrives, the service polls at the slow 30 s interval.
        assertEquals(30_000L, intervaloPedido());

        long t = System.currentTimeMillis();
        Puente.fijo(t, 0, 60);
        // A single 60 km/h fix is enough to switch to the fast 2 s interval.
        assertEquals(2_000L, intervaloPedido());
        double metros = Puente.conducir(t);
        JSONObject inicio = puente.esperar(oyente).getJSONObject("data");
        assertEquals("inicio", inicio.getString("tipo"));
        // Six more 83.3 m steps bring the total to 10 × 83.3 = 833 m, shown later as "0,8 km".
        for (int i = 5; i <= 10; i++) Puente.fijo(t + i * 5_000L, metros += 83.3, 60);
        // Stopped fixes run from 55 s to 235 s, every 30 s; the last one is 180 s after the first,
        // which closes the trip.
        for (int i = 0; i <= 6; i++) Puente.fijo(t + 55_000L + i * 30_000L, metros, 0);

        Puente.hasta(() -> "fin".equals(puente.ultimoMensaje().optJSONObject("data").optString("tipo")));
        assertEquals(inicio.getString("id"), puente.ultimoMensaje().getJSONObject("data").getString("id"));
        // With the trip closed, polling falls back to 30 s.
        assertEquals(30_000L, intervaloPedido());
        Puente.hasta(() -> ColaViajes.de(app).pendientes() == 0 && Puente.avisos().size() == 1);
        assertEquals("Viaje terminado: 0,8 km sin tocar el móvil. +83 puntos", Puente.avisos().get(0));
    }

    @Test
    public void desbloquearEnMarchaEsUnaDistraccionDelViaje() throws Exception {
        Puente puente = new Puente();
        String oyente = puente.oir("distraccion");
        puente.llamar("activar", null);
        CaldatroService s = arrancarServicioPedido();
        long t = System.currentTimeMillis();
        double metros = Puente.conducir(t);

        // These two are sent without idling; the wait inside esperar runs the looper that delivers
        // them.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(puente.esperar(oyente).getJSONObject("data").getLong("t_ms") >= t);
        // Real time passes here so the distraction lasts at least 1 s when the screen turns off.
        Thread.sleep(1_200);
        difundir(new Intent(Intent.ACTION_SCREEN_OFF));

        JSONArray eventos = new JSONObject(s.detector().getViaje().toJson()).getJSONArray("eventos");
        assertEquals(1, eventos.length());
        assertTrue(eventos.getJSONObject(0).getLong("dur_s") >= 1);
        assertEquals(60, eventos.getJSONObject(0).getDouble("vel_kmh"), 0);
        // The event is placed at the last fix, 333.2 m north, at that fix's 60 km/h.
        assertEquals(40 + metros / 111_195.0, eventos.getJSONObject(0).getDouble("lat"), 1e-6);

        // Parar el servicio cierra el viaje en curso y lo deja en la cola.
        servicio.destroy();
        servicio = null;
        assertEquals(1, ColaViajes.de(app).pendientes());
    }

    private Intent transicion(int actividad, int tipo) {
        // Single-entry arrays of activity and transition type, the shape the receiver reads.
        return new Intent(app, ActividadReceiver.class).setAction(ActividadReceiver.ACCION)
                .putExtra(ActivityTransitionResult.EXTRA_TIPOS_ACTIVIDAD, new int[] {actividad})
                .putExtra(ActivityTransitionResult.EXTRA_TIPOS_TRANSICION, new int[] {tipo});
    }

    @Test
    public void enVehiculoVuelveASubirElServicioSiLaDeteccionEstaActivaYAbreElViaje() {
        int enVehiculo = DetectedActivity.IN_VEHICLE;
        int entrar = ActivityTransition.ACTIVITY_TRANSITION_ENTER;
        // With detection inactive, even entering a vehicle starts nothing.
        difundir(transicion(enVehiculo, entrar));
        assertNull(shadowOf(app).getNextStartedService());

        Ajustes.activo(app, true);
        // Exiting, or entering an activity other than IN_VEHICLE, is ignored even when detection
        // is active.
        difundir(transicion(enVehiculo, ActivityTransition.ACTIVITY_TRANSITION_EXIT));
        difundir(transicion(enVehiculo + 1, entrar));
        assertNull(shadowOf(app).getNextStartedService());

        difundir(transicion(enVehiculo, entrar));
        // peek leaves the intent in place so that arrancarServicioPedido can still take it.
        assertEquals(CaldatroService.ACCION_EN_VEHICULO, shadowOf(app).peekNextStartedService().getAction());
        CaldatroService s = arrancarServicioPedido();
        assertTrue(s.detector().enViaje());

        s.detector().forzarFin(System.currentTimeMillis()); // sin dos puntos se descarta: no va a la cola
        assertEquals(0, ColaViajes.de(app).pendientes());
        // A second vehicle entry while the service runs is delivered to it and opens a new trip.
        difundir(transicion(enVehiculo, entrar)); // con el servicio en marcha se le avisa a él
        assertTrue(s.detector().enViaje());
    }

    @Test
    public void alEncenderElMovilVuelveElServicioSiLaDeteccionEstaActivaConUbicacion() {
        difundir(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        Ajustes.activo(app, true);
        // SCREEN_ON is passed straight to the receiver; the null check below shows that neither it
        // nor the package update starts the service.
        new ArranqueReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        difundir(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(app).getNextStartedService());

        // Coarse location is enough for boot to bring the service back.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        difundir(new Intent(Intent.ACTION_BOOT_COMPLETED));
        arrancarServicioPedido();
    }

    @Test
    public void alVolverLaRedSeSubeLaCola() throws Exception {
        Ajustes.configurar(app, api.url(), "secreto");
        Ajustes.activo(app, true);
        CaldatroService.arrancar(app);
        arrancarServicioPedido();
        // The trip is queued after startup, so only the network callback can trigger its upload.
        ColaViajes.de(app).guardar("v1", Puente.VIAJE);

        for (ConnectivityManager.NetworkCallback red
                : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            // Every registered callback is called with a null Network; the wait shows one of them
            // uploads the queue.
            red.onAvailable(null);
        }
        Puente.hasta(() -> ColaViajes.de(app).pendientes() == 0);
    }

    @Test
    public void enModoBajoElDesplazamientoSoloCuentaAVelocidadDeCoche() {
        Ajustes.activo(app, true);
        CaldatroService.arrancar(app);
        arrancarServicioPedido();
        long t = System.currentTimeMillis();
        // With -1, Puente.fijo sets no speed, so the service must derive speed from displacement.
        Puente.fijo(t, 0, -1);
        // 100 m in 30 s is 100 / 30 × 3.6 = 12 km/h, too slow to leave the slow interval.
        Puente.fijo(t + 30_000, 100, -1); // 12 km/h: a pie o en bici
        assertEquals(30_000L, intervaloPedido());
        // 150 m in 30 s is 18 km/h, fast enough to switch to 2 s.
        Puente.fijo(t + 60_000, 250, -1); // 18 km/h
        assertEquals(2_000L, intervaloPedido());
    }
}
