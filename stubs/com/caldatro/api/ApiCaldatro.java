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
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiCaldatro {

    // El viaje tiene forma fija: puntos [[t_ms,lat,lng,vel,prec],…] y eventos [{…},…] sin listas dentro.
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"\\\\]*)\"");
    private static final Pattern PUNTOS = Pattern.compile("\"puntos\"\\s*:\\s*\\[((?:\\s*\\[[^\\[\\]]*\\]\\s*,?)*)\\]");
    private static final Pattern EVENTOS = Pattern.compile("\"eventos\"\\s*:\\s*\\[([^\\[\\]]*)\\]");
    private static final Pattern LISTA = Pattern.compile("\\[([^\\]]*)\\]");
    private static final Pattern OBJETO = Pattern.compile("\\{[^}]*\\}");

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
        String viaje = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!("Bearer " + token).equals(intercambio.getRequestHeaders().getFirst("Authorization"))) {
            codigo = 401;
            cuerpo = "{\"error\":\"token no válido\"}";
        } else {
            try {
                cuerpo = responder(viaje);
            } catch (RuntimeException noEsUnViaje) {
                codigo = 400;
                cuerpo = "{\"error\":\"no es un viaje\"}";
            }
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
        String id = buscar(ID, json);
        List<double[]> puntos = new ArrayList<>();
        for (Matcher m = LISTA.matcher(buscar(PUNTOS, json)); m.find(); ) puntos.add(numeros(m.group(1)));
        List<double[]> desbloqueos = new ArrayList<>();
        for (Matcher m = OBJETO.matcher(buscar(EVENTOS, json)); m.find(); ) {
            double inicio = numero(m.group(), "t_ms");
            desbloqueos.add(new double[] {inicio, inicio + numero(m.group(), "dur_s") * 1000});
        }
        double km = 0;
        for (int i = 1; i < puntos.size(); i++) {
            double[] a = puntos.get(i - 1);
            double[] b = puntos.get(i);
            if (desbloqueos.stream().noneMatch(d -> d[0] <= a[0] && b[0] <= d[1])) {
                km += distanciaKm(a[1], a[2], b[1], b[2]);
            }
        }
        String respuesta = "{\"id\":\"" + id + "\",\"km_limpios\":" + km + ",\"puntos\":" + Math.round(km * 100) + "}";
        String anterior = respuestas.putIfAbsent(id, respuesta);
        return anterior != null ? anterior : respuesta;
    }

    private static String buscar(Pattern patron, String texto) {
        Matcher m = patron.matcher(texto);
        if (!m.find()) throw new IllegalArgumentException(patron.pattern());
        return m.group(1);
    }

    private static double numero(String objeto, String clave) {
        return Double.parseDouble(buscar(Pattern.compile("\"" + clave + "\"\\s*:\\s*([-+0-9.eE]+)"), objeto));
    }

    private static double[] numeros(String lista) {
        String[] partes = lista.split(",");
        double[] valores = new double[partes.length];
        for (int i = 0; i < partes.length; i++) valores[i] = Double.parseDouble(partes[i].trim());
        return valores;
    }

    private static double distanciaKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0088 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
