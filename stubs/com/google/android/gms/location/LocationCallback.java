// Sustituto de Google Play services (servicio del dispositivo): ver FusedLocationProviderClient.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult resultado) { }
}
