// Sustituto de Google Play services (servicio del dispositivo): ver ActivityRecognitionClient.
package com.google.android.gms.location;

import java.util.List;

public final class ActivityTransitionRequest {

    /**
     * The list is ignored and never checked.
     */
    public ActivityTransitionRequest(List<ActivityTransition> transiciones) { }
}
