// Sustituto de Google Play services (servicio del dispositivo). Las transiciones llegan en el
// Intent que el dispositivo difunde al PendingIntent registrado, en dos extras de igual longitud:
// EXTRA_TIPOS_ACTIVIDAD (int[], p. ej. DetectedActivity.IN_VEHICLE) y EXTRA_TIPOS_TRANSICION
// (int[], ActivityTransition.ACTIVITY_TRANSITION_ENTER o _EXIT), un evento por posición.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class ActivityTransitionResult {

    /**
     * Play services does not send these two extras; only this stub reads them.
     */
    public static final String EXTRA_TIPOS_ACTIVIDAD = "com.google.android.gms.location.TIPOS_ACTIVIDAD";
    public static final String EXTRA_TIPOS_TRANSICION = "com.google.android.gms.location.TIPOS_TRANSICION";

    private final List<ActivityTransitionEvent> eventos = new ArrayList<>();

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getIntArrayExtra(EXTRA_TIPOS_ACTIVIDAD) != null
                && intent.getIntArrayExtra(EXTRA_TIPOS_TRANSICION) != null;
    }

    public static ActivityTransitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        int[] actividades = intent.getIntArrayExtra(EXTRA_TIPOS_ACTIVIDAD);
        int[] transiciones = intent.getIntArrayExtra(EXTRA_TIPOS_TRANSICION);
        ActivityTransitionResult resultado = new ActivityTransitionResult();
        for (int i = 0; i < Math.min(actividades.length, transiciones.length); i++) {
            resultado.eventos.add(new ActivityTransitionEvent(actividades[i], transiciones[i]));
        }
        return resultado;
    }

    public List<ActivityTransitionEvent> getTransitionEvents() { return eventos; }
}
