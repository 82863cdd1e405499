/*
 * Builds Caldatro's notifications on two channels: a low-importance one for the foreground
 * service's persistent notice and a default-importance one for finished-trip summaries. servicio
 * only returns the ongoing notice and leaves showing it to the caller. viajeSubido checks the
 * notification permission, makes sure the channels exist, and posts a summary whose text comes
 * from textoViaje. Tapping either notice opens the main activity through the same PendingIntent.
 */
package com.caldatro.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.text.NumberFormat;
import java.util.Locale;

/** Notificaciones de Caldatro: canales, aviso fijo del servicio y aviso de cada viaje. */
final class Avisos {

    static final String CANAL_SERVICIO = "caldatro_servicio";
    static final String CANAL_VIAJES = "caldatro_viajes";

    static final int ID_SERVICIO = 7101;

    private Avisos() { }

    /** Crea los canales si faltan. Android ignora recrear un canal existente. */
    static void crearCanales(Context contexto) {
        // Channels exist only from Android 8 (O); on older versions NotificationCompat ignores the
        // channel id given to the builders.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager gestor =
                contexto.getSystemService(NotificationManager.class);
        if (gestor == null) return;

        NotificationChannel servicio = new NotificationChannel(CANAL_SERVICIO,
                "Detección de viajes", NotificationManager.IMPORTANCE_LOW);
        servicio.setDescription("Aviso fijo mientras Caldatro detecta tus viajes");
        servicio.setShowBadge(false);
        gestor.createNotificationChannel(servicio);

        NotificationChannel viajes = new NotificationChannel(CANAL_VIAJES,
                "Viajes terminados", NotificationManager.IMPORTANCE_DEFAULT);
        viajes.setDescription("Resumen de cada viaje y los puntos ganados");
        gestor.createNotificationChannel(viajes);
    }

    /** Pulsar la notificación abre la app. */
    private static PendingIntent abrirApp(Context contexto) {
        // SINGLE_TOP together with CLEAR_TOP brings an existing MainActivity to the front instead
        // of stacking a new copy.
        Intent intento = new Intent(contexto, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent, and
        // FLAG_IMMUTABLE is needed for apps targeting Android 12 or later.
        return PendingIntent.getActivity(contexto, 0, intento,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Notificación fija y discreta del FGS. */
    static Notification servicio(Context contexto) {
        // FOREGROUND_SERVICE_IMMEDIATE shows the ongoing notice at once instead of letting Android
        // delay it for a newly started foreground service.
        return new NotificationCompat.Builder(contexto, CANAL_SERVICIO)
                .setSmallIcon(R.drawable.ic_stat_caldatro)
                .setContentTitle("Caldatro")
                .setContentText("Caldatro está atento a tus viajes")
                .setContentIntent(abrirApp(contexto))
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    private static final Locale ES = Locale.forLanguageTag("es-ES");

    /** Texto del aviso de un viaje terminado. */
    static String textoViaje(double kmLimpios, long puntos) {
        // A fixed Spanish locale gives a decimal comma and dot grouping on any device, so 12.34 km
        // and 15000 points read "Viaje terminado: 12,3 km sin tocar el móvil. +15.000 puntos".
        return String.format(ES, "Viaje terminado: %.1f km sin tocar el móvil. +%s puntos",
                kmLimpios, NumberFormat.getIntegerInstance(ES).format(puntos));
    }

    /** Muestra el aviso de un viaje subido. */
    static void viajeSubido(Context contexto, String idViaje, double kmLimpios, long puntos) {
        // En Android 13+ el permiso es opcional y está desactivado si no se concedió.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(contexto,
                        Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // On Android 8+ a notice posted to a channel that does not exist is not shown, so the
        // channels are ensured here before building it.
        crearCanales(contexto);
        String texto = textoViaje(kmLimpios, puntos);
        Notification aviso = new NotificationCompat.Builder(contexto, CANAL_VIAJES)
                .setSmallIcon(R.drawable.ic_stat_caldatro)
                .setContentTitle("Caldatro")
                .setContentText(texto)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
                .setContentIntent(abrirApp(contexto))
                .setAutoCancel(true)
                .build();
        try {
            // The notice id is the trip id's hash, so posting the same trip again replaces its
            // notice; two trips whose ids share a hash replace each other, and idViaje must not be
            // null.
            NotificationManagerCompat.from(contexto).notify(idViaje.hashCode(), aviso);
        } catch (SecurityException denegado) {
            // Permiso revocado mientras se ejecutaba.
        }
    }
}
