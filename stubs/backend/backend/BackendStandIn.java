// Stand-in for the app's backend site (http://app.backend.example), which can't be had here.
// It answers only the paths the app calls, from the notifications and games it is given, and
// records what the app tells it. start() serves it on 127.0.0.1 and points the JVM's HTTP proxy
// (http.proxyHost / http.proxyPort) at it, so the app's URLs reach it as they are written.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStandIn {
    private final Map<String, List<JSONObject>> notifications = new ConcurrentHashMap<>();
    private final List<String> games = new CopyOnWriteArrayList<>();
    /** Every path asked for, in the order it arrived. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** "id/user" of each notification the app said it has shown. */
    public final Set<String> notified = ConcurrentHashMap.newKeySet();
    /** user id to the game packages the app said are installed. */
    public final Map<String, Set<String>> installed = new ConcurrentHashMap<>();
    private HttpServer server;

    public void addNotification(String user, String id, String title, String content, String url, long schedule)
            throws JSONException {
        JSONObject n = new JSONObject().put("error", false).put("id", id).put("title", title)
                .put("content", content).put("url", url).put("schedule", schedule);
        notifications.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>()).add(n);
    }

    public void addGame(String packageName) {
        games.add(packageName);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        String[] parts = path.split("/");
        String body;
        try {
            if (path.startsWith("/notification/check/")) {
                body = nextNotification(parts[3]).toString();
            } else if (path.startsWith("/notification/set_notified/")) {
                notified.add(parts[3] + "/" + parts[4]);
                body = "ok";
            } else if (path.equals("/info/json_games/")) {
                JSONArray list = new JSONArray();
                for (String game : games) list.put(new JSONObject().put("package", game));
                body = list.toString();
            } else if (path.equals("/game/install/")) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                installed.computeIfAbsent(query.get("user_id"), u -> ConcurrentHashMap.newKeySet())
                        .add(query.get("package"));
                body = "ok";
            } else {
                send(exchange, 404, "not found");
                return;
            }
        } catch (JSONException e) {
            send(exchange, 500, e.toString());
            return;
        }
        send(exchange, 200, body);
    }

    private JSONObject nextNotification(String user) throws JSONException {
        for (JSONObject n : notifications.getOrDefault(user, Collections.emptyList())) {
            if (!notified.contains(n.getString("id") + "/" + user)) return n;
        }
        return new JSONObject().put("error", true);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(java.net.URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
