package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Stand-in for the app's server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * keeps everything in memory. Each endpoint takes a JSON body and answers
 * {"code": 0, "data": ...} on success, or a non-zero code with "msg".
 */
public final class ConsultServer {
    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong(1000);
    /** activation key -> user id */
    public final Map<String, Long> users = new ConcurrentHashMap<>();
    /** user id -> push token */
    public final Map<Long, String> pushTokens = new ConcurrentHashMap<>();

    /** Starts on the given port of 127.0.0.1; 0 picks a free one. */
    public ConsultServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/api/activate", this::activate);
        route("/api/push_token", this::pushToken);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void route(String path, Function<JSONObject, Object> handler) {
        server.createContext(path, exchange -> {
            Map<String, Object> answer = new HashMap<>();
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject request = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
                answer.put("code", 0);
                answer.put("data", handler.apply(request));
            } catch (RuntimeException e) {
                answer.put("code", 1);
                answer.put("msg", e.getMessage());
            }
            byte[] bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private long knownUser(JSONObject request) {
        Long userId = request.getLong("user_id");
        if (userId == null || !users.containsValue(userId)) {
            throw new IllegalArgumentException("unknown user");
        }
        return userId;
    }

    private Object activate(JSONObject request) {
        String key = request.getString("activationKey");
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("no activation key");
        }
        Map<String, Object> info = new HashMap<>();
        info.put("user_id", users.computeIfAbsent(key, k -> ids.incrementAndGet()));
        return info;
    }

    private Object pushToken(JSONObject request) {
        String token = request.getString("token");
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("no token");
        }
        pushTokens.put(knownUser(request), token);
        return null;
    }
}
