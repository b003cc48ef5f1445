/*
 * Stand-in for the club's web service, which this project cannot have: a small HTTP server on this
 * machine that answers the app's calls (paths, signatures and JSON shapes as the app's APIServices,
 * MyAPI and models use them). It keeps its state in memory, seeded from seed.json, and serves the
 * pictures that it is sent under /media/. Each area of the app has its own class of routes.
 */
package webservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WebService {

    /** What a route is given. */
    public static class Request {
        public String method;
        /** The ints of the path's {} segments, in order. */
        public List<Integer> params = new ArrayList<>();
        public int sport;
        /** The JSON body (all values are strings, as the app sends them), or an empty object. */
        public JsonObject body = new JsonObject();
        /** The file of a multipart body. */
        public byte[] file;
        /** The manager behind a Bearer token, null for a signed (Basic) call. */
        public JsonObject manager;

        public int param(int i) {
            return params.get(i);
        }

        public String text(String key) {
            JsonElement value = body.get(key);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }

        public int number(String key) {
            String value = text(key);
            return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
        }

        /** The manager behind the Bearer token; a signed (Basic) call gets a 401. */
        public JsonObject bearer() {
            if (manager == null) {
                throw new HttpError(401);
            }
            return manager;
        }
    }

    /** Ends a request with an HTTP error status. */
    public static class HttpError extends RuntimeException {
        final int status;

        public HttpError(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    public interface Route {
        JsonElement answer(Request request);
    }

    private static final String PROPERTY = "webservice.running";
    private static WebService current;

    private final Properties config = new Properties();
    private final String basePath;
    private final HttpServer server;
    /** The time server that the app's clock check asks; it runs as long as the service. */
    public final TimeServer timeServer;
    /** Stops this server; kept in the system properties, which every class loader of the tests sees. */
    private AutoCloseable stopper;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    private int lastId = 1000;

    /**
     * Starts the service with its seeded state at the URLPath of the app's config.properties, and its
     * time server, or gives their state back to the seed when they already run. A service that
     * another class loader started is stopped first.
     */
    public static synchronized WebService start() throws IOException {
        Object other = System.getProperties().get(PROPERTY);
        if (current != null && other == current.stopper) {
            current.seed();
            current.timeServer.offset = 0;
            return current;
        }
        if (other instanceof AutoCloseable) {
            try {
                ((AutoCloseable) other).close();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        current = new WebService();
        return current;
    }

    private WebService() throws IOException {
        try (InputStream in = new FileInputStream("src/main/assets/config.properties")) {
            config.load(in);
        }
        URL url = new URL(config.getProperty("URLPath"));
        basePath = url.getPath();
        seed();
        new Accounts(this);
        new Lives(this);
        new Events(this);
        new History(this);
        new Community(this);
        new Sponsors(this);
        new Teams(this);
        new Statistics(this);
        new Dashboard(this);
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        timeServer = new TimeServer();
        stopper = () -> {
            server.stop(0);
            timeServer.close();
        };
        System.getProperties().put(PROPERTY, stopper);
    }

    /** The address where the service serves a stored picture. */
    public String mediaUrl(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/media/" + name;
    }

    /** Keeps a picture and returns the address where it is served. */
    public synchronized String storeMedia(String prefix, byte[] bytes) {
        String name = prefix + "_" + (++lastId) + (bytes.length > 1 && bytes[0] == (byte) 0x89 ? ".png" : ".jpg");
        media.put(name, bytes);
        return mediaUrl(name);
    }

    public synchronized byte[] media(String name) {
        return media.get(name);
    }

    // ----- state -----

    /** Puts every table back as seed.json has it. */
    public synchronized void seed() throws IOException {
        tables.clear();
        received.clear();
        sessions.clear();
        media.clear();
        try (InputStream in = WebService.class.getResourceAsStream("/seed.json")) {
            JsonObject seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> table : seed.entrySet()) {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonElement row : table.getValue().getAsJsonArray()) {
                    rows.add(row.getAsJsonObject());
                }
                tables.put(table.getKey(), rows);
            }
        }
        for (String name : new String[]{"club_1", "club_2", "club_3", "club_4", "club_5", "club_6", "club_7"}) {
            try (InputStream in = WebService.class.getResourceAsStream("/media/" + name + ".png")) {
                if (in != null) {
                    media.put(name + ".png", readAll(in));
                }
            }
        }
    }

    public synchronized List<JsonObject> table(String name) {
        List<JsonObject> rows = tables.get(name);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(name, rows);
        }
        return rows;
    }

    public synchronized JsonObject find(String table, int id) {
        for (JsonObject row : table(table)) {
            if (row.get("id").getAsInt() == id) {
                return row;
            }
        }
        return null;
    }

    /** The row of that id, or a 404. */
    public JsonObject get(String table, int id) {
        JsonObject row = find(table, id);
        if (row == null) {
            throw new HttpError(404);
        }
        return row;
    }

    public synchronized List<JsonObject> where(String table, String key, int value) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : table(table)) {
            if (row.has(key) && !row.get(key).isJsonNull() && row.get(key).getAsInt() == value) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The club's current season. */
    public JsonObject currentSeason(int club) {
        for (JsonObject season : where("seasons", "club_id", club)) {
            if (season.get("current").getAsBoolean()) {
                return season;
            }
        }
        throw new HttpError(404);
    }

    /** The key_name of the event's type. */
    public String eventKey(JsonObject event) {
        return get("event_types", event.get("event_type_id").getAsInt()).get("key_name").getAsString();
    }

    /** The rows, newest first by the date text under key, then by id. */
    public static List<JsonObject> newestFirst(List<JsonObject> rows, String key) {
        List<JsonObject> sorted = new ArrayList<>(rows);
        sorted.sort((a, b) -> {
            int byDate = b.get(key).getAsString().compareTo(a.get(key).getAsString());
            return byDate != 0 ? byDate : b.get("id").getAsInt() - a.get("id").getAsInt();
        });
        return sorted;
    }

    /** Adds the row under a new id, which it returns. */
    public synchronized int insert(String table, JsonObject row) {
        int id = ++lastId;
        row.addProperty("id", id);
        table(table).add(row);
        return id;
    }

    public synchronized void remove(String table, JsonObject row) {
        table(table).remove(row);
    }

    /** The time now in UTC, as the app reads it: yyyy-MM-dd HH:mm:ss. */
    public static String now() {
        return utc("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    // ----- answers -----

    /** {"data": value} */
    public static JsonObject data(JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.add("data", value);
        return answer;
    }

    /** {"id": id} */
    public static JsonObject id(int id) {
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        return answer;
    }

    public static JsonArray array(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        for (JsonObject row : rows) {
            array.add(row);
        }
        return array;
    }

    public static JsonObject copy(JsonObject row) {
        return row.deepCopy();
    }

    // ----- routing -----

    /**
     * Adds a route. The path is relative to the service's base (and the sport's segment), with {}
     * for each int segment, e.g. "clubs/{}/lives".
     */
    public void route(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    /** "METHOD path" of each call received since the seed, in order. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        synchronized (this) {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath());
        }
        int status = 200;
        byte[] answer;
        String contentType = "application/json; charset=UTF-8";
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith("/media/")) {
                answer = media(path.substring("/media/".length()));
                if (answer == null) {
                    throw new HttpError(404);
                }
                contentType = answer.length > 1 && answer[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
            } else {
                answer = new Gson().toJson(dispatch(exchange, path)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (HttpError e) {
            status = e.status;
            answer = ("{\"error\":" + e.status + "}").getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = "{\"error\":500}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JsonElement dispatch(HttpExchange exchange, String path) throws IOException {
        if (!path.startsWith(basePath)) {
            throw new HttpError(404);
        }
        String[] segments = path.substring(basePath.length()).split("/");
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        int first = 0;
        if (segments.length > 1 && segments[0].matches("\\d+")) {
            request.sport = Integer.parseInt(segments[0]);
            first = 1;
        }
        StringBuilder key = new StringBuilder();
        StringBuilder relative = new StringBuilder();
        for (int i = first; i < segments.length; i++) {
            String separator = i > first ? "/" : "";
            relative.append(separator).append(segments[i]);
            if (segments[i].matches("-?\\d+")) {
                request.params.add(Integer.parseInt(segments[i]));
                key.append(separator).append("{}");
            } else {
                key.append(separator).append(segments[i]);
            }
        }
        Route route = routes.get(request.method + " " + key);
        if (route == null) {
            throw new HttpError(404);
        }
        authenticate(exchange, path, relative.toString(), request);
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/")) {
            request.file = Multipart.file(body, contentType);
        } else if (body.length > 0) {
            request.body = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        synchronized (this) {
            return route.answer(request);
        }
    }

    /**
     * A signed call (Basic) must carry the app's user and the HMAC of "METHOD TAIL TIMESTAMP", where
     * TAIL is the path from two characters before the relative path; a Bearer call must carry a
     * token that the login issued. Login only takes the signed form.
     */
    private void authenticate(HttpExchange exchange, String path, String relative, Request request) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String timestamp = exchange.getRequestHeaders().getFirst("X-Timestamp");
        if (authorization == null || timestamp == null) {
            throw new HttpError(401);
        }
        if (authorization.startsWith("Bearer ") && !relative.equals("login")) {
            request.manager = sessions.get(authorization.substring("Bearer ".length()));
            if (request.manager == null) {
                throw new HttpError(401);
            }
            return;
        }
        if (!authorization.startsWith("Basic ")) {
            throw new HttpError(401);
        }
        long skew = Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(timestamp));
        String tail = path.substring(path.length() - relative.length() - 2);
        String expected = config.getProperty("WEBSERVICES_USER") + ":"
                + hmac(request.method + " " + tail + " " + timestamp);
        String given = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), StandardCharsets.UTF_8);
        if (skew > 15 * 60 || !given.equals(expected)) {
            throw new HttpError(401);
        }
    }

    private String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(config.getProperty("WEBSERVICES_PWD").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a session for the manager and returns its token. */
    public synchronized String openSession(JsonObject manager) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, manager);
        return token;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
