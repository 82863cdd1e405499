package com.caldatro.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.caldatro.api.ApiCaldatro;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ColaViajesTest {

    /** Dos tramos de 111 m; el segundo, entero dentro de un desbloqueo. */
    static final String VIAJE = "{\"id\":\"v1\",\"plataforma\":\"android\",\"version_app\":\"1.0.0\","
            + "\"inicio_ms\":0,\"fin_ms\":20000,\"simulado\":false,\"puntos\":[[0,40,-3,40,5],"
            + "[10000,40.001,-3,40,5],[20000,40.002,-3,40,5]],\"eventos\":[{\"tipo\":\"desbloqueo\","
            + "\"t_ms\":10000,\"lat\":40.001,\"lng\":-3,\"vel_kmh\":40,\"dur_s\":10}]}";

    private ApiCaldatro api;

    @Before
    public void arrancarApi() throws Exception {
        api = new ApiCaldatro(0, "secreto");
    }

    @After
    public void pararApi() {
        api.parar();
    }

    /** Avisos de viajes subidos visibles ahora. */
    static List<Notification> avisos() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications().stream()
                .filter(aviso -> Avisos.CANAL_VIAJES.equals(aviso.getChannelId()))
                .collect(Collectors.toList());
    }

    static String texto(Notification aviso) {
        return aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void unViajeSinConfigORechazadoQuedaHastaQueLaApiLoAcepta() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ColaViajes cola = ColaViajes.de(app);
        cola.guardar("v1", VIAJE);

        cola.subir(); // sin api ni token no sale
        assertEquals(1, cola.pendientes());

        Ajustes.configurar(app, api.url() + "/", "otro");
        cola.subir(); // la API responde 401: el viaje se queda
        Ajustes.configurar(app, null, "secreto");
        cola.subir();
        Puente.hasta(() -> cola.pendientes() == 0);

        Puente.hasta(() -> avisos().size() == 1);
        assertEquals("Viaje terminado: 0,1 km sin tocar el móvil. +11 puntos", texto(avisos().get(0)));
    }
}
