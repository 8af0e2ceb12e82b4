/*
 * Stand-in for the servers the app talks to (NewPipe services and the other hosts), on 127.0.0.1 only.
 * It works from its own catalog (stubs/server/catalog) and from what it was sent; it holds no canned replies.
 *
 * <p>Tests call {@link #start()} (idempotent) and point the app at the base URL it returns. Endpoints live in
 * route classes that call {@link #register(String, HttpHandler)}; a new route class adds one line to
 * {@link #installRoutes()}. Every request (method, URI, body) is recorded for {@link #received(String)}.
 *
 * <p>The state is kept in the system properties, so that test classes loaded by different class loaders
 * (plain JUnit and Robolectric sandboxes) share one server and one record.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StandInServer {
    public static final int DEFAULT_PORT = 18631;
    private static final String STATE = "standin.server.state";

    private StandInServer() {
    }

    /** Adds the routes of every route class. */
    private static void installRoutes() {
        CatalogRoutes.install();
        SearchPageRoutes.install();
        StartRoutes.install();
        ConverterRoutes.install();
        UpdateRoutes.install();
        BackendRoutes.install();
    }

    /** Starts the server once (port 18631, or the port of the system property "standin.base"); returns its base URL. */
    public static String start() {
        synchronized (System.getProperties()) {
            Object[] state = state();
            if (state == null) {
                int port = DEFAULT_PORT;
                String base = System.getProperty("standin.base");
                if (base != null) {
                    port = URI.create(base).getPort();
                }
                HttpServer server;
                try {
                    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                } catch (IOException e) {
                    throw new UncheckedIOException("stand-in server cannot listen on 127.0.0.1:" + port, e);
                }
                Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
                List<String[]> records = Collections.synchronizedList(new ArrayList<>());
                server.createContext("/", exchange -> dispatch(exchange, routes, records));
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "standin-server");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
                state = new Object[]{server, routes, records, "http://127.0.0.1:" + port};
                System.getProperties().put(STATE, state);
                installRoutes();
            }
            return (String) state[3];
        }
    }

    /** Base URL of the running server, e.g. http://127.0.0.1:18631 (starts it if needed). */
    public static String base() {
        return start();
    }

    /** Serves every request whose path starts with pathPrefix (the longest matching prefix wins). */
    @SuppressWarnings("unchecked")
    public static void register(String pathPrefix, HttpHandler handler) {
        start();
        ((Map<String, HttpHandler>) state()[1]).put(pathPrefix, handler);
    }

    /** Bodies (UTF-8) of the requests received so far whose path starts with pathPrefix, oldest first. */
    public static List<String> received(String pathPrefix) {
        List<String> bodies = new ArrayList<>();
        for (String[] record : records(pathPrefix)) {
            bodies.add(record[2]);
        }
        return bodies;
    }

    /** "METHOD /path?query" of the requests received so far whose path starts with pathPrefix, oldest first. */
    public static List<String> requests(String pathPrefix) {
        List<String> lines = new ArrayList<>();
        for (String[] record : records(pathPrefix)) {
            lines.add(record[0] + " " + record[1]);
        }
        return lines;
    }

    /** Forgets the requests received so far. */
    public static void clearReceived() {
        start();
        ((List<?>) state()[2]).clear();
    }

    @SuppressWarnings("unchecked")
    private static List<String[]> records(String pathPrefix) {
        start();
        List<String[]> all = (List<String[]>) state()[2];
        List<String[]> found = new ArrayList<>();
        synchronized (all) {
            for (String[] record : all) {
                if (URI.create(record[1]).getRawPath().startsWith(pathPrefix)) {
                    found.add(record);
                }
            }
        }
        return found;
    }

    private static Object[] state() {
        return (Object[]) System.getProperties().get(STATE);
    }

    private static void dispatch(HttpExchange exchange, Map<String, HttpHandler> routes, List<String[]> records)
            throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.setStreams(new ByteArrayInputStream(body), null);
            String path = exchange.getRequestURI().getRawPath();
            records.add(new String[]{exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    new String(body, StandardCharsets.UTF_8)});

            String best = null;
            for (String prefix : routes.keySet()) {
                if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                    best = prefix;
                }
            }
            if (best == null) {
                sendJson(exchange, 404, error("no route for " + path));
            } else {
                routes.get(best).handle(exchange);
            }
        } catch (RuntimeException e) {
            sendJson(exchange, 500, error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    // ---- helpers for route classes ----

    /** The query parameters of the request URI (decoded; the last value of a repeated name wins). */
    public static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    /** Decodes an application/x-www-form-urlencoded text (a request body or a raw query). */
    public static Map<String, String> form(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    /** The request body as UTF-8 text. */
    public static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Base URL as the client addressed the server (from the Host header). */
    public static String baseOf(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.flush();
        }
    }

    public static void sendText(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static void sendHtml(HttpExchange exchange, int code, String html) throws IOException {
        send(exchange, code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public static void sendJson(HttpExchange exchange, int code, Object value) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json(value).getBytes(StandardCharsets.UTF_8));
    }

    public static Map<String, Object> error(String message) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("error", message);
        return map;
    }

    /** Writes maps, lists, strings, numbers, booleans and null as JSON. */
    public static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sep);
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object item : (List<?>) value) {
                sb.append(sep);
                writeJson(sb, item);
                sep = ",";
            }
            sb.append(']');
        } else {
            String s = value.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    /** Runs the server by hand: java -cp target/test-classes standin.StandInServer (from the repo root). */
    public static void main(String[] args) throws InterruptedException {
        System.out.println("stand-in server at " + start() + " (catalog " + Catalog.get().dir() + ")");
        Thread.currentThread().join();
    }
}
