package com.caldatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * La app arrancada como desde el lanzador, y el plugin llamado como lo llama la web:
 * un mensaje JSON a la interfaz «androidBridge» y la respuesta leída de la WebView.
 */
final class Puente {

    /** Dos tramos de 111 m; el segundo, entero dentro de un desbloqueo. */
    static final String VIAJE = "{\"id\":\"v1\",\"plataforma\":\"android\",\"version_app\":\"1.0.0\","
            + "\"inicio_ms\":0,\"fin_ms\":20000,\"simulado\":false,\"puntos\":[[0,40,-3,40,5],"
            + "[10000,40.001,-3,40,5],[20000,40.002,-3,40,5]],\"eventos\":[{\"tipo\":\"desbloqueo\","
            + "\"t_ms\":10000,\"lat\":40.001,\"lng\":-3,\"vel_kmh\":40,\"dur_s\":10}]}";

    final MainActivity actividad;
    private final ShadowWebView webView;
    private int llamadas;

    Puente() {
        // El dispositivo trae su WebView; Robolectric no.
        PackageInfo webViewDelSistema = new PackageInfo();
        webViewDelSistema.packageName = "com.google.android.webview";
        webViewDelSistema.versionName = "130.0.6723.0";
        // MainActivity setup needs a system WebView package.
        ShadowWebView.setCurrentWebViewPackage(webViewDelSistema);
        actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = Shadows.shadowOf(actividad.getBridge().getWebView());
    }

    /** Llama a un método del plugin y espera su respuesta: {success, data} o {success, error}. */
    JSONObject llamar(String metodo, JSONObject opciones) throws Exception {
        String id = enviar(metodo, opciones);
        return esperar(id);
    }

    /** Envía la llamada sin esperar; devuelve su callbackId. */
    String enviar(String metodo, JSONObject opciones) throws Exception {
        // Ids are unique per Puente, so esperar matches only this call's answer.
        String id = "llamada" + (++llamadas);
        MessageHandler manejador = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        assertNotNull("Capacitor no registró androidBridge", manejador);
        // Same message shape the web side sends; an empty object stands in for null options.
        manejador.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", "Caldatro").put("methodName", metodo)
                .put("options", opciones == null ? new JSONObject() : opciones).toString());
        return id;
    }

    /** Añade un oyente del evento, como addListener en JS; devuelve su callbackId. */
    String oir(String evento) throws Exception {
        String id = enviar("addListener", opciones("eventName", evento));
        // Capacitor atiende las llamadas en orden: cuando responde esta, el oyente ya está.
        llamar("estado", null);
        return id;
    }

    /** Espera el último mensaje que la app manda a la web para ese callbackId. */
    JSONObject esperar(String id) throws Exception {
        // Only the last evaluated script is checked: a later message to the web overwrites it, so
        // wait before sending anything else that answers.
        hasta(() -> id.equals(ultimoMensaje().optString("callbackId")));
        return ultimoMensaje();
    }

    /** El último mensaje que la app mandó a la web ({} si ninguno). */
    JSONObject ultimoMensaje() {
        String js = webView.getLastEvaluatedJavascript();
        String prefijo = "window.Capacitor.fromNative(";
        if (js == null || !js.startsWith(prefijo)) return new JSONObject();
        try {
            // Strips the prefix and the final ")": "window.Capacitor.fromNative({…})" gives "{…}".
            return new JSONObject(js.substring(prefijo.length(), js.length() - 1));
        } catch (Exception e) {
            throw new AssertionError(js, e);
        }
    }

    /** Deja correr el hilo principal y los de fondo hasta que se cumpla la condición (10 s). */
    static void hasta(BooleanSupplier condicion) throws InterruptedException {
        // 1,000 rounds with 10 ms sleeps give about 10 s.
        for (int vuelta = 0; vuelta < 1_000; vuelta++) {
            // Runs what was posted to the main thread; background threads such as the upload queue
            // advance during the sleep.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("La condición no se cumplió a tiempo");
    }

    /** Crea y arranca el servicio que la app pidió, como haría Android. */
    static ServiceController<CaldatroService> servicioPedido() {
        Intent pedido = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("Nadie pidió el servicio", pedido);
        assertEquals(CaldatroService.class.getName(), pedido.getComponent().getClassName());
        // Flags 0 and start id 1, as the first start command of the service.
        return Robolectric.buildService(CaldatroService.class, pedido).create().startCommand(0, 1);
    }

    /** Una ubicación del GPS del dispositivo, hacia el norte desde 40° N. */
    static void fijo(long tMs, double metrosAlNorte, double kmh) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setTime(tMs);
        // Elapsed time in nanoseconds, taken from the same milliseconds as the fix time.
        l.setElapsedRealtimeNanos(tMs * 1_000_000L);
        l.setLatitude(40 + metrosAlNorte / 111_195.0);
        l.setLongitude(-3.7);
        l.setAccuracy(5);
        // A negative kmh leaves the fix without speed, so the service must work it out from
        // distance and time.
        if (kmh >= 0) l.setSpeed((float) (kmh / 3.6));
        LocationManager gestor = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Shadows.shadowOf(gestor).simulateLocation(l);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Arranca un viaje con 20 s a 60 km/h desde t; devuelve los metros recorridos. */
    static double conducir(long t) {
        // Five fixes, 0 to 20 s, 83.3 m every 5 s: 16.66 m/s × 3.6 = 60 km/h; 333.2 m in all.
        for (int i = 0; i <= 4; i++) fijo(t + i * 5_000L, i * 83.3, 60);
        return 4 * 83.3;
    }

    /** El texto de los avisos de viajes subidos visibles ahora. */
    static List<String> avisos() {
        // Only the trips channel, so the foreground-service notice is not counted.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications().stream().filter(aviso -> Avisos.CANAL_VIAJES.equals(aviso.getChannelId()))
                .map(aviso -> aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
                .collect(Collectors.toList());
    }

    static JSONObject opciones(String... claveValor) throws Exception {
        JSONObject o = new JSONObject();
        // Keys and values alternate; an odd number of arguments throws.
        for (int i = 0; i < claveValor.length; i += 2) o.put(claveValor[i], claveValor[i + 1]);
        return o;
    }

    /** ServiceWorkerController del dispositivo, que Robolectric no trae: no hace nada. */
    @Implements(ServiceWorkerController.class)
    public static class SombraServiceWorker {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Settings are null and the client is ignored.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient cliente) { }
            };
        }
    }
}
