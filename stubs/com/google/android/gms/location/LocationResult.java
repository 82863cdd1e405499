// Sustituto de Google Play services (servicio del dispositivo): ver FusedLocationProviderClient.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {

    private final List<Location> ubicaciones;

    LocationResult(List<Location> ubicaciones) { this.ubicaciones = ubicaciones; }

    public List<Location> getLocations() { return ubicaciones; }
}
