/*
 * Replacement for Google's geocoding and place-autocomplete web services, which can't be had here:
 * the app calls https://maps.google.com/maps/api/geocode/json (?address= or ?latlng=) and
 * https://maps.googleapis.com/maps/api/place/autocomplete/json (?input=) with a placeholder key.
 * This HTTPS server on 127.0.0.1:443 (stubs/hosts points both host names there; TLS key from the
 * PKCS12 keystore in system property stubs.keystore, password changeit) answers in Google's JSON
 * shape, only the fields the app reads, from the gazetteer stubs/data/gazetteer.csv (folder
 * overridable with system property stubs.data): an address finds its place, a point the nearest
 * place, an input the places whose names start with or contain it. Other query parameters are ignored.
 */
package stubs.geo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServicioGeo {

    private static final int MAXIMO = 5;
    private static HttpsServer servidor;
    private static List<Lugar> lugares;

    private static class Lugar {
        String nombre, tipo, lat, lng, municipio, direccion;
    }

    public static synchronized void start() {
        if (servidor != null) {
            return;
        }
        try {
            lugares = leerGazetteer();
            char[] clave = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
                ks.load(in, clave);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, clave);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("stubs.ip", "127.0.0.1"), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/maps/api/geocode/json", responder(true));
            s.createContext("/maps/api/place/autocomplete/json", responder(false));
            s.start();
            servidor = s;
        } catch (Exception e) {
            throw new IllegalStateException("ServicioGeo no arranca", e);
        }
    }

    public static synchronized void stop() {
        if (servidor != null) {
            servidor.stop(0);
            servidor = null;
        }
    }

    private static List<Lugar> leerGazetteer() throws Exception {
        List<Lugar> lista = new ArrayList<>();
        for (String linea : Files.readAllLines(Paths.get(System.getProperty("stubs.data", "stubs/data"), "gazetteer.csv"), StandardCharsets.UTF_8)) {
            if (linea.trim().isEmpty() || linea.startsWith("#")) {
                continue;
            }
            String[] c = linea.split(";");
            Lugar l = new Lugar();
            l.nombre = c[0];
            l.tipo = c[1];
            l.lat = c[2];
            l.lng = c[3];
            l.municipio = c[4];
            l.direccion = l.nombre + (normalizar(l.nombre).equals(normalizar(l.municipio)) ? "" : ", " + l.municipio) + ", Asturias, Espa\u00f1a";
            lista.add(l);
        }
        return lista;
    }

    private static HttpHandler responder(final boolean geocode) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                try {
                    ex.getRequestBody().readAllBytes();
                    Map<String, String> q = parametros(ex.getRequestURI().getRawQuery());
                    String json = geocode ? geocodificar(q) : autocompletar(q.get("input"));
                    byte[] cuerpo = json.getBytes(StandardCharsets.UTF_8);
                    ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                    ex.sendResponseHeaders(200, cuerpo.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(cuerpo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ex.close();
                }
            }
        };
    }

    // Query as UTF-8: percent-encoded bytes, or raw bytes read by the server as ISO-8859-1
    private static Map<String, String> parametros(String crudo) {
        Map<String, String> q = new HashMap<>();
        if (crudo == null) {
            return q;
        }
        String utf8 = new String(crudo.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        for (String par : utf8.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) {
                q.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String normalizar(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase().replaceAll("\\s+", " ").trim();
    }

    private static String geocodificar(Map<String, String> q) {
        List<Lugar> encontrados = new ArrayList<>();
        if (q.containsKey("latlng")) {
            String[] p = q.get("latlng").split(",");
            double lat, lng;
            try {
                lat = Double.parseDouble(p[0].trim());
                lng = Double.parseDouble(p[1].trim());
            } catch (RuntimeException e) {
                return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
            }
            Lugar cercano = null;
            double minimo = Double.MAX_VALUE;
            for (Lugar l : lugares) {
                double dy = Double.parseDouble(l.lat) - lat;
                double dx = (Double.parseDouble(l.lng) - lng) * Math.cos(Math.toRadians(lat));
                if (dx * dx + dy * dy < minimo) {
                    minimo = dx * dx + dy * dy;
                    cercano = l;
                }
            }
            // There is always exactly one result, the nearest gazetteer place at any distance,
            // where Google lists several results for a point, from street address up to country.
            encontrados.add(cercano);
        } else if (q.containsKey("address")) {
            String a = normalizar(q.get("address"));
            // the name or the whole address as this server writes it
            for (Lugar l : lugares) {
                if (a.equals(normalizar(l.nombre)) || a.equals(normalizar(l.direccion))) {
                    encontrados.add(l);
                }
            }
            // names that start with / contain the address
            if (encontrados.isEmpty()) {
                encontrados = buscar(a);
            }
            // names found inside a longer address ("Calle Uria 5, Oviedo"), longest first
            if (encontrados.isEmpty()) {
                for (Lugar l : lugares) {
                    if (!a.isEmpty() && a.contains(normalizar(l.nombre))) {
                        encontrados.add(l);
                    }
                }
                encontrados.sort((x, y) -> y.nombre.length() - x.nombre.length());
            }
        } else {
            return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
        }
        if (encontrados.isEmpty()) {
            return "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
        }
        StringBuilder sb = new StringBuilder("{\"results\":[");
        for (int i = 0; i < encontrados.size() && i < MAXIMO; i++) {
            Lugar l = encontrados.get(i);
            sb.append(i > 0 ? "," : "").append("{\"address_components\":[")
                    .append(componente(l.nombre, tipos(l.tipo))).append(',')
                    .append(componente(l.municipio, "\"administrative_area_level_3\",\"political\"")).append(',')
                    .append("{\"long_name\":\"Asturias\",\"short_name\":\"O\",\"types\":[\"administrative_area_level_2\",\"political\"]},")
                    .append("{\"long_name\":\"Principado de Asturias\",\"short_name\":\"AS\",\"types\":[\"administrative_area_level_1\",\"political\"]},")
                    .append("{\"long_name\":\"Espa\u00f1a\",\"short_name\":\"ES\",\"types\":[\"country\",\"political\"]}],")
                    .append("\"formatted_address\":\"").append(esc(l.direccion)).append("\",")
                    .append("\"geometry\":{\"location\":{\"lat\":").append(l.lat).append(",\"lng\":").append(l.lng).append("}},")
                    .append("\"types\":[").append(tipos(l.tipo)).append("]}");
        }
        return sb.append("],\"status\":\"OK\"}").toString();
    }

    private static String autocompletar(String input) {
        // A missing input gives ZERO_RESULTS here, where Google answers INVALID_REQUEST because
        // input is required.
        List<Lugar> encontrados = input == null ? new ArrayList<Lugar>() : buscar(normalizar(input));
        if (encontrados.isEmpty()) {
            return "{\"predictions\":[],\"status\":\"ZERO_RESULTS\"}";
        }
        StringBuilder sb = new StringBuilder("{\"predictions\":[");
        for (int i = 0; i < encontrados.size() && i < MAXIMO; i++) {
            Lugar l = encontrados.get(i);
            String id = String.format("%08x", l.nombre.hashCode());
            sb.append(i > 0 ? "," : "").append("{\"description\":\"").append(esc(l.direccion))
                    .append("\",\"id\":\"").append(id).append("\",\"reference\":\"ref-").append(id)
                    .append("\",\"types\":[").append(tipos(l.tipo)).append("]}");
        }
        return sb.append("],\"status\":\"OK\"}").toString();
    }

    // Places whose names start with the text, then those whose names contain it
    private static List<Lugar> buscar(String texto) {
        List<Lugar> empiezan = new ArrayList<>(), contienen = new ArrayList<>();
        if (texto.isEmpty()) {
            return empiezan;
        }
        for (Lugar l : lugares) {
            String n = normalizar(l.nombre);
            if (n.startsWith(texto)) {
                empiezan.add(l);
            } else if (n.contains(texto)) {
                contienen.add(l);
            }
        }
        empiezan.addAll(contienen);
        return empiezan;
    }

    private static String tipos(String tipo) {
        switch (tipo) {
            case "calle": return "\"route\"";
            case "parada": return "\"bus_station\",\"transit_station\",\"point_of_interest\",\"establishment\"";
            case "lugar": return "\"point_of_interest\",\"establishment\"";
            default: return "\"locality\",\"political\"";
        }
    }

    private static String componente(String nombre, String tipos) {
        return "{\"long_name\":\"" + esc(nombre) + "\",\"short_name\":\"" + esc(nombre) + "\",\"types\":[" + tipos + "]}";
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
