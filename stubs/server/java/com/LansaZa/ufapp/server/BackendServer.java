// Stand-in for the app's backend, written from the app's calls (utils/HttpManager,
// utils/RestAuthService, utils/RestDataService, utils/DataManager); the real server cannot be had.
// Answers are computed from a DataList file (the app's bundled data) and the request; nothing is
// canned. Not part of the app: it lives in a test source root.
package com.LansaZa.ufapp.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Paths: "/api" takes the app's method calls (GET "?method=...&...", POST/PUT form bodies),
 * "/geo" the geo lookup, "/data.xml" serves the data file, "/files/NAME" the files in
 * stubs/server/files (leaflets, pictures). Every call is recorded and printed.
 * Requests are handled one at a time on the server's thread.
 */
public class BackendServer {

    /** Every parameter name the app sends. Values are raw, so a piece that does not start with
     * one of these and '=' belongs to the previous value (e.g. an '&' inside inputData). */
    private static final Set<String> PARAM_NAMES = new HashSet<>(Arrays.asList("method", "udid", "token",
            "key", "barcode", "inputData", "speciality", "city", "country", "lastdate", "device", "phone",
            "email", "products", "categories", "regid", "userName", "phoneNumber", "feedbackText"));

    private static final String[] STATISTIC = {"speciality", "city", "country", "lastdate", "device",
            "phone", "email", "products", "categories", "regid"};

    /** method → verb, then the parameters it must carry besides method, udid and token. */
    private static final Map<String, String[]> METHODS = new HashMap<>();

    static {
        METHODS.put("getToken", new String[]{"POST", "key"});
        METHODS.put("SearchProductByBarcode", new String[]{"GET", "barcode"});
        METHODS.put("getProduct", new String[]{"GET", "barcode"});
        METHODS.put("getCatalog", new String[]{"GET"});
        METHODS.put("getAbout", new String[]{"GET"});
        METHODS.put("getContacts", new String[]{"GET"});
        METHODS.put("getXmlData", new String[]{"GET"});
        METHODS.put("getCalculateResult", new String[]{"POST", "inputData"});
        METHODS.put("updateStatistic", concat("PUT", STATISTIC));
        METHODS.put("setStatistic", concat("POST", STATISTIC));
        METHODS.put("sendFeedback", new String[]{"POST", "userName", "phoneNumber", "email", "feedbackText"});
        METHODS.put("setClientKey", new String[]{"POST", "regid"});
    }

    /** Geo table by caller address: ip → {iso, country name_ru, name_en, city name_ru, name_en}. */
    private static final Map<String, String[]> GEO = new HashMap<>();

    static {
        String[] warsaw = {"PL", "Польша", "Poland", "Варшава", "Warsaw"};
        GEO.put("127.0.0.1", warsaw);
        GEO.put("0:0:0:0:0:0:0:1", warsaw);
    }

    private static final String SUCCESS = "{\"success\":1}";

    /** The files the data names, beside this server; paths are taken from the project's folder. */
    private static final File FILES = new File("stubs/server/files");

    private final HttpServer http;
    private final File dataFile;
    private DataFile data;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Calculator calculator = new Calculator(gson);

    private final Map<String, String> tokens = new HashMap<>(); // token → udid
    private final Map<String, Map<String, String>> statistics = new HashMap<>(); // udid → record
    private final List<String> callMethods = new ArrayList<>();
    private final List<Map<String, String>> callParams = new ArrayList<>();

    private BackendServer(int port, File dataFile) throws Exception {
        this.dataFile = dataFile;
        this.data = DataFile.read(dataFile);
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/api", safe(this::handleApi));
        http.createContext("/geo", safe(this::handleGeo));
        http.createContext("/data.xml", safe(ex -> {
            record(ex.getRequestMethod(), "/data.xml", new LinkedHashMap<String, String>());
            reply(ex, 200, Files.readAllBytes(dataFile.toPath()), "application/xml; charset=utf-8");
        }));
        http.createContext("/files/", safe(ex -> {
            String name = ex.getRequestURI().getPath().substring("/files/".length());
            Map<String, String> params = new LinkedHashMap<>();
            params.put("name", name);
            record(ex.getRequestMethod(), "/files", params);
            File file = new File(FILES, name);
            if (file.isFile()) {
                reply(ex, 200, Files.readAllBytes(file.toPath()), URLConnection.guessContentTypeFromName(name));
            } else {
                reply(ex, 404, new byte[0], "text/plain");
            }
        }));
    }

