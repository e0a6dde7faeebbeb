/*
 * Runs each /api path through route, which parses the body (an empty body becomes an empty object)
 * and runs the handler. A RuntimeException from the handler becomes code 1 with its message, and
 * both outcomes are sent with HTTP 200. Callers activate first to get a user id, because every
 * other /api endpoint except filter_words rejects a user_id that no activation gave out. Users,
 * chats and messages draw ids from one counter, so the first id is 1001. Chat calls find their
 * chat through chatOf, which falls back to the user's newest chat or makes a new one.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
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
    /** user id -> feedback texts */
    public final Map<Long, List<String>> feedback = new ConcurrentHashMap<>();
    /** chat id -> chat */
    public final Map<Long, Chat> chats = new ConcurrentHashMap<>();

    /** A user's consult chat: its state, its messages and the client log of its page. */
    public static final class Chat {
        public long id;
        public long userId;
        public long createdAt = System.currentTimeMillis() / 1000;
        public String state = "connecting";
        public final List<Map<String, Object>> messages = new ArrayList<>();
        public final List<Object> logs = new CopyOnWriteArrayList<>();
    }

    /** Starts on the given port of 127.0.0.1; 0 picks a free one. */
    public ConsultServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/api/activate", this::activate);
        route("/api/push_token", this::pushToken);
        route("/api/chat/login", this::clientLogin);
        route("/api/chat/send", this::sendMessage);
        route("/api/chat/state", this::updateState);
        route("/api/chat/list", this::chatList);
        route("/api/chat/delete", this::deleteChats);
        route("/api/filter_words", this::filterWords);
        route("/api/feedback", this::feedback);
        server.createContext("/health.html", exchange -> {
            byte[] page = "<html><head><title>健康百科</title></head><body>多喝水，早睡早起。</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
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

    /** The chat with the given id if it is the user's, else the user's latest chat (made when none). */
    private synchronized Chat chatOf(JSONObject request) {
        long userId = knownUser(request);
        Chat chat = chats.get(request.getLongValue("chat_id"));
        if (chat != null && chat.userId == userId) {
            return chat;
        }
        for (Chat c : chats.values()) {
            if (c.userId == userId && (chat == null || c.id > chat.id)) {
                chat = c;
            }
        }
        if (chat == null || chat.userId != userId) {
            chat = new Chat();
            chat.id = ids.incrementAndGet();
            chat.userId = userId;
            chats.put(chat.id, chat);
        }
        return chat;
    }

    private Object clientLogin(JSONObject request) {
        Chat chat = chatOf(request);
        chat.logs.add(request.get("content"));
        Map<String, Object> data = new HashMap<>();
        data.put("chat_id", chat.id);
        return data;
    }

    private Object sendMessage(JSONObject request) {
        String msg = request.getString("msg");
        if (msg == null || msg.isEmpty()) {
            throw new IllegalArgumentException("empty message");
        }
        Chat chat = chatOf(request);
        Map<String, Object> message = new HashMap<>();
        long id = ids.incrementAndGet();
        message.put("id", id);
        message.put("msg", msg);
        message.put("sender", request.getLongValue("msg_user_id") == chat.userId ? "user" : "doctor");
        message.put("time", System.currentTimeMillis() / 1000);
        synchronized (chat) {
            chat.messages.add(message);
        }
        return id;
    }

    private Object updateState(JSONObject request) {
        String state = request.getString("state");
        if (state == null || state.isEmpty()) {
            throw new IllegalArgumentException("no state");
        }
        Chat chat = chatOf(request);
        chat.state = state;
        chat.logs.add(request.get("content"));
        return chat.id;
    }

    /** The words in the data file shipped beside this server, one a line. */
    private Object filterWords(JSONObject request) {
        List<Map<String, Object>> words = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/server/filter_words.txt"), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    Map<String, Object> word = new HashMap<>();
                    word.put("word", line.trim());
                    words.add(word);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("no filter words: " + e);
        }
        return words;
    }

    /** The user's chats, newest first, with their counts and last message. */
    private Object chatList(JSONObject request) {
        long userId = knownUser(request);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Chat chat : chats.values()) {
            if (chat.userId != userId) {
                continue;
            }
            Map<String, Object> info = new HashMap<>();
            int doctor = 0;
            synchronized (chat) {
                for (Map<String, Object> message : chat.messages) {
                    doctor += "doctor".equals(message.get("sender")) ? 1 : 0;
                }
                Map<String, Object> last = chat.messages.isEmpty() ? null : chat.messages.get(chat.messages.size() - 1);
                long lastAt = last == null ? chat.createdAt : (Long) last.get("time");
                info.put("message_count", chat.messages.size());
                info.put("user_msgcnt", chat.messages.size() - doctor);
                info.put("last_message", last == null ? "" : last.get("msg"));
                info.put("last_sender", last == null ? "" : last.get("sender"));
                info.put("lastmsg_at", lastAt);
                info.put("lastmsg_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(lastAt * 1000)));
            }
            info.put("id", chat.id);
            info.put("created_at", chat.createdAt);
            info.put("doctor_msgcnt", doctor);
            list.add(info);
        }
        list.sort((a, b) -> Long.compare((Long) b.get("id"), (Long) a.get("id")));
        return list;
    }

    private Object deleteChats(JSONObject request) {
        long userId = knownUser(request);
        int deleted = 0;
        for (Object id : request.getJSONArray("ids")) {
            Chat chat = chats.get(((Number) id).longValue());
            if (chat != null && chat.userId == userId) {
                chats.remove(chat.id);
                deleted++;
            }
        }
        return deleted;
    }

    private Object feedback(JSONObject request) {
        String content = request.getString("content");
        if (content == null || content.trim().isEmpty()) {
            throw new IllegalArgumentException("empty feedback");
        }
        feedback.computeIfAbsent(knownUser(request), k -> new ArrayList<>()).add(content);
        return null;
    }
}
