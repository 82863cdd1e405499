// Sustituto del reconocimiento de actividad de Google Play services (servicio del dispositivo).
// La suscripción se acepta sin más: las transiciones llegan cuando el dispositivo difunde el
// Intent al PendingIntent registrado (ver ActivityTransitionResult).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ActivityRecognitionClient {

    ActivityRecognitionClient() { }

    /**
     * Registers nothing and never fails, unlike the real call.
     */
    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest peticion,
                                                       PendingIntent destino) {
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent destino) {
        return Tasks.forResult(null);
    }
}
