/*
 * Robolectric tests of the "Caldatro" plugin as the web calls it. Each test launches MainActivity
 * through Puente, posts bridge messages and reads the replies back from the WebView. Trips are
 * uploaded to a local ApiCaldatro that accepts the token "secreto". The fields app, servicio and
 * api are shared within a test, and @After tears down whichever of the service and the API the
 * test created. Uploads run on ColaViajes' background thread, so tests poll with Puente.hasta
 * instead of asserting right away.
 */
package com.caldatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.caldatro.api.ApiCaldatro;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    private static final String UBICACION = Manifest.permission.ACCESS_FINE_LOCATION;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only when a test makes Android create the service, so that parar can destroy it.
     */
    private ServiceController<CaldatroService> servicio;
    /**
     * Stays null until urlApi runs, so tests that never upload start no server.
     */
    private ApiCaldatro api;

    @After
    public void parar() {
        if (servicio != null) servicio.destroy();
        if (api != null) api.parar();
    }

    private String urlApi() throws Exception {
        // Starts a fresh test API for the calling test and keeps it in the field so parar stops
        // it.
        api = new ApiCaldatro(0, "secreto");
        return api.url();
    }

    /** Los datos de una respuesta con éxito (null si no trae). */
    private static JSONObject datos(JSONObject respuesta) throws Exception {
        // Passing the whole response as the message makes a failed call show its error body.
        assertTrue(respuesta.toString(), respuesta.getBoolean("success"));
        return respuesta.optJSONObject("data");
    }

    private static String error(JSONObject respuesta) throws Exception {
        // Failure responses are expected to carry error.message; getJSONObject throws if they do
        // not.
        assertFalse(respuesta.toString(), respuesta.getBoolean("success"));
        return respuesta.getJSONObject("error").getString("message");
    }

    private void noOptimizarBateria() {
        // Marks the package as exempt in the shadow PowerManager, which the plugin then reports as
        // bateria_optimizada false.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    @Test
    public void laAppArrancaConElPluginCargado() throws Exception {
        // Launching with no settings must register the plugin but start no service.
        Puente puente = new Puente();
        assertNotNull(puente.actividad.getBridge().getPlugin("Caldatro"));
        assertNull(shadowOf(app).getNextStartedService());
        JSONObject estado = datos(puente.llamar("estado", null));
        assertFalse(estado.getBoolean("activo"));
        assertTrue(estado.isNull("viaje"));
        // Checks the notification icon resource exists under that exact entry name.
        assertEquals("ic_stat_caldatro",
                puente.actividad.getResources().getResourceEntryName(R.drawable.ic_stat_caldatro));
    }

    @Test
    public void alArrancarReenviaEventosSubeLaColaYVuelveASubirElServicio() throws Exception {
        Ajustes.configurar(app, urlApi(), "secreto");
        Ajustes.activo(app, true);
        // Detection is active and configured, but without location permission the launch must not
        // request the service.
        new Puente(); // sin permiso de ubicación no hay servicio
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(UBICACION);
        // A trip queued before launch must be uploaded by the launch itself. The wait holds until
        // the background upload has removed it.
        ColaViajes.de(app).guardar("v1", Puente.VIAJE);
        Puente puente = new Puente();
        servicio = Puente.servicioPedido();
        Puente.hasta(() -> ColaViajes.de(app).pendientes() == 0);

        String oyente = puente.oir("viaje");
        // The event is emitted after the listener was added, and the reply carries the trip id.
        Eventos.viaje("fin", "v1");
        assertEquals("v1", datos(puente.esperar(oyente)).getString("id"));
    }

    @Test
    public void configurarGuardaLaApiYElTokenYSubeLaCola() throws Exception {
        ColaViajes.de(app).guardar("v1", Puente.VIAJE);
        Puente puente = new Puente();
        // Configuring with only a token fails while no api has ever been saved.
        assertEquals("Falta «api»", error(puente.llamar("configurar", Puente.opciones("token", "secreto"))));
        String url = urlApi();
        // The api is given with a trailing "//", and the assertion below expects it stored without
        // it.
        datos(puente.llamar("configurar", Puente.opciones("api", url + "//", "token", "otro")));
        // A call with only a token keeps the saved api and replaces "otro" with the accepted
        // token, which lets the queued trip upload.
        datos(puente.llamar("configurar", Puente.opciones("token", "secreto")));
        assertEquals(url, Ajustes.api(app));
        Puente.hasta(() -> ColaViajes.de(app).pendientes() == 0);

        // Null options send an empty object; the token is cleared and the api kept.
        datos(puente.llamar("configurar", null)); // sin token se borra; la api se queda
        assertNull(Ajustes.token(app));
        assertEquals(url, Ajustes.api(app));
    }

    @Test
    public void permisosDaElNivelDeUbicacionYLosDemas() throws Exception {
        Puente puente = new Puente();
        JSONObject p = datos(puente.llamar("permisos", null));
        assertEquals("no", p.getString("ubicacion"));
        // With nothing granted, every flag is false and battery optimisation still applies.
        assertFalse(p.getBoolean("actividad") || p.getBoolean("notificaciones"));
        assertTrue(p.getBoolean("bateria_optimizada"));

        // Coarse location alone is enough for the "en_uso" level.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        p = datos(puente.llamar("permisos", null));
        assertEquals("en_uso", p.getString("ubicacion"));
        assertTrue(p.getBoolean("actividad") && p.getBoolean("notificaciones"));
    }

    /** Espera el diálogo de permisos del sistema y contesta como la usuaria. */
    private void contestar(Puente puente, String permiso, boolean conceder) throws Exception {
        ShadowActivity actividad = shadowOf(puente.actividad);
        // The request is launched asynchronously, so this polls the main looper until the dialog
        // shows up.
        Puente.hasta(() -> actividad.peekNextStartedActivityForResult() != null);
        Intent dialogo = actividad.getNextStartedActivityForResult().intent;
        String[] permisos = dialogo.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertTrue(Arrays.toString(permisos), Arrays.asList(permisos).contains(permiso));
        int[] resultados = new int[permisos.length];
        Arrays.fill(resultados, conceder ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (conceder) shadowOf(app).grantPermissions(permisos);
        actividad.receiveResult(dialogo, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permisos)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, resultados));
    }

    @Test
    public void pedirPermisosLosPideEnCadenaYTerminaEnLaBateria() throws Exception {
        Puente puente = new Puente();
        // enviar, not llamar: the call stays open across several dialogs and is read at the end.
        String llamada = puente.enviar("pedirPermisos", null);
        contestar(puente, UBICACION, true);
        // Background location is denied, which is why the final level is "en_uso" and not
        // "siempre".
        contestar(puente, Manifest.permission.ACCESS_BACKGROUND_LOCATION, false); // una negativa no corta la cadena
        contestar(puente, Manifest.permission.ACTIVITY_RECOGNITION, true);
        contestar(puente, Manifest.permission.POST_NOTIFICATIONS, true);

        // After the last dialog the chain opens the battery optimisation screen for this package.
        Puente.hasta(() -> shadowOf(puente.actividad).peekNextStartedActivityForResult() != null);
        Intent pantalla = shadowOf(puente.actividad).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pantalla.getAction());
        assertEquals("package:com.caldatro.app", pantalla.getDataString());
        // The exemption is set before the result is delivered, so the final report sees it.
        noOptimizarBateria();
        shadowOf(puente.actividad).receiveResult(pantalla, Activity.RESULT_OK, null);

        JSONObject p = datos(puente.esperar(llamada));
        assertEquals("en_uso", p.getString("ubicacion"));
        assertFalse(p.getBoolean("bateria_optimizada"));
    }

    @Test
    public void pedirPermisosSaltaLoConcedidoYActivaLasTransicionesDelServicio() throws Exception {
        // Everything except activity recognition is granted beforehand, so it is the only dialog
        // expected.
        shadowOf(app).grantPermissions(UBICACION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        noOptimizarBateria();
        Ajustes.activo(app, true);
        CaldatroService.arrancar(app);
        servicio = Puente.servicioPedido();
        Intent alReceptor = new Intent(app, ActividadReceiver.class).setAction(ActividadReceiver.ACCION);
        // FLAG_NO_CREATE turns getBroadcast into a lookup that returns null when no matching
        // PendingIntent exists. The service is running, but the request code 1 broadcast is not
        // registered yet.
        int banderas = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE;
        assertNull(PendingIntent.getBroadcast(app, 1, alReceptor, banderas));

        Puente puente = new Puente();
        String llamada = puente.enviar("pedirPermisos", null);
        contestar(puente, Manifest.permission.ACTIVITY_RECOGNITION, true);
        assertEquals("siempre", datos(puente.esperar(llamada)).getString("ubicacion"));
        // With battery already exempt, no settings screen follows the single dialog.
        assertNull(shadowOf(puente.actividad).peekNextStartedActivityForResult());
        // Once recognition is granted, the running service registers the receiver's PendingIntent,
        // which is what this waits for.
        Puente.hasta(() -> PendingIntent.getBroadcast(app, 1, alReceptor, banderas) != null);
    }

    @Test
    public void abrirAjustesAbreLaPaginaDeLaApp() throws Exception {
        datos(new Puente().llamar("abrirAjustes", null));
        Intent ajustes = shadowOf(app).getNextStartedActivity();
        // The call succeeds and opens the app details page for this package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ajustes.getAction());
        assertEquals("package:com.caldatro.app", ajustes.getDataString());
    }

    @Test
    public void activarArrancaElServicioYDesactivarLoPara() throws Exception {
        Puente puente = new Puente();
        // Without location permission, activation fails, leaves the flag off and requests no
        // service.
        assertEquals("Falta el permiso de ubicación", error(puente.llamar("activar", null)));
        assertFalse(Ajustes.activo(app));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(UBICACION);
        assertTrue(datos(puente.llamar("activar", null)).getBoolean("activo"));
        servicio = Puente.servicioPedido();

        assertFalse(datos(puente.llamar("desactivar", null)).getBoolean("activo"));
        assertFalse(Ajustes.activo(app));
        // Deactivating must stop the service as well as clear the saved flag.
        assertEquals(CaldatroService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void estadoDaElViajeEnCursoYLaCola() throws Exception {
        shadowOf(app).grantPermissions(UBICACION);
        ColaViajes.de(app).guardar("v1", Puente.VIAJE);
        Puente puente = new Puente();
        puente.llamar("activar", null);
        servicio = Puente.servicioPedido();
        long t = System.currentTimeMillis();
        // Five fixes at 60 km/h, 20 s apart in total, open a trip that starts at t.
        Puente.conducir(t);

        JSONObject estado = datos(puente.llamar("estado", null));
        assertTrue(estado.getBoolean("activo") && estado.getBoolean("en_viaje"));
        // The trip queued before launch still counts as pending, since no api is configured.
        assertEquals(1, estado.getInt("pendientes"));
        JSONObject viaje = estado.getJSONObject("viaje");
        assertEquals(t, viaje.getLong("inicio_ms"));
        // 4 × 83.3 = 333.2 m comes back as exactly 0.33 km.
        assertEquals(0.33, viaje.getDouble("km"), 0);
        assertEquals(0, viaje.getInt("eventos"));
    }

    @Test
    public void subirPendientesEnviaLaColaYDaLoQueQueda() throws Exception {
        // Granted so that the notification for the uploaded trip can be counted at the end.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ColaViajes.de(app).guardar("v1", Puente.VIAJE);
        Puente puente = new Puente();
        // With neither api nor token the upload is skipped and the one trip stays queued.
        assertEquals(1, datos(puente.llamar("subirPendientes", null)).getInt("pendientes")); // sin api ni token

        Ajustes.configurar(app, urlApi() + "/", "otro");
        // A 401 makes ColaViajes throw and log the error, so the entry stays in the queue.
        datos(puente.llamar("subirPendientes", null)); // la API responde 401: el viaje se queda
        // The api argument is null and the previously configured api is still used. The single
        // upload thread runs this retry after the failed attempt.
        Ajustes.configurar(app, null, "secreto");
        datos(puente.llamar("subirPendientes", null));
        // Exactly one travel notification proves the failed attempt posted none.
        Puente.hasta(() -> ColaViajes.de(app).pendientes() == 0 && Puente.avisos().size() == 1);
    }
}
