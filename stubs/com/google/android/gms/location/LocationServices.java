// Sustituto del servicio de ubicación de Google Play services (no hay ningún dispositivo con él aquí):
// ver FusedLocationProviderClient.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() { }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context contexto) {
        return new FusedLocationProviderClient(contexto);
    }
}
