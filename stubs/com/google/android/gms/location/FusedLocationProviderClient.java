// Sustituto del proveedor de ubicación «fused» de Google Play services, que solo existe como app
// del dispositivo. Entrega las ubicaciones del propio dispositivo: registra cada LocationCallback
// en android.location.LocationManager, en todos sus proveedores activos salvo el pasivo, con el
// intervalo de la petición, y envuelve cada ubicación en un LocationResult.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager gestor;
    private final Map<LocationCallback, LocationListener> oyentes = new HashMap<>();

    FusedLocationProviderClient(Context contexto) {
        gestor = contexto.getSystemService(LocationManager.class);
    }

    public Task<Void> requestLocationUpdates(LocationRequest peticion, LocationCallback callback,
                                             Looper looper) {
        removeLocationUpdates(callback);
        LocationListener oyente = l -> callback.onLocationResult(
                new LocationResult(Collections.singletonList(l)));
        oyentes.put(callback, oyente);
        // Each enabled provider calls back on its own, so one callback gets GPS and network fixes
        // interleaved, not one fused stream.
        for (String proveedor : gestor.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(proveedor)) continue;
            gestor.requestLocationUpdates(proveedor, peticion.intervaloMs, 0f, oyente, looper);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener oyente = oyentes.remove(callback);
        if (oyente != null) gestor.removeUpdates(oyente);
        return Tasks.forResult(null);
    }
}
