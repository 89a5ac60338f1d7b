package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app server's device-notification API, for runs and tests on this machine:
 * it listens on 127.0.0.1 and keeps its users, device tokens and items in memory. Its caller
 * gives it users (refresh token to user id and role) and sends users items.
 */
public final class NotifyServer {

    private static final String DEVICE = "/api/notifications/device";
    private static final DateTimeFormatter TIME =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final HttpServer http;
    private final Map<String, String[]> users = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final List<JSONObject> items = new ArrayList<>();
    private Instant last = Instant.EPOCH;

    public NotifyServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(DEVICE, this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void addUser(String refreshToken, String userId, String role) {
        users.put(refreshToken, new String[]{userId, role});
    }

    /** A new item for the user; returns its id. */
    public synchronized String send(String userId, String kind, String title, String path)
        throws JSONException {
        String id = "n" + (items.size() + 1);
        items.add(new JSONObject().put("id", id).put("kind", kind).put("title", title)
            .put("path", path).put("createdAt", now()).put("userId", userId));
        return id;
    }

    /** ISO-8601 UTC with milliseconds, so times sort as text; each call is later than the last. */
    private String now() {
        Instant time = Instant.now();
        last = time.isAfter(last.plusMillis(1)) ? time : last.plusMillis(1);
        return TIME.format(last);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        JSONObject reply = new JSONObject();
        try {
            if ("POST".equals(method) && DEVICE.equals(path)) {
                String[] user;
                try (InputStream in = exchange.getRequestBody()) {
                    user = users.get(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .optString("refreshToken"));
                }
                if (user == null) {
                    status = 401;
                } else {
                    String token = UUID.randomUUID().toString();
                    devices.put(token, user[0]);
                    status = 201;
                    reply.put("deviceToken", token).put("userId", user[0]).put("role", user[1])
                        .put("serverTime", now());
                }
            } else {
                String token = exchange.getRequestHeaders().getFirst("X-Device-Token");
                String userId = token == null ? null : devices.get(token);
                if (userId == null) {
                    status = 401;
                } else if ("DELETE".equals(method) && DEVICE.equals(path)) {
                    devices.remove(token);
                    status = 200;
                } else if ("GET".equals(method) && (DEVICE + "/new").equals(path)) {
                    String after = "";
                    String query = exchange.getRequestURI().getRawQuery();
                    if (query != null && query.startsWith("after=")) {
                        after = URLDecoder.decode(query.substring(6), StandardCharsets.UTF_8);
                    }
                    JSONArray found = new JSONArray();
                    for (JSONObject item : items) {
                        if (item.getString("userId").equals(userId)
                            && item.getString("createdAt").compareTo(after) > 0) {
                            JSONObject copy = new JSONObject(item.toString());
                            copy.remove("userId");
                            found.put(copy);
                        }
                    }
                    status = 200;
                    reply.put("items", found);
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        if (status >= 400) {
            try {
                reply.put("error", status);
            } catch (JSONException ignored) {
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
