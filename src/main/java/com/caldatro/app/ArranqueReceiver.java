package com.caldatro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Tras reinicio del móvil o actualización de la app, vuelve a subir el FGS. */
public class ArranqueReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context contexto, Intent intent) {
        String accion = intent.getAction();
        // Any other action reaching this receiver is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(accion)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(accion)) {
            return;
        }
        // Si la usuaria había desactivado la detección, respetar su decisión.
        // Y sin el permiso de ubicación el FGS no puede arrancar en primer plano.
        if (!Ajustes.activo(contexto) || !CaldatroService.tieneUbicacion(contexto)) return;
        // Only reached when detection is active and location is granted.
        CaldatroService.arrancar(contexto);
    }
}