    /**
     * Starts on the port (0 = a free one) with the DataList file; fails if the file does not parse.
     */
    public static BackendServer start(int port, File dataFile) throws Exception {
        BackendServer server = new BackendServer(port, dataFile);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Parameters of every call of the method so far, in order ("/geo", "/data.xml", "/files" too). */
    public synchronized List<Map<String, String>> received(String method) {
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; i < callMethods.size(); i++) {
            if (callMethods.get(i).equals(method)) list.add(new LinkedHashMap<>(callParams.get(i)));
        }
        return list;
    }

    /** Method names of all calls so far, in order. */
    public synchronized List<String> receivedMethods() {
        return new ArrayList<>(callMethods);
    }

    /** The statistics record stored for the udid (its ten fields), or null. */
    public synchronized Map<String, String> statistic(String udid) {
        Map<String, String> record = statistics.get(udid);
        return record != null ? new LinkedHashMap<>(record) : null;
    }

    private synchronized void handleApi(HttpExchange ex) throws IOException {
        String verb = ex.getRequestMethod();
        Map<String, String> p = parseParams("GET".equals(verb) ? ex.getRequestURI().getRawQuery() : readBody(ex));
        String method = p.containsKey("method") ? p.get("method") : "";
        record(verb, method, p);

        String[] spec = METHODS.get(method);
        if (spec == null) {
            reply(ex, 400, error("unknown method " + method));
            return;
        }
        if (!spec[0].equals(verb)) {
            reply(ex, 405, error(method + " takes " + spec[0]));
            return;
        }
        for (int i = 1; i < spec.length; i++) {
            if (!p.containsKey(spec[i])) {
                reply(ex, 400, error("missing " + spec[i]));
                return;
            }
        }
        String udid = p.get("udid");
        if (method.equals("getToken")) {
            if (udid == null || udid.isEmpty() || udid.equals("null")) {
                reply(ex, 400, error("missing udid"));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, udid);
            JsonObject o = new JsonObject();
            o.addProperty("token", token);
            reply(ex, 200, gson.toJson(o));
            return;
        }
        if (udid == null || !udid.equals(tokens.get(p.get("token")))) {
            reply(ex, 401, error("bad token"));
            return;
        }

        DataFile d = data();
        switch (method) {
            case "SearchProductByBarcode":
            case "getProduct": {
                // An unknown barcode gives {}, which the app's parser rejects (no product_id).
                DataFile.Product product = d.byBarcode(p.get("barcode"));
                reply(ex, 200, product != null ? gson.toJson(DataFile.productJson(product)) : "{}");
                break;
            }
            case "getCatalog": {
                JsonArray catalog = new JsonArray();
                for (DataFile.Product product : d.products) {
                    if (product.demo != 1) catalog.add(DataFile.productJson(product));
                }
                reply(ex, 200, gson.toJson(catalog));
                break;
            }
            case "getAbout":
                reply(ex, 200, titled(d.aboutTitle, d.aboutDescription));
                break;
            case "getContacts":
                reply(ex, 200, titled(d.contactsTitle, d.contactsDescription));
                break;
            case "getXmlData": {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                String host = ex.getRequestHeaders().getFirst("Host");
                JsonObject o = new JsonObject();
                o.addProperty("date", format.format(new Date(d.lastModified)));
                o.addProperty("path", "http://" + (host != null ? host : "localhost:" + getPort()) + "/data.xml");
                reply(ex, 200, gson.toJson(o));
                break;
            }
            case "getCalculateResult":
                calculate(ex, d, p.get("inputData"));
                break;
            case "setStatistic":
            case "updateStatistic": {
                // An update needs an earlier setStatistic; else {"success":0} sends the app to
                // setStatistic.
                if (method.equals("updateStatistic") && !statistics.containsKey(udid)) {
                    reply(ex, 200, "{\"success\":0}");
                    break;
                }
                Map<String, String> record = new LinkedHashMap<>();
                for (String name : STATISTIC) record.put(name, p.get(name));
                statistics.put(udid, record);
                reply(ex, 200, SUCCESS);
                break;
            }
            default: // sendFeedback, setClientKey: recorded above
                reply(ex, 200, SUCCESS);
        }
    }

