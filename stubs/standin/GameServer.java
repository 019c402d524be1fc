/*
 * Stand-in for the game operator's servers (a game's server is not rebuilt here): a small HTTP
 * server on 127.0.0.1 at a free port, reached through Redirect, that answers each endpoint the
 * jobs call with JSON in the form the code's models parse, computed from the request it gets.
 * Endpoints are registered by path; each area's endpoints live in a class of this package.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class GameServer {
    private static final String PORT = "standin.port";
    private static final Map<String, Endpoint> ROUTES = new ConcurrentHashMap<>();

    /** Answers one call: a JSONObject, a String or a byte[]. */
    public interface Endpoint {
        Object answer(Call call) throws Exception;
    }

    private GameServer() {
    }

    /** Starts the server once per JVM, installs the redirect, and returns the port. */
    public static synchronized int start() {
        String port = System.getProperty(PORT);
        if (port != null) {
            return Integer.parseInt(port);
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", GameServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-server");
                t.setDaemon(true);
                return t;
            }));
            Init.register();
            Account.register();
            Recharge.register();
            Main.register();
            Extension.register();
            Service.register();
            Anti.register();
            Flavor.register();
            server.start();
            System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Redirect.install();
        return port();
    }

    public static int port() {
        String port = System.getProperty(PORT);
        return port == null ? start() : Integer.parseInt(port);
    }

    /** Routes the path to the endpoint; returns the one routed there before, if any. */
    static Endpoint on(String path, Endpoint endpoint) {
        return ROUTES.put(path, endpoint);
    }

    /** The usual envelope: code 200 with the result object. */
    static JSONObject ok(JSONObject result) throws Exception {
        return new JSONObject().put("code", 200).put("message", "success").put("result", result);
    }

    static JSONObject fail(int code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange);
        Endpoint endpoint = ROUTES.get(call.path);
        int status = 200;
        Object answer;
        try {
            answer = endpoint == null ? fail(404, "no such endpoint: " + call.path) : endpoint.answer(call);
            if (endpoint == null) {
                status = 404;
            }
        } catch (Exception e) {
            status = 500;
            answer = "{\"code\":500,\"message\":\"" + e + "\"}";
        }
        if (status == 200 && answer instanceof byte[] && call.header("Range") != null) {
            // A byte answer to a Range request is the range asked for (Main.publish), so partial.
            status = 206;
        }
        if (Boolean.getBoolean("standin.log")) {
            System.out.println("[standin] " + call.method + " " + call.host + call.path + " " + call.params
                    + " -> " + status + " " + (answer instanceof byte[] ? "bytes" : answer));
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer
                : String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[]
                ? "application/octet-stream" : "application/json; charset=utf-8");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
        }
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** One request: its original host, path, and the query and form parameters it carried. */
    public static final class Call {
        public final String host;
        public final String path;
        public final String method;
        public final Map<String, String> params = new HashMap<>();
        private final HttpExchange exchange;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            host = exchange.getRequestHeaders().getFirst(Redirect.HOST_HEADER);
            path = exchange.getRequestURI().getPath();
            method = exchange.getRequestMethod();
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = read(exchange.getRequestBody());
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        public String param(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }

        public String header(String key) {
            return exchange.getRequestHeaders().getFirst(key);
        }

        private void parse(String query) throws IOException {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }

        private static byte[] read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
