// Sustituto de Google Play services (servicio del dispositivo): la constante, con su valor real.
package com.google.android.gms.location;

public class DetectedActivity {

    public static final int IN_VEHICLE = 0;
}
