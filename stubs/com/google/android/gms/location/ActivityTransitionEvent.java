// Sustituto de Google Play services (servicio del dispositivo): ver ActivityTransitionResult.
package com.google.android.gms.location;

public final class ActivityTransitionEvent {

    private final int tipoActividad;
    private final int tipoTransicion;

    ActivityTransitionEvent(int tipoActividad, int tipoTransicion) {
        this.tipoActividad = tipoActividad;
        this.tipoTransicion = tipoTransicion;
    }

    public int getActivityType() { return tipoActividad; }

    public int getTransitionType() { return tipoTransicion; }
}
