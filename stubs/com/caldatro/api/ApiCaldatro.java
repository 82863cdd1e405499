// Sustituto del servidor de la API de Caldatro, que no está disponible aquí. Un solo archivo que el
// JDK ejecuta tal cual, en loopback:  java stubs/com/caldatro/api/ApiCaldatro.java PUERTO TOKEN
//
// POST /viajes con el JSON de un viaje (DetectorViaje.Viaje.toJson):
//  - 401 sin «Authorization: Bearer TOKEN»; 400 si el cuerpo no es un viaje (id, puntos, eventos);
//  - si no, 200 con {"id":…,"km_limpios":…,"puntos":…}. La regla: km_limpios es la distancia
//    ortodrómica de punto a punto, sin los tramos que caen enteros dentro de un desbloqueo (un
//    evento cubre de t_ms a t_ms + dur_s·1000), y puntos = 100 por km limpio, redondeado.
//    Un viaje enviado otra vez con el mismo id recibe la misma respuesta.
package com.caldatro.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ApiCaldatro {

    private final HttpServer servidor;
    private final String token;
    private final Map<String, String> respuestas = new ConcurrentHashMap<>();

    public ApiCaldatro(int puerto, String token) throws IOException {
        this.token = token;
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/viajes", this::atender);
        servidor.start();
    }

    public static void main(String[] args) throws IOException {
        ApiCaldatro api = new ApiCaldatro(Integer.parseInt(args[0]), args[1]);
        System.out.println("API de Caldatro (sustituto) en " + api.url());
    }

    public String url() { return "http://127.0.0.1:" + servidor.getAddress().getPort(); }

    public void parar() { servidor.stop(0); }

    private void atender(HttpExchange intercambio) throws IOException {
        int codigo = 200;
        String cuerpo;
        try (InputStream entrada = intercambio.getRequestBody()) {
            String viaje = new String(entrada.readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(intercambio.getRequestMethod())) {
                codigo = 405;
                cuerpo = "{\"error\":\"solo POST\"}";
            } else if (!("Bearer " + token).equals(
                    intercambio.getRequestHeaders().getFirst("Authorization"))) {
                codigo = 401;
                cuerpo = "{\"error\":\"token no válido\"}";
            } else {
                cuerpo = responder(viaje);
            }
        } catch (RuntimeException noEsUnViaje) {
            codigo = 400;
            cuerpo = "{\"error\":\"no es un viaje\"}";
        }
        byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "application/json");
        intercambio.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(bytes);
        }
    }

    /** La respuesta a un viaje; lanza RuntimeException si el cuerpo no es un viaje. */
    private String responder(String json) {
        Map<?, ?> viaje = (Map<?, ?>) new Lector(json).leerTodo();
        String id = (String) viaje.get("id");
        List<?> puntos = (List<?>) viaje.get("puntos");
        List<?> eventos = (List<?>) viaje.get("eventos");
        if (id == null || puntos == null || eventos == null) throw new IllegalArgumentException();
        double km = 0;
        for (int i = 1; i < puntos.size(); i++) {
            List<?> a = (List<?>) puntos.get(i - 1);
            List<?> b = (List<?>) puntos.get(i);
            if (!dentroDeDesbloqueo(eventos, numero(a.get(0)), numero(b.get(0)))) {
                km += distanciaKm(numero(a.get(1)), numero(a.get(2)), numero(b.get(1)), numero(b.get(2)));
            }
        }
        String respuesta = "{\"id\":\"" + id.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"km_limpios\":" + km + ",\"puntos\":" + Math.round(km * 100) + "}";
        String anterior = respuestas.putIfAbsent(id, respuesta);
        return anterior != null ? anterior : respuesta;
    }

    private static boolean dentroDeDesbloqueo(List<?> eventos, double desdeMs, double hastaMs) {
        for (Object e : eventos) {
            Map<?, ?> evento = (Map<?, ?>) e;
            double inicio = numero(evento.get("t_ms"));
            double fin = inicio + numero(evento.get("dur_s")) * 1000;
            if (inicio <= desdeMs && hastaMs <= fin) return true;
        }
        return false;
    }

    private static double numero(Object valor) {
        return (Double) valor;
    }

    private static double distanciaKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0088 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Lector de JSON mínimo: objetos, listas, textos, números, true, false y null. */
    private static final class Lector {

        private final String texto;
        private int i;

        Lector(String texto) { this.texto = texto; }

        Object leerTodo() {
            Object valor = valor();
            espacios();
            if (i != texto.length()) throw new IllegalArgumentException("sobra texto");
            return valor;
        }

        private Object valor() {
            espacios();
            char c = texto.charAt(i);
            if (c == '{') {
                Map<String, Object> objeto = new HashMap<>();
                i++;
                if (!cierra('}')) {
                    do {
                        espacios();
                        String clave = cadena();
                        espacios();
                        esperar(':');
                        objeto.put(clave, valor());
                    } while (separa());
                    esperar('}');
                }
                return objeto;
            }
            if (c == '[') {
                List<Object> lista = new ArrayList<>();
                i++;
                if (!cierra(']')) {
                    do lista.add(valor()); while (separa());
                    esperar(']');
                }
                return lista;
            }
            if (c == '"') return cadena();
            for (String literal : new String[] {"true", "false", "null"}) {
                if (texto.startsWith(literal, i)) {
                    i += literal.length();
                    return literal.equals("null") ? null : Boolean.valueOf(literal);
                }
            }
            int inicio = i;
            while (i < texto.length() && "+-0123456789.eE".indexOf(texto.charAt(i)) >= 0) i++;
            return Double.parseDouble(texto.substring(inicio, i));
        }

        private String cadena() {
            esperar('"');
            StringBuilder sb = new StringBuilder();
            for (char c = texto.charAt(i++); c != '"'; c = texto.charAt(i++)) {
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = texto.charAt(i++);
                switch (e) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u': sb.append((char) Integer.parseInt(texto.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
            return sb.toString();
        }

        private boolean cierra(char c) {
            espacios();
            if (texto.charAt(i) != c) return false;
            i++;
            return true;
        }

        private boolean separa() {
            espacios();
            if (i < texto.length() && texto.charAt(i) == ',') {
                i++;
                return true;
            }
            return false;
        }

        private void esperar(char c) {
            if (texto.charAt(i) != c) throw new IllegalArgumentException("se esperaba " + c);
            i++;
        }

        private void espacios() {
            while (i < texto.length() && Character.isWhitespace(texto.charAt(i))) i++;
        }
    }
}
