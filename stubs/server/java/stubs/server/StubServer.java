/*
 * Stands in for the app's back-end server (not available here): a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers the app's binary and JSON calls from the data folder and
 * from what the devices have sent. Start: main (port from -Dstub.port or the first argument,
 * default 8080; data folder from -Dstub.data, default stubs/server/data) or StubServer.start(port).
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {

    /** One call: the path after the known route, query, headers and body. */
    static final class Request {
        final HttpExchange exchange;
        final String path;
        final byte[] body;
        final Map<String, List<String>> query = new LinkedHashMap<>();

        Request(HttpExchange exchange, String path) throws IOException {
            this.exchange = exchange;
            this.path = path;
            this.body = exchange.getRequestBody().readAllBytes();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null)
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
                }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            List<String> values = query.get(name);
            return values == null ? null : values.get(0);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonElement json() {
            return body.length == 0 ? null : JsonParser.parseString(text());
        }

        DataInputStream data() {
            return new DataInputStream(new ByteArrayInputStream(body));
        }
    }

    /** The answer to one call. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(JsonElement json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(String text) {
            return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply binary(byte[] bytes) {
            return new Reply(200, "application/octet-stream", bytes);
        }
    }

    interface Handler {
        Reply handle(Request request) throws IOException;
    }

    private final HttpServer http;
    private final Store store;
    private final Map<String, Handler> routes = new LinkedHashMap<>();

    private StubServer(int port, Path data) throws IOException {
        store = new Store(data);
        new BinaryApi(store).register(routes);
        new SyncApi(store).register(routes);
        new WebApi(store).register(routes);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port) with the data folder of the settings. */
    public static StubServer start(int port) throws IOException {
        return start(port, dataFolder());
    }

    public static StubServer start(int port, Path data) throws IOException {
        return new StubServer(port, data);
    }

    /** The data folder: system property stub.data, default stubs/server/data under the working dir. */
    public static Path dataFolder() {
        return Paths.get(System.getProperty("stub.data", "stubs/server/data"));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Base URL of the app's server, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "8080"));
        StubServer server = start(port);
        System.out.println("Server stand-in on " + server.url() + " with data from " + dataFolder().toAbsolutePath());
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "").toLowerCase();
            Handler handler = null;
            String rest = "";
            for (Map.Entry<String, Handler> route : routes.entrySet()) {
                String key = route.getKey();
                int at = key.endsWith("/") ? (path + "/").lastIndexOf(key) : (path.equals(key) || path.endsWith("/" + key) ? path.length() - key.length() : -1);
                if (at >= 0 && (at == 0 || path.charAt(at - 1) == '/')) {
                    handler = route.getValue();
                    rest = (path + "/").substring(at + key.length()).replaceAll("/$", "");
                    break;
                }
            }
            if (handler == null) {
                reply = new Reply(404, "text/plain", ("no such call: " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                Request request = new Request(exchange, rest);
                synchronized (store) {
                    reply = handler.handle(request);
                }
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            reply = new Reply(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }
}