    private void calculate(HttpExchange ex, DataFile d, String inputData) throws IOException {
        JsonObject input;
        try {
            input = JsonParser.parseString(inputData).getAsJsonObject();
            input.get("productId").getAsString();
            input.get("segmentId").getAsInt();
            input.get("inputFields").getAsJsonArray();
        } catch (RuntimeException e) {
            reply(ex, 400, error("bad inputData: " + e));
            return;
        }
        DataFile.Product product = d.byId(input.get("productId").getAsString());
        DataFile.Segment segment = null;
        if (product != null) {
            for (DataFile.Segment s : product.segments) {
                if (s.id == input.get("segmentId").getAsInt()) segment = s;
            }
        }
        if (segment == null) {
            reply(ex, 404, error("no such product segment"));
            return;
        }
        reply(ex, 200, calculator.calculate(segment, input.get("inputFields").getAsJsonArray(), d));
    }

    private synchronized void handleGeo(HttpExchange ex) throws IOException {
        record(ex.getRequestMethod(), "/geo", new LinkedHashMap<String, String>());
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        if (ip.indexOf('%') > 0) ip = ip.substring(0, ip.indexOf('%'));
        JsonObject o = new JsonObject();
        o.addProperty("ip", ip);
        String[] geo = GEO.get(ip);
        if (geo == null) {
            o.addProperty("error", "not found");
        } else {
            JsonObject country = new JsonObject();
            country.addProperty("iso", geo[0]);
            country.addProperty("name_ru", geo[1]);
            country.addProperty("name_en", geo[2]);
            JsonObject city = new JsonObject();
            city.addProperty("name_ru", geo[3]);
            city.addProperty("name_en", geo[4]);
            o.add("country", country);
            o.add("city", city);
        }
        reply(ex, 200, gson.toJson(o));
    }

    /**
     * The data file, read again when it has changed on disk.
     */
    private synchronized DataFile data() throws IOException {
        if (dataFile.lastModified() != data.lastModified) {
            try {
                data = DataFile.read(dataFile);
            } catch (Exception e) {
                throw new IOException("cannot read " + dataFile, e);
            }
        }
        return data;
    }

    /**
     * Splits on '&' and the first '=' of each piece and URL-decodes each value ("%25" → "%", how
     * the app sends '%' in calculator variable names; '+' → ' '), as a form-handling server does.
     */
    static Map<String, String> parseParams(String raw) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        String name = null;
        StringBuilder value = new StringBuilder();
        for (String piece : raw.split("&", -1)) {
            int eq = piece.indexOf('=');
            if (eq > 0 && (name == null || PARAM_NAMES.contains(piece.substring(0, eq)))) {
                if (name != null) params.put(name, URLDecoder.decode(value.toString(), "UTF-8"));
                name = piece.substring(0, eq);
                value.setLength(0);
                value.append(piece.substring(eq + 1));
            } else if (name != null) {
                value.append('&').append(piece);
            }
        }
        if (name != null) params.put(name, URLDecoder.decode(value.toString(), "UTF-8"));
        return params;
    }

    private synchronized void record(String verb, String method, Map<String, String> params) {
        callMethods.add(method);
        callParams.add(params);
        StringBuilder line = new StringBuilder("[backend] ").append(verb).append(' ').append(method);
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getKey().equals("method")) line.append(' ').append(e.getKey()).append('=').append(e.getValue());
        }
        System.out.println(line.toString().replace("\r", "\\r").replace("\n", "\\n"));
    }

    private String titled(String title, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("description", description);
        return gson.toJson(o);
    }

    private String error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return gson.toJson(o);
    }

    private static String readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        reply(ex, code, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void reply(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Any failure while answering (bad data, a formula the engine rejects) becomes HTTP 500 with
     * {"error": ...}, which the app treats as no answer.
     */
    private HttpHandler safe(HttpHandler handler) {
        return ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                System.out.println("[backend] error: " + e);
                try {
                    reply(ex, 500, error(e.toString()));
                } catch (IOException ignored) {
                    // the reply was already under way
                }
            } finally {
                ex.close();
            }
        };
    }

    private static String[] concat(String first, String[] rest) {
        String[] all = new String[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    /**
     * Arguments: port and DataList file, e.g. "8765 src/main/assets/datav12.09.2016.xml".
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: BackendServer PORT DATA_FILE");
            System.exit(2);
        }
        File file = new File(args[1]).getAbsoluteFile();
        BackendServer server = start(Integer.parseInt(args[0]), file);
        System.out.println("[backend] listening on http://localhost:" + server.getPort()
                + " (/api, /geo, /data.xml, /files/), data " + file);
        Thread.currentThread().join();
    }
}
