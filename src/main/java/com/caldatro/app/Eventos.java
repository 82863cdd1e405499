/*
 * Forwards named JSON events to a single process-wide receiver set by fijar. Events are dropped
 * while no receiver is set. Exceptions from building the JSON or from the receiver are swallowed,
 * so emitting never fails its caller.
 */
package com.caldatro.app;

import org.json.JSONObject;

final class Eventos {

    interface Receptor {
        void recibir(String nombre, JSONObject datos);
    }

    private static volatile Receptor receptor;

    private Eventos() {}

    static void fijar(Receptor r) { receptor = r; }

    static void emitir(String nombre, JSONObject datos) {
        Receptor r = receptor;
        if (r == null) return;
        try { r.recibir(nombre, datos); } catch (Exception ignorar) {}
    }

    static void viaje(String tipo, String id) {
        try { emitir("viaje", new JSONObject().put("tipo", tipo).put("id", id)); } catch (Exception ignorar) {}
    }

    static void distraccion(long tMs) {
        try { emitir("distraccion", new JSONObject().put("t_ms", tMs)); } catch (Exception ignorar) {}
    }
}
