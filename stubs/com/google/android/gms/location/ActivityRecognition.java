// Sustituto del reconocimiento de actividad de Google Play services (servicio del dispositivo):
// ver ActivityTransitionResult.
package com.google.android.gms.location;

import android.content.Context;

public final class ActivityRecognition {

    private ActivityRecognition() { }

    /**
     * The context is ignored here.
     */
    public static ActivityRecognitionClient getClient(Context contexto) {
        return new ActivityRecognitionClient();
    }
}
