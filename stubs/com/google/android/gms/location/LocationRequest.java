// Sustituto de Google Play services (servicio del dispositivo): ver FusedLocationProviderClient.
// Solo el intervalo llega al LocationManager; la prioridad la decide el proveedor del dispositivo.
package com.google.android.gms.location;

public final class LocationRequest {

    final long intervaloMs;

    private LocationRequest(long intervaloMs) { this.intervaloMs = intervaloMs; }

    public static final class Builder {

        private final long intervaloMs;

        public Builder(int prioridad, long intervaloMs) { this.intervaloMs = intervaloMs; }

        /**
         * Ignored, though the real minimum lets updates come faster.
         */
        public Builder setMinUpdateIntervalMillis(long minimoMs) { return this; }

        public Builder setWaitForAccurateLocation(boolean esperar) { return this; }

        public LocationRequest build() { return new LocationRequest(intervaloMs); }
    }
}
