/*
 * Turns location fixes and screen lock and unlock signals into trips with a four-state machine. A
 * fix at or above the start speed opens a tentative trip. The trip is confirmed once fast fixes
 * span the start window, or at once by in-vehicle activity. Slow fixes open an end window, and the
 * trip closes at the moment slowing began. During a confirmed trip, a screen unlock at speed
 * records a distraction event that stays open until the screen locks or the vehicle slows. tick
 * must be called periodically so timeouts fire without new fixes, and listener callbacks run while
 * the detector's lock is held.
 */
package com.caldatro.app;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class DetectorViaje {

    /**
     * POSIBLE_INICIO already holds a trip object that has not been announced; POSIBLE_FIN still
     * counts as being on a trip for enViaje, getViaje and resumen.
     */
    public enum Estado { ESPERANDO, POSIBLE_INICIO, EN_VIAJE, POSIBLE_FIN }

    public static final class Punto {
        public final long tMs; public final double lat; public final double lng;
        public final double velKmh; public final double precisionM;
        Punto(long tMs, double lat, double lng, double velKmh, double precisionM) {
            this.tMs = tMs; this.lat = lat; this.lng = lng; this.velKmh = velKmh; this.precisionM = precisionM;
        }
    }

    public static final class Evento {
        public final String tipo = "desbloqueo";
        public final long tMs; public final double lat; public final double lng;
        /**
         * Stays 0 until cerrarEvento runs, so an event still open when serialized reports 0
         * seconds.
         */
        public final double velKmh; public long durS = 0;
        Evento(long tMs, double lat, double lng, double velKmh) {
            this.tMs = tMs; this.lat = lat; this.lng = lng; this.velKmh = velKmh;
        }
    }

    public static final class Viaje {
        public final String id; public final String plataforma; public final String versionApp;
        public final long inicioMs; public long finMs; public double km; public boolean simulado;
        public final List<Punto> puntos = new ArrayList<>();
        public final List<Evento> eventos = new ArrayList<>();
        Viaje(String id, String plataforma, String versionApp, long inicioMs) {
            this.id = id; this.plataforma = plataforma; this.versionApp = versionApp; this.inicioMs = inicioMs;
        }
        public String toJson() {
            // Capacity is only a sizing hint of about 48 characters per point plus the header.
            StringBuilder sb = new StringBuilder(puntos.size() * 48 + 64);
            sb.append("{\"id\":\"").append(id).append('"');
            sb.append(",\"plataforma\":\"").append(plataforma).append('"');
            sb.append(",\"version_app\":\"").append(versionApp).append('"');
            sb.append(",\"inicio_ms\":").append(inicioMs);
            sb.append(",\"fin_ms\":").append(finMs);
            sb.append(",\"simulado\":").append(simulado);
            sb.append(",\"puntos\":[");
            for (int i = 0; i < puntos.size(); i++) {
                Punto p = puntos.get(i);
                if (i > 0) sb.append(',');
                // Each point is a compact array of time, lat, lng, speed and accuracy rounded to
                // 6, 6, 1 and 0 decimals.
                sb.append('[').append(p.tMs).append(',').append(num(p.lat, 6)).append(',').append(num(p.lng, 6))
                        .append(',').append(num(p.velKmh, 1)).append(',').append(num(p.precisionM, 0)).append(']');
            }
            sb.append("],\"eventos\":[");
            for (int i = 0; i < eventos.size(); i++) {
                Evento e = eventos.get(i);
                if (i > 0) sb.append(',');
                sb.append("{\"tipo\":\"").append(e.tipo).append('"').append(",\"t_ms\":").append(e.tMs)
                        .append(",\"lat\":").append(num(e.lat, 6)).append(",\"lng\":").append(num(e.lng, 6))
                        .append(",\"vel_kmh\":").append(num(e.velKmh, 1)).append(",\"dur_s\":").append(e.durS).append('}');
            }
            sb.append("]}");
            return sb.toString();
        }
    }

    public interface Oyente {
        void alIniciar(Viaje viaje);
        void alTerminar(Viaje viaje);
        void alDistraerse(long tMs);
        void alDescartar(Viaje viaje);
    }

    public static final class Resumen {
        public final String id; public final long inicioMs; public final double km; public final int eventos;
        Resumen(String id, long inicioMs, double km, int eventos) {
            this.id = id; this.inicioMs = inicioMs; this.km = km; this.eventos = eventos;
        }
    }

    public static final long SEG_INICIO      = 20;
    public static final long SEG_FIN         = 180;
    public static final long SEG_SIN_SENAL   = 600;
    public static final double VEL_INICIO_KMH = 15;
    public static final double VEL_FIN_KMH    = 5;
    public static final double PRECISION_MAX_M = 50;
    public static final double VEL_SALTO_MAX_KMH = 200;
    public static final double VEL_DISTRACCION_KMH = 10;
    /**
     * With the tolerance below, a new point is stored only if it is at least 4500 ms after the
     * last stored one.
     */
    public static final long INTERVALO_PUNTO_MS = 5000;
    private static final long TOLERANCIA_INTERVALO_MS = 500;

    private final String plataforma;
    private final String versionApp;
    private final double velInicioKmh;
    private final long segInicio;
    private final double velFinKmh;
    private final long segFin;
    private final double velDistraccionKmh;
    private final double precisionMaxM;
    private final long intervaloPuntoMs;
    private final long segSinSenal;
    private final Oyente oyente;

    private Estado estado = Estado.ESPERANDO;
    private Viaje viaje;
    private Evento eventoAbierto;
    private boolean pantallaDesbloqueada;
    /**
     * Last accepted fix in any state, used for speed estimation and for unlock events; unlike
     * ultimoGuardado, it is not reset when a trip opens or closes.
     */
    private Punto ultimoValido;
    /**
     * Last point stored in the current trip, the basis for thinning and km accumulation; null
     * means the next point is stored without adding distance.
     */
    private Punto ultimoGuardado;
    private long posibleInicioMs;
    private long posibleFinMs;
    private long ultimaSenalMs;

    public DetectorViaje(String plataforma, String versionApp,
                         double velInicioKmh, long segInicio,
                         double velFinKmh, long segFin,
                         double velDistraccionKmh, double precisionMaxM,
                         long intervaloPuntoMs, long segSinSenal, Oyente oyente) {
        this.plataforma = plataforma;
        this.versionApp = versionApp;
        this.velInicioKmh = velInicioKmh;
        this.segInicio = segInicio;
        this.velFinKmh = velFinKmh;
        this.segFin = segFin;
        this.velDistraccionKmh = velDistraccionKmh;
        this.precisionMaxM = precisionMaxM;
        this.intervaloPuntoMs = intervaloPuntoMs;
        this.segSinSenal = segSinSenal;
        this.oyente = oyente;
    }

    public DetectorViaje(String plataforma, String versionApp, Oyente oyente) {
        this(plataforma, versionApp,
                VEL_INICIO_KMH, SEG_INICIO, VEL_FIN_KMH, SEG_FIN,
                VEL_DISTRACCION_KMH, PRECISION_MAX_M, INTERVALO_PUNTO_MS, SEG_SIN_SENAL, oyente);
    }

    public synchronized void ubicacion(long tMs, double lat, double lng,
                                       double velKmh, double precisionM, boolean simulado) {
        // The negated comparison also rejects a NaN accuracy, since NaN >= 0 is false.
        if (!(precisionM >= 0) || precisionM > precisionMaxM) return;
        if (Double.isNaN(lat) || Double.isNaN(lng)) return;
        // Sin velocidad del sensor se estima a partir del último punto válido.
        if (!(velKmh >= 0)) velKmh = velocidadCalculada(tMs, lat, lng);
        // A rejected fix leaves ultimoValido unchanged, so the next speed estimate still uses the
        // older fix.
        if (velKmh >= 1000) return;
        Punto p = new Punto(tMs, lat, lng, velKmh, precisionM);
        // Updated before the switch, even while waiting, so speed estimates and unlock events see
        // every accepted fix.
        ultimoValido = p;
        switch (estado) {
            case ESPERANDO:
                if (p.velKmh >= velInicioKmh) {
                    // The trip start time is this first fast fix, not the later confirmation.
                    abrirViaje(tMs);
                    estado = Estado.POSIBLE_INICIO;
                    posibleInicioMs = tMs;
                    agregarPunto(p, simulado);
                }
                break;
            case POSIBLE_INICIO:
                if (p.velKmh >= velInicioKmh) {
                    agregarPunto(p, simulado);
                    // With the defaults, fast fixes at 0 s and 20 s confirm the trip; any slow fix
                    // in between discards it.
                    if (tMs - posibleInicioMs >= segInicio * 1000L) confirmarInicio();
                } else {
                    // Discarding a tentative trip notifies no listener, and its points are lost.
                    viaje = null; ultimoGuardado = null; estado = Estado.ESPERANDO;
                }
                break;
            case EN_VIAJE:
                agregarPunto(p, simulado);
                // Slowing below the end speed also closes any open distraction event at this fix's
                // time.
                if (p.velKmh < velFinKmh) { estado = Estado.POSIBLE_FIN; posibleFinMs = tMs; cerrarEvento(tMs); }
                break;
            case POSIBLE_FIN:
                agregarPunto(p, simulado);
                // Any speed at or above the end speed resumes the trip, even if it is below the
                // start speed.
                if (p.velKmh >= velFinKmh) estado = Estado.EN_VIAJE;
                else if (tMs - posibleFinMs >= segFin * 1000L) cerrar(posibleFinMs);
                break;
        }
    }

    public synchronized void actividadEnVehiculo(long tMs) {
        // From ESPERANDO the trip starts at tMs with no points, so it is discarded if it closes
        // with fewer than two.
        if (estado == Estado.ESPERANDO) { abrirViaje(tMs); confirmarInicio(); }
        else if (estado == Estado.POSIBLE_INICIO) { confirmarInicio(); }
    }

    public synchronized void estadoPantalla(boolean desbloqueada) { pantallaDesbloqueada = desbloqueada; }

    public synchronized void desbloqueo(long tMs) {
        boolean yaEstaba = pantallaDesbloqueada;
        pantallaDesbloqueada = true;
        // Only a change from locked to unlocked counts; repeated unlock calls do nothing.
        if (yaEstaba) return;
        if (estado != Estado.EN_VIAJE || eventoAbierto != null || ultimoValido == null) return;
        // A fix older than the trip start, such as one before activity opened the trip, is not
        // attributed to it.
        if (ultimoValido.tMs < viaje.inicioMs) return;
        if (ultimoValido.velKmh < velDistraccionKmh) return;
        // Position and speed come from the last accepted fix, not from the moment of unlocking.
        Evento e = new Evento(tMs, ultimoValido.lat, ultimoValido.lng, ultimoValido.velKmh);
        viaje.eventos.add(e);
        eventoAbierto = e;
        if (oyente != null) oyente.alDistraerse(tMs);
    }

    /**
     * Unlocking at 10000 ms and locking at 12600 ms gives a 3 s event after rounding.
     */
    public synchronized void bloqueo(long tMs) { pantallaDesbloqueada = false; cerrarEvento(tMs); }

    public synchronized void tick(long tMs) {
        if (estado == Estado.POSIBLE_FIN && tMs - posibleFinMs >= segFin * 1000L) {
            cerrar(posibleFinMs);
        } else if (estado == Estado.EN_VIAJE && tMs - ultimaSenalMs >= segSinSenal * 1000L) {
            cerrar(ultimaSenalMs);
        }
    }

    public synchronized void forzarFin(long tMs) {
        // Taking the maximum keeps the end time from falling before the trip start.
        if (estado == Estado.EN_VIAJE) cerrar(Math.max(ultimaSenalMs, viaje.inicioMs));
        else if (estado == Estado.POSIBLE_FIN) cerrar(posibleFinMs);
        else if (estado == Estado.POSIBLE_INICIO) { viaje = null; ultimoGuardado = null; estado = Estado.ESPERANDO; }
    }

    public synchronized Estado getEstado() { return estado; }
    public synchronized boolean enViaje() { return estado == Estado.EN_VIAJE || estado == Estado.POSIBLE_FIN; }
    /**
     * Returns the live trip the detector keeps mutating, and null while waiting or tentative.
     */
    public synchronized Viaje getViaje() { return enViaje() ? viaje : null; }
    public synchronized boolean isPantallaDesbloqueada() { return pantallaDesbloqueada; }

    public synchronized Resumen resumen() {
        if (!enViaje()) return null;
        // This km is the running total from stored points, which can differ from the value
        // recomputed after trimming on close.
        return new Resumen(viaje.id, viaje.inicioMs, viaje.km, viaje.eventos.size());
    }

    private void abrirViaje(long tMs) {
        viaje = new Viaje(UUID.randomUUID().toString(), plataforma, versionApp, tMs);
        ultimoGuardado = null;
        ultimaSenalMs = tMs;
    }

    private void confirmarInicio() {
        estado = Estado.EN_VIAJE;
        if (oyente != null) oyente.alIniciar(viaje);
    }

    private void agregarPunto(Punto p, boolean simulado) {
        ultimaSenalMs = p.tMs;
        if (simulado) viaje.simulado = true;
        // Solo se guarda un punto por intervalo, con algo de tolerancia.
        if (ultimoGuardado != null && p.tMs - ultimoGuardado.tMs < intervaloPuntoMs - TOLERANCIA_INTERVALO_MS) return;
        if (ultimoGuardado != null) viaje.km += tramoKm(ultimoGuardado, p);
        viaje.puntos.add(p);
        ultimoGuardado = p;
    }

    private void cerrarEvento(long tMs) {
        if (eventoAbierto == null) return;
        // A closing time earlier than the unlock yields 0 instead of a negative duration.
        eventoAbierto.durS = Math.max(0, Math.round((tMs - eventoAbierto.tMs) / 1000.0));
        eventoAbierto = null;
    }

    private void cerrar(long finMs) {
        // The trip is captured and detector state cleared before the listener runs, so callbacks
        // see the detector waiting. Points after finMs are removed and km is recomputed from what
        // remains; fewer than two points means discard.
        Viaje v = viaje;
        cerrarEvento(finMs);
        v.finMs = finMs;
        for (int i = v.puntos.size() - 1; i >= 0; i--) {
            if (v.puntos.get(i).tMs > finMs) v.puntos.remove(i);
        }
        v.km = calcularKm(v.puntos);
        viaje = null;
        ultimoGuardado = null;
        estado = Estado.ESPERANDO;
        if (oyente == null) return;
        if (v.puntos.size() >= 2) oyente.alTerminar(v);
        else oyente.alDescartar(v);
    }

    private double velocidadCalculada(long tMs, double lat, double lng) {
        // Returns 0 with no previous fix or a non-increasing time, so such a fix cannot start a
        // trip.
        if (ultimoValido == null || tMs <= ultimoValido.tMs) return 0.0;
        double km = haversineKm(ultimoValido.lat, ultimoValido.lng, lat, lng);
        // 0.1 km over 10000 ms gives 0.1 / (10000 / 3600000) = 36 km/h.
        return km / ((tMs - ultimoValido.tMs) / 3_600_000.0);
    }

    public static double tramoKm(Punto a, Punto b) {
        double km = haversineKm(a.lat, a.lng, b.lat, b.lng);
        double horas = (b.tMs - a.tMs) / 3_600_000.0;
        if (horas <= 0) return 0;
        // A jump implying over 200 km/h adds no distance, though the point stays stored; 1 km in
        // 10 s is 360 km/h and counts as 0.
        if (km / horas > VEL_SALTO_MAX_KMH) return 0;
        return km;
    }

    public static double calcularKm(List<Punto> puntos) {
        double km = 0;
        for (int i = 1; i < puntos.size(); i++) km += tramoKm(puntos.get(i - 1), puntos.get(i));
        return km;
    }

    public static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        // Mean Earth radius in kilometres.
        final double r = 6371.0088;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Clamping to 1 keeps asin defined when rounding pushes the root slightly above 1.
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static String num(double x, int decimales) {
        // Non-finite values become "0" so the JSON stays parseable.
        if (Double.isNaN(x) || Double.isInfinite(x)) return "0";
        // HALF_UP with stripped zeros gives num(12.25, 1) = "12.3" and num(30.0, 0) = "30".
        return BigDecimal.valueOf(x).setScale(decimales, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }
}
