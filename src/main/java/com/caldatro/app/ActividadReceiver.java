package com.caldatro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

/** Receptor de ActivityTransition: recibe "En vehículo: ENTER" y despierta al FGS. */
public class ActividadReceiver extends BroadcastReceiver {

    static final String ACCION = "com.caldatro.app.ACTIVIDAD";

    @Override
    public void onReceive(Context contexto, Intent intent) {
        // Intents without transition data are ignored, so any other broadcast aimed at this
        // receiver is a no-op.
        if (!ActivityTransitionResult.hasResult(intent)) return;
        ActivityTransitionResult resultado = ActivityTransitionResult.extractResult(intent);
        if (resultado == null) return;

        for (ActivityTransitionEvent evento : resultado.getTransitionEvents()) {
            // Only IN_VEHICLE with ENTER counts; exits and every other activity type are skipped.
            if (evento.getActivityType() != DetectedActivity.IN_VEHICLE
                    || evento.getTransitionType() != ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                continue;
            }
            // El FGS ya está vivo: enviarle la alerta directamente.
            CaldatroService servicio = CaldatroService.instancia;
            if (servicio != null) {
                servicio.enVehiculo();
            } else if (Ajustes.activo(contexto)) {
                // El FGS no está en marcha y la app seguía activa: volver a subirlo.
                Intent servicioIntent = new Intent(contexto, CaldatroService.class)
                        .setAction(CaldatroService.ACCION_EN_VEHICULO);
                // The FGS is restarted only when the saved setting says detection is on, so a user
                // who turned it off is not woken up again.
                try {
                    ContextCompat.startForegroundService(contexto, servicioIntent);
                } catch (Exception ignorado) {
                    // Android puede negar el arranque en primer plano.
                }
            }
            // Handles at most one matching event per delivery; later events in the same batch are
            // not looked at.
            return;
        }
    }
}
