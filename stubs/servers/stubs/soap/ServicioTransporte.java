/*
 * Replacement for the transport consortium's SOAP web service, which can't be had here: a small
 * SOAP 1.1 (.NET style) server on 127.0.0.1:30070 that answers, on every path (/WSapp/Service.asmx,
 * /WSapp/ServiceApp.asmx, /WSapp/ServicioApp.asmx, /WSappCTA/ServiceCTA.asmx...), the operations the
 * app calls, dispatched by the local name of the Body element. Each answer is computed from the
 * request and from the data files in stubs/data/ (another folder with -Dstubs.data=DIR). The app's
 * host names reach it through stubs/hosts (-Djdk.net.hosts.file). The token ("identificador") is
 * accepted as it comes, without decoding. JDK only; test class path only.
 * API: start() (idempotent), stop(), and pedidos()/incidencias() with what was recorded since start.
 * Start command: java -cp <test classes> stubs.soap.ServicioTransporte
 */
package stubs.soap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ServicioTransporte {

    public static final int PUERTO = 30070;

    private static HttpServer servidor;
    private static final List<Map<String, String>> pedidos = new ArrayList<>();
    private static final List<Map<String, String>> incidencias = new ArrayList<>();

    // Datos de stubs/data, leídos en cada start().
    private static Properties config;
    private static List<String[]> tarjetas, paradas, expediciones, puntosVenta, noticias, municipios;
    private static Map<String, Itinerario> itinerarios;
    private static Map<Integer, List<Integer>> contiguas;
    private static Map<Integer, TreeMap<Integer, String>> precios;   // IDABONO -> zonas -> precio

    /** Un recorrido: sus paradas en orden como {codigo, minutos desde la salida, tipo (1 prohibida)}. */
    private record Itinerario(String linea, String empresa, String nombre, List<int[]> paradas) {
        int trafico() {
            return paradas.stream().anyMatch(p -> p[2] == 1) ? -1 : 0;
        }
    }

    private ServicioTransporte() {
    }

    public static synchronized void start() {
        if (servidor != null) {
            return;
        }
        try {
            cargarDatos();
            pedidos.clear();
            incidencias.clear();
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stubs.ip", "127.0.0.1")), PUERTO), 0);
            s.createContext("/", ServicioTransporte::atender);
            s.start();
            servidor = s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void stop() {
        if (servidor != null) {
            servidor.stop(0);
            servidor = null;
        }
    }

    /** Pedidos de RecargaOnline registrados: pedido, tarjeta, zonas, viajes, email, importe (céntimos). */
    public static synchronized List<Map<String, String>> pedidos() {
        return new ArrayList<>(pedidos);
    }

    /** Incidencias registradas: los campos de la IncidenciaVO por su nombre SOAP, más idSolicitud. */
    public static synchronized List<Map<String, String>> incidencias() {
        return new ArrayList<>(incidencias);
    }

    public static void main(String[] args) {
        start();
        System.out.println("Servicio de transporte (sustituto) en http://127.0.0.1:" + PUERTO + "/");
    }

    // ---------------------------------------------------------------------------------- datos

    private static void cargarDatos() throws IOException {
        Path dir = Paths.get(System.getProperty("stubs.data", "stubs/data"));
        config = new Properties();
        try (Reader r = Files.newBufferedReader(dir.resolve("servicio.properties"), StandardCharsets.UTF_8)) {
            config.load(r);
        }
        tarjetas = leer(dir, "tarjetas.csv");
        paradas = leer(dir, "paradas.csv");
        expediciones = leer(dir, "expediciones.csv");
        puntosVenta = leer(dir, "puntos_venta.csv");
        noticias = leer(dir, "noticias.csv");
        municipios = leer(dir, "zonas.csv");
        itinerarios = new HashMap<>();
        for (String[] f : leer(dir, "itinerarios.csv")) {
            List<int[]> ps = new ArrayList<>();
            for (String p : f[4].trim().split("\\s+")) {
                String[] c = (p + ":0").split(":");
                ps.add(new int[] {Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2])});
            }
            itinerarios.put(f[0], new Itinerario(f[1], f[2], f[3], ps));
        }
        contiguas = new HashMap<>();
        for (String[] f : leer(dir, "zonas_contiguas.csv")) {
            contiguas.put(Integer.valueOf(f[0]), Arrays.stream(f[1].trim().split("\\s+")).map(Integer::valueOf).toList());
        }
        precios = new TreeMap<>();
        List<String[]> tabla = leer(dir, "precios.csv");
        for (String[] f : tabla.subList(1, tabla.size())) {
            for (int c = 1; c < f.length; c++) {
                precios.computeIfAbsent(Integer.valueOf(tabla.get(0)[c]), k -> new TreeMap<>()).put(Integer.valueOf(f[0]), f[c]);
            }
        }
    }

    private static List<String[]> leer(Path dir, String fichero) throws IOException {
        List<String[]> filas = new ArrayList<>();
        for (String l : Files.readAllLines(dir.resolve(fichero), StandardCharsets.UTF_8)) {
            if (!l.isBlank() && !l.startsWith("#")) {
                filas.add(l.split(";", -1));
            }
        }
        return filas;
    }

    // ------------------------------------------------------------------------------- protocolo

    private static void atender(HttpExchange ex) throws IOException {
        int estado = 200;
        String cuerpo;
        try (InputStream in = ex.getRequestBody()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element sobre = f.newDocumentBuilder().parse(in).getDocumentElement();
            Element op = null;
            for (Element e = primerHijo(sobre); e != null && op == null; e = siguiente(e)) {
                if ("Body".equals(e.getLocalName())) {
                    op = primerHijo(e);
                }
            }
            if (op == null) {
                throw new IllegalArgumentException("Sin operación en el Body");
            }
            String nombre = op.getLocalName();
            String ns = op.getNamespaceURI() == null ? "http://tempuri.org/" : op.getNamespaceURI();
            String resultado = operar(nombre, propiedades(op));
            cuerpo = sobre("<" + nombre + "Response xmlns=\"" + esc(ns) + "\">"
                    + (resultado == null ? "" : "<" + nombre + "Result>" + resultado + "</" + nombre + "Result>")
                    + "</" + nombre + "Response>");
        } catch (Exception e) {
            estado = 500;
            cuerpo = sobre("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(String.valueOf(e))
                    + "</faultstring></soap:Fault>");
        }
        byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(estado, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    /** Devuelve el contenido de OpResult (texto escapado o elementos), o null para un resultado nulo. */
    private static String operar(String op, Map<String, Object> p) throws Exception {
        switch (op) {
            case "ConsultaNoticias": return consultaNoticias();
            case "ConsultaCaducidadTarjeta": return consultaCaducidadTarjeta(p);
            case "ValidarTarjeta2": return validarTarjeta2(p);
            case "ConsultaPrecios": return consultaPrecios();
            case "RecargaOnline": return recargaOnline(p);
            case "CalculadoraZonas": return calculadoraZonas(p);
            case "ConsultaParada": return consultaParada(p);
            case "ConsultaHorarios": return consultaHorarios(p);
            case "ConsultaParadas": return consultaParadas(p);
            case "ConsultaPuntosVenta": return consultaPuntosVenta(p);
            case "RegistrarIncidencia": return registrarIncidencia(p);
            default: throw new IllegalArgumentException("Operación desconocida: " + op);
        }
    }

    private static Map<String, Object> propiedades(Element e) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Element h = primerHijo(e); h != null; h = siguiente(h)) {
            m.putIfAbsent(h.getLocalName(), primerHijo(h) != null ? propiedades(h) : h.getTextContent());
        }
        return m;
    }

    private static Element primerHijo(Node n) {
        Node h = n.getFirstChild();
        while (h != null && !(h instanceof Element)) {
            h = h.getNextSibling();
        }
        return (Element) h;
    }

    private static Element siguiente(Node n) {
        Node h = n.getNextSibling();
        while (h != null && !(h instanceof Element)) {
            h = h.getNextSibling();
        }
        return (Element) h;
    }

    private static String sobre(String cuerpo) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body>" + cuerpo + "</soap:Body></soap:Envelope>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Campos con nombre, uno por elemento, en orden (el llamante los lee por índice). */
    private static String campos(String[] nombres, Object... valores) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nombres.length; i++) {
            sb.append('<').append(nombres[i]).append('>').append(esc(String.valueOf(valores[i])))
                    .append("</").append(nombres[i]).append('>');
        }
        return sb.toString();
    }

    private static String registro(String nombre, String[] nombres, Object... valores) {
        return "<" + nombre + ">" + campos(nombres, valores) + "</" + nombre + ">";
    }

    private static String s(Map<String, Object> p, String clave) {
        return p.get(clave) instanceof String v ? v.trim() : "";
    }

    private static int entero(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ----------------------------------------------------------------------------- operaciones

    private static String consultaNoticias() {
        StringBuilder sb = new StringBuilder();
        for (String[] n : noticias) {
            sb.append(registro("Noticia", new String[] {"Id", "Titulo", "Descripcion", "Fecha"}, n[0], n[2], n[3], n[1]));
        }
        return sb.toString();
    }

    // Columnas de tarjetas.csv: 0 numero, 1 tipo, 2 dni, 3 estado, 4 saldo, 5 fin, 6 zonas,
    // 7 ampliacion, 8 joven, 9 fecha de referencia. El número se compara sin ceros a la izquierda.
    private static String[] tarjeta(String numero) {
        String n = numero.trim().replaceFirst("^0+", "");
        for (String[] t : tarjetas) {
            if (!n.isEmpty() && t[0].replaceFirst("^0+", "").equals(n)) {
                return t;
            }
        }
        return null;
    }

    /** La tarjeta de ese número y tipoTitulo, con su DNI si el tipo lo lleva; null si no casa. */
    private static String[] tarjetaTitular(Map<String, Object> p) {
        String[] t = tarjeta(s(p, "tarjeta"));
        if (t == null || entero(t[1]) != entero(s(p, "tipoTitulo"))) {
            return null;
        }
        return entero(t[1]) > 1 && !t[2].equalsIgnoreCase(s(p, "dni")) ? null : t;
    }

    private static String consultaCaducidadTarjeta(Map<String, Object> p) {
        String[] t = tarjetaTitular(p);
        if (t == null) {
            return null;
        }
        // Estado: 1 activa, 2 recarga pendiente, 3 sin validar, 4 lista negra.
        int estado = List.of("ACTIVA", "PENDIENTE", "SIN_ACTIVAR", "LISTA_NEGRA").indexOf(t[3]) + 1;
        return campos(new String[] {"Tarjeta", "Estado", "FechaFin", "Saldo", "Ampliacion", "Zonas", "FechaReferencia", "AbonoJoven"},
                t[0], estado, t[5], t[4], t[7], t[6], t[9], t[8]);
    }

    private static String validarTarjeta2(Map<String, Object> p) {
        String[] t = tarjetaTitular(p);
        int codigo;   // 1 errónea (o Universitario, ya no recargable, o en lista negra), 2 recarga pendiente, 3 joven, 4 sin activar, 0 correcta
        if (t == null || t[1].equals("3") || t[3].equals("LISTA_NEGRA")) {
            codigo = 1;
        } else if (t[3].equals("PENDIENTE")) {
            codigo = 2;
        } else if (t[3].equals("SIN_ACTIVAR")) {
            codigo = 4;
        } else {
            codigo = Boolean.parseBoolean(t[8]) ? 3 : 0;
        }
        return codigo + "#" + (t == null ? "0" : t[6]);
    }

    private static String consultaPrecios() {
        StringBuilder sb = new StringBuilder();
        precios.forEach((abono, tabla) -> tabla.forEach((zonas, precio) ->
                sb.append(registro("Precio", new String[] {"IdAbono", "Zonas", "Precio"}, abono, zonas, precio))));
        return sb.toString();
    }

    /** Precio del abono para ese número de zonas; más zonas que la tabla pagan la última fila. */
    private static double precio(int abono, int zonas) {
        TreeMap<Integer, String> tabla = precios.get(abono);
        Map.Entry<Integer, String> fila = tabla.floorEntry(zonas);
        return Double.parseDouble((fila != null ? fila : tabla.firstEntry()).getValue());
    }

    private static String recargaOnline(Map<String, Object> p) throws Exception {
        String[] t = tarjeta(s(p, "tarjeta"));
        int zonas = entero(s(p, "zonas"));
        int viajes = entero(s(p, "viajes"));
        if (t != null && t[3].equals("PENDIENTE")) {
            return "ERROR_PENDIENTE";
        }
        if (t == null || !t[3].equals("ACTIVA") || t[1].equals("3") || zonas < 1 || viajes < 1) {
            return null;
        }
        int abono = Boolean.parseBoolean(t[8]) ? 6 : entero(t[1]);
        double importe = abono == 1 ? precio(1, zonas) * viajes / 10.0 : precio(abono, zonas);
        long centimos = Math.round(importe * 100);
        String pedido;
        synchronized (ServicioTransporte.class) {
            pedido = String.format("%012d", pedidos.size() + 1);
            pedidos.add(Map.of("pedido", pedido, "tarjeta", t[0], "zonas", String.valueOf(zonas),
                    "viajes", String.valueOf(viajes), "email", s(p, "email"), "importe", String.valueOf(centimos)));
        }
        String json = "{\"DS_MERCHANT_AMOUNT\":\"" + centimos + "\",\"DS_MERCHANT_ORDER\":\"" + pedido
                + "\",\"DS_MERCHANT_MERCHANTCODE\":\"" + config.getProperty("comercio.codigo")
                + "\",\"DS_MERCHANT_CURRENCY\":\"978\",\"DS_MERCHANT_TRANSACTIONTYPE\":\"0\",\"DS_MERCHANT_TERMINAL\":\""
                + config.getProperty("comercio.terminal") + "\"}";
        String parametros = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(config.getProperty("comercio.clave")), "HmacSHA256"));
        String firma = Base64.getEncoder().encodeToString(mac.doFinal(parametros.getBytes(StandardCharsets.US_ASCII)));
        // PagoTpvFragment corta los tres valores por '&' y por la longitud de cada prefijo (20, 22, 13).
        return esc("Ds_SignatureVersion=HMAC_SHA256_V1&Ds_MerchantParameters=" + parametros + "&Ds_Signature=" + firma);
    }

    private static String normal(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * {zona, municipio} de zonas.csv para el municipio dado (nombre del geocodificador, con o sin el
     * prefijo "[L]" o la forma "A/B"; sin acentos ni mayúsculas) o para un número de zona (su último
     * municipio, como hacen las pantallas de zonas); null si no es ninguno.
     */
    private static String[] municipio(String nombre) {
        String[] hallado = null;
        for (String parte : nombre.replace("[L]", "").split("/")) {
            for (String[] m : municipios) {
                if (m[0].equals(parte.trim()) || normal(m[1]).equals(normal(parte))) {
                    hallado = m;
                }
            }
            if (hallado != null) {
                return hallado;
            }
        }
        return null;
    }

    // Regla de zonas: las zonas que hay que pagar entre origen y destino son las del camino más corto
    // por zonas contiguas (zonas_contiguas.csv), contando la de origen y la de destino (misma zona = 1).
    private static int zonasEntre(int origen, int destino) {
        Map<Integer, Integer> cuenta = new HashMap<>(Map.of(origen, 1));
        Deque<Integer> cola = new ArrayDeque<>(List.of(origen));
        while (!cola.isEmpty()) {
            int z = cola.poll();
            if (z == destino) {
                return cuenta.get(z);
            }
            for (int v : contiguas.getOrDefault(z, List.of())) {
                if (cuenta.putIfAbsent(v, cuenta.get(z) + 1) == null) {
                    cola.add(v);
                }
            }
        }
        return 0;
    }

    private static String calculadoraZonas(Map<String, Object> p) {
        String[] o = municipio(s(p, "municipioOrigen"));
        String[] d = municipio(s(p, "municipioDestino"));
        if (o == null || d == null) {
            return null;   // LlegaDestinoFragment lo trata como NO_MUNICIPIO
        }
        int n = zonasEntre(Integer.parseInt(o[0]), Integer.parseInt(d[0]));
        return campos(new String[] {"ZonaOrigen", "MunicipioOrigen", "MunicipioDestino", "Zonas", "Bono10", "AbonoCTA", "AbonoJoven"},
                o[0], o[1], d[1], n, precio(1, n), precio(2, n), precio(6, n));
    }

    private static double metros(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // Columnas de paradas.csv: 0 codigo, 1 nombre, 2 direccion, 3 latitud, 4 longitud.
    private static String consultaParada(Map<String, Object> p) {
        double lat, lon;
        try {
            lat = Double.parseDouble(s(p, "latitud").replace(',', '.'));
            lon = Double.parseDouble(s(p, "longitud").replace(',', '.'));
        } catch (NumberFormatException e) {
            return "E";
        }
        List<String> cerca = paradas.stream()
                .filter(q -> metros(lat, lon, Double.parseDouble(q[3]), Double.parseDouble(q[4])) <= 500)
                .sorted(Comparator.comparingDouble(q -> metros(lat, lon, Double.parseDouble(q[3]), Double.parseDouble(q[4]))))
                .map(q -> q[0] + "#" + q[1] + "#" + q[4] + "#" + q[3]).toList();
        return esc(cerca.isEmpty() ? "SIN_PARADAS" : String.join("|", cerca));
    }

    private static String[] parada(int codigo) {
        return paradas.stream().filter(q -> entero(q[0]) == codigo).findFirst().orElse(null);
    }

    /** LABORABLE (lunes a viernes) o FESTIVO (sábado, domingo o festivo de servicio.properties); null si no es fecha. */
    private static String tipoDia(String fecha) {
        try {
            LocalDate d = LocalDate.parse(fecha.trim(), DateTimeFormatter.ofPattern("d/M/uuuu"));
            String diaMes = String.format("%02d/%02d", d.getDayOfMonth(), d.getMonthValue());
            boolean festivo = d.getDayOfWeek().getValue() >= 6
                    || Arrays.asList(config.getProperty("festivos", "").split(",")).contains(diaMes);
            return festivo ? "FESTIVO" : "LABORABLE";
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    // Columnas de expediciones.csv: 0 id, 1 itinerario, 2 tipo de día, 3 hora de salida.
    private static String consultaHorarios(Map<String, Object> p) {
        String[] parada = parada(entero(s(p, "id")));
        String tipoDia = tipoDia(s(p, "fechaE"));
        List<Object[]> salidas = new ArrayList<>();
        for (String[] e : expediciones) {
            Itinerario it = itinerarios.get(e[1]);
            if (parada == null || !e[2].equals(tipoDia)) {
                continue;
            }
            for (int i = 0; i < it.paradas().size() - 1; i++) {   // en la última no hay salida
                if (it.paradas().get(i)[0] == entero(parada[0])) {
                    String hora = LocalTime.parse(e[3]).plusMinutes(it.paradas().get(i)[1]).toString();
                    String destino = parada(it.paradas().get(it.paradas().size() - 1)[0])[1];
                    salidas.add(new Object[] {Integer.valueOf(e[0]), it.trafico(), it.empresa(), e[0], destino, hora,
                            it.linea(), tipoDia, it.nombre(), parada[1], parada[0]});
                }
            }
        }
        salidas.sort(Comparator.comparing((Object[] r) -> (String) r[5]).thenComparing(r -> (Integer) r[0]));
        StringBuilder sb = new StringBuilder();
        for (Object[] r : salidas) {
            sb.append(registro("Horario", new String[] {"IdExpedicion", "Trafico", "Empresa", "Numero", "Destino", "Hora",
                    "Linea", "TipoDia", "Itinerario", "NombreParada", "CodigoParada"}, r));
        }
        return sb.toString();
    }

    private static String consultaParadas(Map<String, Object> p) {
        String[] e = expediciones.stream().filter(x -> entero(x[0]) == entero(s(p, "id"))).findFirst().orElse(null);
        StringBuilder sb = new StringBuilder();
        if (e == null || !e[2].equals(tipoDia(s(p, "fechaE")))) {
            return "";
        }
        List<int[]> ps = itinerarios.get(e[1]).paradas();
        for (int i = 0; i < ps.size(); i++) {
            String[] q = parada(ps.get(i)[0]);
            // Latitud y longitud en los índices 6 y 7, como las lee HorariosParadaFragment.
            sb.append(registro("Parada", new String[] {"Orden", "Expedicion", "Nombre", "Minutos", "Codigo", "Direccion",
                    "Latitud", "Longitud", "Tipo"}, i + 1, e[0], q[1], ps.get(i)[1], q[0], q[2], q[3], q[4], ps.get(i)[2]));
        }
        return sb.toString();
    }

    // Columnas de puntos_venta.csv: 0 tipo (PV o TOTEM), 1 nombre, 2 direccion, 3 latitud, 4 longitud.
    private static String consultaPuntosVenta(Map<String, Object> p) {
        boolean pvs = s(p, "pvs").equalsIgnoreCase("SI");
        boolean totems = s(p, "totems").equalsIgnoreCase("SI");
        StringBuilder sb = new StringBuilder();
        for (String[] v : puntosVenta) {
            if (v[0].equals("PV") ? pvs : totems) {
                sb.append(registro("PuntoVenta", new String[] {"Nombre", "Direccion", "Latitud", "Longitud", "Tipo"},
                        v[1], v[2], v[3], v[4], v[0]));
            }
        }
        return sb.toString();
    }

    /**
     * Guarda la incidencia (con sus imágenes en Base64) y responde su número de solicitud, o el
     * código de error: -1 tarjeta desconocida; -2 abono de otro DNI, o sin tarjeta y ningún abono de
     * ese DNI; -4 Abono Universitario; -3 en lista negra; -5 ya hay una de esa tarjeta y tipo.
     */
    @SuppressWarnings("unchecked")
    private static String registrarIncidencia(Map<String, Object> p) {
        Map<String, Object> inc = p.get("incidencia") instanceof Map ? (Map<String, Object>) p.get("incidencia") : Map.of();
        String dni = s(inc, "dni");
        String[] t;
        if (!s(inc, "tarjeta").isEmpty()) {
            t = tarjeta(s(inc, "tarjeta"));
            if (t == null) {
                return "-1";
            }
            if (entero(t[1]) > 1 && !t[2].equalsIgnoreCase(dni)) {
                return "-2";
            }
        } else {
            t = tarjetas.stream().filter(x -> entero(x[1]) > 1 && x[2].equalsIgnoreCase(dni)).findFirst().orElse(null);
            if (t == null) {
                return "-2";
            }
        }
        if (t[1].equals("3")) {
            return "-4";
        }
        if (t[3].equals("LISTA_NEGRA")) {
            return "-3";
        }
        synchronized (ServicioTransporte.class) {
            for (Map<String, String> i : incidencias) {
                if (i.get("tarjetaAsociada").equals(t[0]) && i.getOrDefault("tipoIncidencia", "").equals(s(inc, "tipoIncidencia"))) {
                    return "-5";
                }
            }
            String id = String.valueOf(Integer.parseInt(config.getProperty("incidencia.primera", "1")) + incidencias.size());
            Map<String, String> guardada = new LinkedHashMap<>();
            inc.keySet().forEach(k -> guardada.put(k, s(inc, k)));
            guardada.put("tarjetaAsociada", t[0]);
            guardada.put("idSolicitud", id);
            incidencias.add(guardada);
            return id;
        }
    }
}
