/*
 * STAND-IN for the app's HTTPS API server (https://api.example), which can't be had here. A small
 * working replacement: JSON over HTTPS on 127.0.0.1:443 (the host points api.example at it), with
 * in-memory state seeded from seed.json beside this file. Every endpoint the app calls does its real
 * work on that state: password and two-step code checks, the orange_staff session cookie and its
 * revocation, the expected-member header, inbox filters, message pages and change cursors, sends
 * and edits with request ids, conversation actions, handoffs, team rooms, files, events, profile,
 * sessions and push subscriptions whose deliveries wait for the phone's messaging token.
 * inbound() is the channel side: a customer writes into a conversation.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    private static final String ORIGIN = "https://api.example";
    private static final long SESSION_MILLIS = 90L * 24 * 60 * 60 * 1000;
    private static final int PAGE = 50;
    private static final String WAREHOUSE_TAG = "Со склада";

    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;
    private SSLContext tls;
    private int port;

    // State, guarded by this.
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final JSONArray groups = new JSONArray();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, JSONObject> conversations = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> messages = new HashMap<>();
    private final Map<String, JSONObject> files = new HashMap<>();
    private final Map<String, byte[]> fileBytes = new HashMap<>();
    private final Map<String, JSONObject> rooms = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> roomMessages = new HashMap<>();
    private final Map<String, Long> readMarks = new HashMap<>();
    private final Map<String, JSONObject> handoffs = new LinkedHashMap<>();
    private final Map<String, JSONObject> events = new LinkedHashMap<>();
    private final Map<String, JSONObject> subscriptions = new LinkedHashMap<>();
    private final Map<String, JSONObject> deliveries = new LinkedHashMap<>();
    private final Map<String, JSONObject> done = new HashMap<>();
    private long clock;
    private boolean seeding;
    private int ids;

    /** Starts on 127.0.0.1:port with the key in the PKCS12 file that -Dstandin.keystore names. */
    public static ApiServer start(int port) throws Exception {
        ApiServer api = new ApiServer();
        api.reset();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("standin.keystore.password", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        // Under Robolectric, Conscrypt is the first security provider and SunJSSE's EC set-up fails
        // against it, so the server's TLS is Conscrypt's too when it is there.
        SSLContext tls = java.security.Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        api.tls = tls;
        api.port = port;
        api.listen();
        return api;
    }

    private void listen() throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** The phone loses (true) or regains (false) its connection to the server; the state stays. */
    public void offline(boolean off) throws IOException {
        if (off && server != null) {
            server.stop(0);
            server = null;
        } else if (!off && server == null) {
            listen();
        }
    }

    /** Back to the seeded state. */
    public synchronized void reset() throws IOException, JSONException {
        users.clear(); sessions.clear(); conversations.clear(); messages.clear(); files.clear(); fileBytes.clear();
        rooms.clear(); roomMessages.clear(); readMarks.clear(); handoffs.clear(); events.clear();
        subscriptions.clear(); deliveries.clear(); done.clear();
        while (groups.length() > 0) groups.remove(0);
        clock = System.currentTimeMillis() - 3_600_000L;
        seeding = true;
        JSONObject seed;
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (JSONObject u : each(seed.getJSONArray("users"))) {
            u.put("backupCodes", u.optJSONArray("backupCodes") == null ? new JSONArray() : u.getJSONArray("backupCodes"));
            users.put(u.getString("id"), u);
        }
        for (JSONObject g : each(seed.getJSONArray("groups"))) groups.put(g);
        for (JSONObject f : each(seed.getJSONArray("files"))) {
            fileBytes.put(f.getString("id"), Base64.getDecoder().decode(f.getString("base64")));
            files.put(f.getString("id"), new JSONObject().put("id", f.getString("id")).put("name", f.getString("name")).put("mime", f.getString("mime")));
        }
        JSONArray seededConversations = seed.getJSONArray("conversations");
        // The archive: many closed conversations of one kind, so the inbox has more than a page.
        JSONObject archive = seed.getJSONObject("archive");
        for (int i = 1; i <= archive.getInt("count"); i++) {
            seededConversations.put(new JSONObject().put("id", "a" + i).put("customerId", "ka" + i).put("name", archive.getString("name") + " " + i)
                    .put("channel", archive.getString("channel")).put("status", "closed").put("closeReason", "Вопрос решён")
                    .put("messages", new JSONArray().put(new JSONObject().put("direction", "inbound")
                            .put("senderName", archive.getString("name") + " " + i).put("body", archive.getString("body")))));
        }
        for (JSONObject c : each(seededConversations)) {
            JSONArray seeded = c.getJSONArray("messages");
            c.remove("messages");
            String id = c.getString("id");
            c.put("version", 1).put("seq", 0).put("change", 0).put("createdAt", tick())
                    .put("lastInboundSeq", 0).put("handledThroughSeq", 0).put("isDemo", 0).put("historyOnly", 0)
                    .put("priority", "normal").put("tags", c.optJSONArray("tags") == null ? new JSONArray() : c.getJSONArray("tags"));
            if (c.has("avatarFile")) c.put("avatarFileId", c.remove("avatarFile"));
            conversations.put(id, c);
            messages.put(id, new ArrayList<>());
            // A long history: filler messages of both sides before the listed ones.
            int filler = c.optInt("filler");
            c.remove("filler");
            for (int i = 1; i <= filler; i++) {
                boolean customer = i % 2 == 1;
                addMessage(c, customer ? "inbound" : "outbound", customer ? "" : "m1", customer ? c.getString("name") : "Анна Петрова",
                        "Сообщение " + i, new JSONArray(), null);
            }
            for (JSONObject m : each(seeded)) {
                JSONArray attachments = new JSONArray();
                JSONArray fileIds = m.optJSONArray("attachments");
                for (int i = 0; fileIds != null && i < fileIds.length(); i++) attachments.put(files.get(fileIds.getString(i)));
                JSONObject added = addMessage(c, m.getString("direction"), m.optString("senderId"), m.getString("senderName"), m.getString("body"), attachments, null);
                if (m.has("mediaStatus")) added.put("mediaStatus", m.getString("mediaStatus"));
            }
            // Seeded replies are handled through the last outbound one; closed ones need none.
            boolean done = "closed".equals(c.getString("status")) || "spam".equals(c.getString("status"));
            c.put("handledThroughSeq", done ? c.getLong("lastInboundSeq") : lastOutboundSeq(id));
        }
        for (JSONObject r : each(seed.getJSONArray("rooms"))) {
            JSONArray seeded = r.getJSONArray("messages");
            r.remove("messages");
            r.put("version", 1).put("seq", 0);
            rooms.put(r.getString("id"), r);
            roomMessages.put(r.getString("id"), new ArrayList<>());
            // A long history: filler messages of the room's members before the listed ones.
            int filler = r.optInt("filler");
            r.remove("filler");
            JSONArray members = r.getJSONArray("memberIds");
            for (int i = 1; i <= filler; i++) addRoomMessage(r, members.getString(i % members.length()), "Заметка " + i);
            for (JSONObject m : each(seeded)) addRoomMessage(r, m.getString("senderId"), m.getString("body"));
        }
        for (JSONObject h : each(seed.getJSONArray("handoffs"))) {
            h.put("requestedAt", tick()).put("version", 1).put("acceptedByName", "");
            handoffs.put(h.getString("id"), h);
        }
        for (JSONObject e : each(seed.getJSONArray("events"))) events.put(e.getString("id"), e.put("createdAt", tick()).put("conversationId", e.optString("conversationId")).put("roomId", e.optString("roomId")));
        seeding = false;
    }

    // ---------------------------------------------------------------- the channel side (host part)

    /** A customer writes into a conversation, as a channel would deliver it. */
    public synchronized JSONObject inbound(String conversationId, String text) throws JSONException {
        JSONObject c = conversations.get(conversationId);
        if (c == null) throw new IllegalArgumentException("no conversation " + conversationId);
        if ("closed".equals(c.optString("status")) || "waiting_customer".equals(c.optString("status"))) c.put("status", "open");
        JSONObject message = addMessage(c, "inbound", "", c.getString("name"), text, new JSONArray(), null);
        String eventId = "ev-" + (++ids);
        events.put(eventId, new JSONObject().put("id", eventId).put("customerName", c.getString("name"))
                .put("createdAt", clock).put("conversationId", conversationId).put("roomId", ""));
        for (JSONObject s : subscriptions.values()) queueDelivery(s, c.getString("name"), text, conversationId);
        return message;
    }

    /** The deliveries waiting for a messaging token, taken off the queue: the FCM data payloads. */
    public synchronized List<Map<String, String>> takeDeliveries(String token) throws JSONException {
        List<Map<String, String>> out = new ArrayList<>();
        for (Iterator<JSONObject> it = deliveries.values().iterator(); it.hasNext(); ) {
            JSONObject d = it.next();
            if (!d.optBoolean("sent") && token.equals(d.optString("token"))) {
                d.put("sent", true);
                Map<String, String> data = new LinkedHashMap<>();
                data.put("id", d.optString("id"));
                data.put("userId", d.optString("userId"));
                data.put("subscriptionId", d.optString("subscriptionId"));
                data.put("expiresAt", String.valueOf(d.optLong("expiresAt")));
                out.add(data);
            }
        }
        return out;
    }

    public synchronized JSONObject user(String id) {
        return users.get(id);
    }

    public synchronized JSONObject conversation(String id) {
        return conversations.get(id);
    }

    public synchronized List<JSONObject> messagesOf(String conversationId) {
        return new ArrayList<>(messages.get(conversationId));
    }

    public synchronized List<JSONObject> roomMessagesOf(String roomId) {
        return new ArrayList<>(roomMessages.get(roomId));
    }

    public synchronized JSONObject room(String id) {
        return rooms.get(id);
    }

    public synchronized JSONObject handoff(String id) {
        return handoffs.get(id);
    }

    public synchronized List<JSONObject> subscriptions() {
        return new ArrayList<>(subscriptions.values());
    }

    public synchronized long readMark(String roomId, String userId) {
        return readMarks.getOrDefault(roomId + "/" + userId, 0L);
    }

    /** The current six-digit code of a two-step secret (RFC 6238, 30 s steps). */
    public static String totp(String base32Secret, long millis) {
        try {
            byte[] key = base32(base32Secret);
            long counter = millis / 30_000L;
            byte[] msg = new byte[8];
            for (int i = 7; i >= 0; i--) { msg[i] = (byte) counter; counter >>= 8; }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] h = mac.doFinal(msg);
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format(Locale.ROOT, "%06d", bin % 1_000_000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] base32(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char ch : s.toUpperCase(Locale.ROOT).toCharArray()) {
            int v = alphabet.indexOf(ch);
            if (v < 0) continue;
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) { out.write((buffer >> (bits - 8)) & 0xff); bits -= 8; }
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- HTTP

    /** A failed request: the status and the error body the app reads. */
    static final class Fail extends Exception {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One request: its session user, parsed path, query and body. */
    final class Call {
        final HttpExchange exchange;
        final String method;
        final String[] path;
        final Map<String, String> query = new HashMap<>();
        final byte[] raw;
        JSONObject session;
        JSONObject user;
        final List<String> cookies = new ArrayList<>();

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath().substring(1).split("/");
            for (int i = 0; i < path.length; i++) path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
            String q = exchange.getRequestURI().getRawQuery();
            if (q != null) for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            raw = exchange.getRequestBody().readAllBytes();
        }

        JSONObject json() throws Fail {
            try {
                return raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new Fail(400, "BAD_REQUEST", "Некорректный запрос");
            }
        }

        boolean at(String m, String... parts) {
            if (!m.equals(method) || parts.length != path.length) return false;
            for (int i = 0; i < parts.length; i++) if (!parts[i].equals("*") && !parts[i].equals(path[i])) return false;
            return true;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        List<String> cookies = new ArrayList<>();
        try {
            Call call = new Call(exchange);
            cookies = call.cookies;
            Object result;
            synchronized (this) {
                result = route(call);
            }
            if (result instanceof byte[]) {
                body = (byte[]) result;
                type = files.get(call.path[2]).optString("mime", "application/octet-stream");
            } else {
                body = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            body = error(f.code, f.getMessage());
        } catch (Exception e) {
            status = 500;
            body = error("SERVER_ERROR", "Ошибка сервера: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        for (String c : cookies) exchange.getResponseHeaders().add("Set-Cookie", c);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] error(String code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object route(Call c) throws Exception {
        if (c.path.length < 2 || !"api".equals(c.path[0])) throw new Fail(404, "NOT_FOUND", "Не найдено");
        if (!"GET".equals(c.method) && !ORIGIN.equals(c.exchange.getRequestHeaders().getFirst("Origin"))) {
            throw new Fail(403, "BAD_ORIGIN", "Запрос с чужого сайта");
        }
        if (c.at("POST", "api", "auth", "login")) return login(c);
        authenticate(c);
        if (c.at("POST", "api", "auth", "logout")) {
            c.session.put("revoked", true);
            c.cookies.add("orange_staff=; Path=/; Max-Age=0; Secure; HttpOnly");
            return ok();
        }
        if (c.at("POST", "api", "auth", "password")) return changePassword(c);
        if (c.user.optBoolean("mustChange")) throw new Fail(403, "PASSWORD_CHANGE_REQUIRED", "Смените пароль");
        if (c.at("GET", "api", "auth", "sessions")) return sessionsOf(c);
        if (c.at("POST", "api", "auth", "sessions")) {
            if (!"revoke_others".equals(c.json().optString("action"))) throw new Fail(400, "BAD_REQUEST", "Неизвестное действие");
            for (JSONObject s : sessions.values()) if (s.getString("userId").equals(c.user.getString("id")) && s != c.session) s.put("revoked", true);
            return ok();
        }
        if (c.at("GET", "api", "bootstrap")) {
            return new JSONObject().put("user", publicUser(c.user).put("email", c.user.getString("email")).put("role", c.user.getString("role"))).put("groups", groups);
        }
        if (c.at("POST", "api", "account", "profile")) {
            String name = c.json().optString("name").trim();
            if (name.isEmpty() || name.length() > 80) throw new Fail(400, "INVALID_NAME", "Имя — от 1 до 80 символов");
            c.user.put("name", name);
            return new JSONObject().put("name", name);
        }
        if (c.at("POST", "api", "presence")) {
            c.user.put("lastSeenAt", System.currentTimeMillis());
            return ok();
        }
        if (c.at("GET", "api", "conversations")) return inbox(c);
        if (c.path.length >= 3 && "conversations".equals(c.path[1])) return conversationCall(c);
        if (c.at("POST", "api", "files")) return upload(c);
        if (c.at("GET", "api", "files", "*")) {
            byte[] bytes = fileBytes.get(c.path[2]);
            if (bytes == null) throw new Fail(404, "NOT_FOUND", "Файл не найден");
            return bytes;
        }
        if (c.path.length >= 2 && "internal-chat".equals(c.path[1])) return internalChat(c);
        if (c.path.length >= 3 && "inbox".equals(c.path[1]) && "handoffs".equals(c.path[2]) && c.at("POST", "api", "inbox", "handoffs", "*", "*")) {
            return decide(c, handoffs.get(c.path[3]), c.path[4], true);
        }
        if (c.at("GET", "api", "notifications")) {
            JSONArray items = new JSONArray();
            List<JSONObject> list = new ArrayList<>(events.values());
            list.sort(Comparator.comparingLong((JSONObject e) -> e.optLong("createdAt")).reversed());
            for (JSONObject e : list) items.put(e);
            return new JSONObject().put("items", items);
        }
        if (c.at("POST", "api", "notifications", "open")) {
            JSONObject e = events.get(c.json().optString("id"));
            if (e == null) throw new Fail(404, "NOT_FOUND", "Событие не найдено");
            e.put("read", true);
            return new JSONObject().put("conversationId", e.optString("conversationId")).put("roomId", e.optString("roomId"));
        }
        if (c.at("GET", "api", "notifications", "native-push")) {
            JSONArray devices = new JSONArray();
            for (JSONObject s : subscriptions.values()) if (s.getString("userId").equals(c.user.getString("id"))) {
                devices.put(new JSONObject().put("id", s.getString("id")).put("installationId", s.getString("installationId")));
            }
            return new JSONObject().put("userId", c.user.getString("id")).put("configured", true).put("available", true).put("devices", devices);
        }
        if (c.at("POST", "api", "notifications", "native-push")) return push(c);
        if (c.at("GET", "api", "notifications", "native-delivery")) {
            JSONObject d = deliveries.get(c.query.getOrDefault("id", ""));
            if (d == null || !d.getString("userId").equals(c.user.getString("id")) || !subscriptions.containsKey(d.getString("subscriptionId"))) {
                return new JSONObject().put("valid", false);
            }
            return new JSONObject().put("valid", true).put("userId", d.getString("userId")).put("subscriptionId", d.getString("subscriptionId"))
                    .put("expiresAt", d.getLong("expiresAt")).put("title", d.getString("title")).put("body", d.getString("body"))
                    .put("conversationId", d.getString("conversationId"));
        }
        throw new Fail(404, "NOT_FOUND", "Не найдено");
    }

    // ---------------------------------------------------------------- auth

    private Object login(Call c) throws Exception {
        JSONObject body = c.json();
        JSONObject user = null;
        for (JSONObject u : users.values()) if (u.getString("email").equalsIgnoreCase(body.optString("email").trim())) user = u;
        if (user == null || !user.getString("password").equals(body.optString("password"))) {
            throw new Fail(401, "INVALID_CREDENTIALS", "Неверная почта или пароль");
        }
        boolean recovered = false;
        if (user.has("totpSecret")) {
            String code = body.optString("code").trim();
            if (code.isEmpty()) return new JSONObject().put("mfaRequired", true);
            boolean valid = false;
            long now = System.currentTimeMillis();
            for (long skew = -1; skew <= 1; skew++) valid |= code.equals(totp(user.getString("totpSecret"), now + skew * 30_000L));
            JSONArray backups = user.getJSONArray("backupCodes");
            for (int i = 0; !valid && i < backups.length(); i++) {
                if (code.equals(backups.getString(i))) {
                    backups.remove(i);
                    valid = recovered = true;
                }
            }
            if (!valid) throw new Fail(401, "INVALID_CODE", "Неверный код двухэтапной проверки");
        }
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        String agent = c.exchange.getRequestHeaders().getFirst("User-Agent");
        sessions.put(token.toString(), new JSONObject().put("id", "s" + (++ids)).put("userId", user.getString("id"))
                .put("deviceName", agent == null ? "Телефон" : agent).put("expiresAt", System.currentTimeMillis() + SESSION_MILLIS));
        c.cookies.add("orange_staff=" + token + "; Path=/; Max-Age=" + SESSION_MILLIS / 1000 + "; Secure; HttpOnly");
        return new JSONObject().put("ok", true).put("mustChange", user.optBoolean("mustChange")).put("mfaRecovered", recovered);
    }

    private void authenticate(Call c) throws Exception {
        String token = null;
        String header = c.exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith("orange_staff=")) token = p.substring("orange_staff=".length());
        }
        JSONObject session = token == null ? null : sessions.get(token);
        if (session == null || session.getLong("expiresAt") <= System.currentTimeMillis()) {
            throw new Fail(401, "AUTH_REQUIRED", "Войдите снова");
        }
        if (session.optBoolean("revoked")) throw new Fail(401, "AUTH_CHANGED", "Вход завершён");
        String expected = c.exchange.getRequestHeaders().getFirst("X-Otvet-Expected-Member");
        if (expected != null && !expected.equals(session.getString("userId"))) throw new Fail(401, "AUTH_CHANGED", "Вход сменился");
        c.session = session;
        c.user = users.get(session.getString("userId"));
    }

    private Object changePassword(Call c) throws Exception {
        JSONObject body = c.json();
        if (!c.user.getString("password").equals(body.optString("currentPassword"))) {
            throw new Fail(400, "WRONG_PASSWORD", "Текущий пароль или код указан неверно");
        }
        String password = body.optString("password");
        if (password.length() < 5) throw new Fail(400, "WEAK_PASSWORD", "Пароль — не короче 5 символов");
        c.user.put("password", password).put("mustChange", false);
        return ok();
    }

    private Object sessionsOf(Call c) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject s : sessions.values()) {
            if (!s.getString("userId").equals(c.user.getString("id")) || s.optBoolean("revoked") || s.getLong("expiresAt") <= System.currentTimeMillis()) continue;
            list.put(new JSONObject().put("id", s.getString("id")).put("deviceName", s.getString("deviceName"))
                    .put("current", s == c.session ? 1 : 0).put("expiresAt", s.getLong("expiresAt")));
        }
        return new JSONObject().put("sessions", list);
    }

    // ---------------------------------------------------------------- inbox and conversations

    private boolean inQueue(JSONObject c, String queue) {
        String status = c.optString("status");
        switch (queue) {
            case "waiting": return "waiting_customer".equals(status);
            case "warehouse": return hasTag(c, WAREHOUSE_TAG);
            case "closed": return "closed".equals(status);
            case "spam": return "spam".equals(status);
            default: return !"closed".equals(status) && !"spam".equals(status) && !"waiting_customer".equals(status);
        }
    }

    private static boolean hasTag(JSONObject c, String tag) {
        JSONArray tags = c.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) if (tag.equalsIgnoreCase(tags.optString(i).trim())) return true;
        return false;
    }

    private Object inbox(Call c) throws JSONException {
        String queue = c.query.getOrDefault("queue", "active");
        String channel = c.query.getOrDefault("channel", "all");
        String search = c.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        String group = c.query.getOrDefault("group", "all");
        boolean unreadOnly = "unread".equals(c.query.get("read"));
        int limit = Math.max(1, Math.min(500, parseInt(c.query.get("limit"), PAGE)));
        List<JSONObject> list = new ArrayList<>();
        JSONObject unreadChannels = new JSONObject();
        for (JSONObject conv : conversations.values()) {
            if (!inQueue(conv, queue)) continue;
            if ("general".equals(group) ? !conv.optString("groupId").isEmpty() : !"all".equals(group) && !group.equals(conv.optString("groupId"))) continue;
            if (!search.isEmpty() && !(conv.optString("name") + " " + conv.optString("phone") + " " + conv.optString("lastMessage")).toLowerCase(Locale.ROOT).contains(search)) continue;
            boolean needsReply = conv.optLong("lastInboundSeq") > conv.optLong("handledThroughSeq");
            if (unreadOnly && !needsReply) continue;
            if (needsReply) unreadChannels.put(conv.getString("channel"), unreadChannels.optInt(conv.getString("channel")) + 1);
            if ("all".equals(channel) || channel.equals(conv.optString("channel"))) list.add(conv);
        }
        list.sort(Comparator.comparingLong((JSONObject x) -> x.optLong("updatedAt")).reversed());
        JSONArray items = new JSONArray();
        for (int i = 0; i < list.size() && i < limit; i++) {
            JSONObject conv = list.get(i);
            items.put(new JSONObject().put("id", conv.getString("id")).put("name", conv.getString("name"))
                    .put("avatarFileId", conv.optString("avatarFileId")).put("updatedAt", conv.optLong("updatedAt"))
                    .put("lastMessage", conv.optString("lastMessage")).put("lastDirection", conv.optString("lastDirection"))
                    .put("channel", conv.getString("channel")).put("status", conv.getString("status"))
                    .put("lastInboundSeq", conv.optLong("lastInboundSeq")).put("handledThroughSeq", conv.optLong("handledThroughSeq")));
        }
        return new JSONObject().put("items", items).put("total", list.size())
                .put("nextCursor", list.size() > limit ? String.valueOf(limit) : JSONObject.NULL).put("unreadChannels", unreadChannels);
    }

    private Object conversationCall(Call c) throws Exception {
        JSONObject conv = conversations.get(c.path[2]);
        if (conv == null) throw new Fail(404, "NOT_FOUND", "Диалог не найден");
        String id = conv.getString("id");
        if (c.at("GET", "api", "conversations", "*")) return conv;
        if (c.at("GET", "api", "conversations", "*", "messages")) return page(c, id, conv);
        if (c.at("POST", "api", "conversations", "*", "messages")) {
            JSONObject body = c.json();
            return once(c.user, body.optString("requestId"), () -> send(c, conv, body));
        }
        if (c.at("POST", "api", "conversations", "*", "actions")) {
            return action(c, conv, c.json());
        }
        if (c.at("POST", "api", "conversations", "*", "edit-message") || c.at("POST", "api", "conversations", "*", "recall")) {
            JSONObject body = c.json();
            boolean recall = "recall".equals(c.path[3]);
            return once(c.user, body.optString("idempotencyKey"), () -> change(c, conv, find(id, body.optString("messageId")), recall, body.optString("body")));
        }
        if (c.at("GET", "api", "conversations", "*", "customer-history")) {
            List<JSONObject> others = new ArrayList<>();
            for (JSONObject o : conversations.values()) {
                if (o != conv && o.optString("customerId").equals(conv.optString("customerId"))) others.add(o);
            }
            others.sort(Comparator.comparingLong((JSONObject x) -> x.optLong("createdAt")).reversed());
            int from = parseInt(c.query.get("cursor"), 0);
            JSONArray items = new JSONArray();
            for (int i = from; i < others.size() && i < from + 10; i++) {
                JSONObject o = others.get(i);
                items.put(new JSONObject().put("id", o.getString("id")).put("createdAt", o.optLong("createdAt")).put("status", o.getString("status")));
            }
            return new JSONObject().put("items", items).put("nextCursor", from + 10 < others.size() ? String.valueOf(from + 10) : "");
        }
        throw new Fail(404, "NOT_FOUND", "Не найдено");
    }

    /** The newest page, an older page before a seq, or what was added or changed after a change number. */
    private Object page(Call c, String id, JSONObject conv) throws JSONException {
        List<JSONObject> all = messages.get(id);
        JSONArray page = new JSONArray();
        JSONArray changes = new JSONArray();
        boolean hasMore = false;
        if (c.query.containsKey("afterChange")) {
            long after = parseLong(c.query.get("afterChange"));
            for (JSONObject m : all) {
                if (m.getLong("createdChange") > after) page.put(m);
                else if (m.getLong("change") > after) changes.put(m);
            }
        } else {
            long before = c.query.containsKey("before") ? parseLong(c.query.get("before")) : Long.MAX_VALUE;
            List<JSONObject> older = new ArrayList<>();
            for (JSONObject m : all) if (m.getLong("seq") < before) older.add(m);
            int from = Math.max(0, older.size() - PAGE);
            hasMore = from > 0;
            for (int i = from; i < older.size(); i++) page.put(older.get(i));
        }
        return new JSONObject().put("messages", page).put("changes", changes).put("hasMore", hasMore).put("changeCursor", conv.getLong("change"));
    }

    private JSONObject send(Call c, JSONObject conv, JSONObject body) throws Exception {
        String status = conv.optString("status");
        if ("closed".equals(status) || "spam".equals(status)) throw new Fail(409, "CONVERSATION_CLOSED", "Диалог закрыт");
        String text = body.optString("body").trim();
        JSONArray ids = body.optJSONArray("attachmentIds");
        JSONArray attachments = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject f = files.get(ids.optString(i));
            if (f == null) throw new Fail(400, "INVALID_FILE", "Файл не найден");
            attachments.put(f);
        }
        if (text.isEmpty() && attachments.length() == 0) throw new Fail(400, "EMPTY_MESSAGE", "Пустое сообщение");
        if (text.length() > 5000) throw new Fail(400, "TOO_LONG", "Сообщение — не более 5000 символов");
        boolean note = body.optBoolean("note");
        JSONObject reply = body.optString("replyToId").isEmpty() ? null : find(conv.getString("id"), body.optString("replyToId"));
        JSONObject m = addMessage(conv, note ? "note" : "outbound", c.user.getString("id"), c.user.getString("name"), text, attachments, reply);
        if (!note) conv.put("handledThroughSeq", conv.optLong("lastInboundSeq"));
        return m;
    }

    private Object action(Call c, JSONObject conv, JSONObject body) throws Exception {
        if (!agent(c.user)) throw new Fail(403, "FORBIDDEN", "Недостаточно прав");
        if (body.has("version") && body.optLong("version") != conv.optLong("version")) {
            throw new Fail(409, "CONFLICT", "Диалог изменился, обновите переписку");
        }
        String action = body.optString("action");
        switch (action) {
            case "reopen": conv.put("status", "open"); break;
            case "wait": conv.put("status", "waiting_customer"); break;
            case "resume": conv.put("status", "in_progress"); break;
            case "status": {
                String status = body.optString("status");
                if (!status.matches("open|in_progress|waiting_customer")) throw new Fail(400, "BAD_STATUS", "Неизвестный статус");
                conv.put("status", status);
                break;
            }
            case "close": {
                String reason = body.optString("reason").trim();
                if (reason.length() < 2 || reason.length() > 200) throw new Fail(400, "BAD_REASON", "Причина — от 2 до 200 символов");
                conv.put("status", "closed").put("closeReason", reason);
                break;
            }
            case "spam": conv.put("status", "spam"); break;
            case "priority": {
                String priority = body.optString("priority");
                if (!priority.matches("normal|high|urgent")) throw new Fail(400, "BAD_PRIORITY", "Неизвестный приоритет");
                conv.put("priority", priority);
                break;
            }
            case "tags": {
                JSONArray tags = body.optJSONArray("tags");
                if (tags == null || tags.length() > 10) throw new Fail(400, "BAD_TAGS", "Не более 10 меток");
                JSONArray clean = new JSONArray();
                for (int i = 0; i < tags.length(); i++) {
                    String tag = tags.optString(i).trim();
                    if (tag.isEmpty() || tag.length() > 30) throw new Fail(400, "BAD_TAGS", "Метка — от 1 до 30 символов");
                    clean.put(tag);
                }
                conv.put("tags", clean);
                break;
            }
            case "retry-media": retryMedia(conv, find(conv.getString("id"), body.optString("messageId"))); break;
            default: throw new Fail(400, "BAD_ACTION", "Неизвестное действие");
        }
        conv.put("version", conv.getLong("version") + 1).put("updatedAt", tick());
        return conv;
    }

    private JSONObject change(Call c, JSONObject conv, JSONObject m, boolean delete, String body) throws Exception {
        if (!m.optString("senderId").equals(c.user.getString("id")) || !"outbound".equals(m.optString("direction")) || m.optLong("deletedAt") > 0) {
            throw new Fail(403, "FORBIDDEN", "Это сообщение нельзя изменить");
        }
        if (delete) {
            m.put("deletedAt", tick()).put("body", "");
        } else {
            if (body.trim().isEmpty()) throw new Fail(400, "EMPTY_MESSAGE", "Пустое сообщение");
            m.put("body", body.trim()).put("editedAt", tick());
        }
        m.put("version", m.optLong("version", 1) + 1);
        touch(conv, m);
        return new JSONObject().put("pending", false);
    }

    private void retryMedia(JSONObject conv, JSONObject m) throws JSONException {
        m.put("mediaStatus", "queued").put("version", m.optLong("version", 1) + 1);
        touch(conv, m);
    }

    private JSONObject find(String conversationId, String messageId) throws Fail {
        for (JSONObject m : messages.get(conversationId)) if (m.optString("id").equals(messageId)) return m;
        throw new Fail(404, "NOT_FOUND", "Сообщение не найдено");
    }

    private JSONObject addMessage(JSONObject conv, String direction, String senderId, String senderName, String body, JSONArray attachments, JSONObject reply) throws JSONException {
        long seq = conv.getLong("seq") + 1;
        long change = conv.getLong("change") + 1;
        JSONObject m = new JSONObject().put("id", conv.getString("id") + "-m" + seq).put("seq", seq).put("createdAt", tick())
                .put("version", 1).put("direction", direction).put("senderId", senderId).put("senderName", senderName)
                .put("body", body).put("attachments", attachments).put("deletedAt", 0).put("editedAt", 0)
                .put("createdChange", change).put("change", change);
        if ("outbound".equals(direction)) m.put("deliveryStatus", "sent");
        if (reply != null) {
            m.put("replyToId", reply.getString("id")).put("replySenderName", reply.optString("senderName")).put("replyBody", reply.optString("body"));
        }
        conv.put("seq", seq).put("change", change).put("updatedAt", m.getLong("createdAt"))
                .put("lastMessage", body.isEmpty() ? "" : body).put("lastDirection", direction);
        if ("inbound".equals(direction)) conv.put("lastInboundSeq", seq);
        messages.get(conv.getString("id")).add(m);
        return m;
    }

    private void touch(JSONObject conv, JSONObject m) throws JSONException {
        long change = conv.getLong("change") + 1;
        conv.put("change", change);
        m.put("change", change);
    }

    private long lastOutboundSeq(String conversationId) {
        long seq = 0;
        for (JSONObject m : messages.get(conversationId)) if ("outbound".equals(m.optString("direction"))) seq = m.optLong("seq");
        return seq;
    }

    // ---------------------------------------------------------------- files

    private Object upload(Call c) throws Exception {
        String type = c.exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) throw new Fail(400, "BAD_REQUEST", "Ожидается multipart/form-data");
        byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> heads = new HashMap<>();
        int pos = indexOf(c.raw, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length + 2;
            int next = indexOf(c.raw, boundary, start);
            if (next < 0) break;
            int headEnd = indexOf(c.raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(c.raw, start, headEnd - start, StandardCharsets.UTF_8);
            String name = attribute(head, "name");
            byte[] value = java.util.Arrays.copyOfRange(c.raw, headEnd + 4, next - 2);
            parts.put(name, value);
            heads.put(name, head);
            pos = next;
        }
        byte[] file = parts.get("file");
        if (file == null || file.length == 0) throw new Fail(400, "EMPTY_FILE", "Файл пуст");
        if (file.length > 20 * 1024 * 1024) throw new Fail(413, "TOO_LARGE", "Файл должен быть не больше 20 МБ");
        String conversationId = new String(parts.getOrDefault("conversationId", new byte[0]), StandardCharsets.UTF_8);
        if (!conversations.containsKey(conversationId)) throw new Fail(400, "INVALID_FILE", "Диалог не найден");
        String requestId = new String(parts.getOrDefault("requestId", new byte[0]), StandardCharsets.UTF_8);
        String head = heads.get("file");
        return once(c.user, "file:" + requestId, () -> {
            String id = "f" + (++ids);
            String mime = "application/octet-stream";
            for (String line : head.split("\r\n")) if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) mime = line.substring(13).trim();
            JSONObject f = new JSONObject().put("id", id).put("name", attribute(head, "filename")).put("mime", mime);
            files.put(id, f);
            fileBytes.put(id, file);
            return f;
        });
    }

    private static String attribute(String head, String name) {
        int at = head.indexOf("; " + name + "=\"");
        if (at < 0) return "";
        int from = at + name.length() + 4;
        return head.substring(from, head.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- team rooms and handoffs

    private Object internalChat(Call c) throws Exception {
        String uid = c.user.getString("id");
        if (c.at("GET", "api", "internal-chat")) {
            JSONArray list = new JSONArray();
            JSONArray targets = new JSONArray();
            for (JSONObject r : rooms.values()) {
                if (!r.optString("groupId").isEmpty()) {
                    targets.put(new JSONObject().put("id", r.getString("id")).put("name", r.getString("name")).put("groupId", r.getString("groupId")));
                }
                if (!member(r, uid)) continue;
                List<JSONObject> msgs = roomMessages.get(r.getString("id"));
                int unread = 0;
                for (JSONObject m : msgs) if (m.getLong("seq") > readMark(r.getString("id"), uid) && !uid.equals(m.getString("senderId"))) unread++;
                list.put(new JSONObject().put("id", r.getString("id")).put("name", r.getString("name"))
                        .put("memberCount", r.getJSONArray("memberIds").length()).put("unread", unread)
                        .put("pending", pendingFor(r.getString("id")).length())
                        .put("lastMessage", msgs.isEmpty() ? "" : msgs.get(msgs.size() - 1).getString("body")));
            }
            JSONArray members = new JSONArray();
            for (JSONObject u : users.values()) members.put(publicUser(u));
            return new JSONObject().put("rooms", list).put("members", members).put("targets", targets);
        }
        if (c.at("POST", "api", "internal-chat", "rooms")) {
            JSONObject body = c.json();
            return once(c.user, body.optString("requestId"), () -> {
                JSONObject r = new JSONObject().put("id", "room-" + (++ids)).put("groupId", "").put("version", 0).put("seq", 0).put("createdBy", uid);
                saveRoom(r, body, uid);
                rooms.put(r.getString("id"), r);
                roomMessages.put(r.getString("id"), new ArrayList<>());
                return new JSONObject().put("id", r.getString("id"));
            });
        }
        if (c.path.length >= 4 && "rooms".equals(c.path[2])) {
            JSONObject r = rooms.get(c.path[3]);
            if (r == null || !member(r, uid)) throw new Fail(404, "NOT_FOUND", "Группа не найдена");
            String rid = r.getString("id");
            if (c.at("PATCH", "api", "internal-chat", "rooms", "*")) {
                JSONObject body = c.json();
                if (!canManage(r, c.user)) throw new Fail(403, "FORBIDDEN", "Недостаточно прав");
                if (body.optLong("version") != r.getLong("version")) throw new Fail(409, "CONFLICT", "Группа уже изменена");
                saveRoom(r, body, uid);
                return new JSONObject().put("id", rid);
            }
            if (c.at("GET", "api", "internal-chat", "rooms", "*", "messages")) {
                long before = c.query.containsKey("before") ? parseLong(c.query.get("before")) : Long.MAX_VALUE;
                List<JSONObject> older = new ArrayList<>();
                for (JSONObject m : roomMessages.get(rid)) if (m.getLong("seq") < before) older.add(m);
                int from = Math.max(0, older.size() - PAGE);
                JSONArray page = new JSONArray();
                for (int i = from; i < older.size(); i++) page.put(older.get(i));
                JSONObject room = new JSONObject(r.toString()).put("canManage", canManage(r, c.user));
                return new JSONObject().put("room", room).put("messages", page).put("hasMore", from > 0).put("pendingHandoffs", pendingFor(rid));
            }
            if (c.at("POST", "api", "internal-chat", "rooms", "*", "messages")) {
                JSONObject body = c.json();
                String text = body.optString("body").trim();
                if (text.isEmpty() || text.length() > 4000) throw new Fail(400, "EMPTY_MESSAGE", "Сообщение — от 1 до 4000 символов");
                return once(c.user, body.optString("requestId"), () -> addRoomMessage(r, uid, text));
            }
            if (c.at("POST", "api", "internal-chat", "rooms", "*", "read")) {
                long through = Math.min(c.json().optLong("throughSeq"), r.getLong("seq"));
                readMarks.put(rid + "/" + uid, Math.max(readMark(rid, uid), through));
                return ok();
            }
        }
        if (c.at("GET", "api", "internal-chat", "handoffs")) {
            String conversationId = c.query.getOrDefault("conversationId", "");
            JSONObject last = null;
            for (JSONObject h : handoffs.values()) if (h.getString("conversationId").equals(conversationId)) last = h;
            if (last == null) return new JSONObject().put("lastHandoff", JSONObject.NULL).put("handoff", JSONObject.NULL);
            JSONObject summary = new JSONObject().put("id", last.getString("id")).put("status", last.getString("status"))
                    .put("roomName", rooms.get(last.getString("roomId")).getString("name")).put("acceptedByName", last.optString("acceptedByName"));
            Object pending = !"pending".equals(last.getString("status")) ? JSONObject.NULL : new JSONObject().put("id", last.getString("id"))
                    .put("roomId", last.getString("roomId")).put("note", last.optString("note")).put("version", last.getLong("version"))
                    .put("canCancel", uid.equals(last.optString("requestedBy")));
            return new JSONObject().put("lastHandoff", summary).put("handoff", pending);
        }
        if (c.at("POST", "api", "internal-chat", "handoffs")) {
            JSONObject body = c.json();
            JSONObject conv = conversations.get(body.optString("conversationId"));
            JSONObject room = rooms.get(body.optString("roomId"));
            if (conv == null || room == null) throw new Fail(404, "NOT_FOUND", "Диалог или отдел не найден");
            if (body.optLong("version") != conv.getLong("version")) throw new Fail(409, "CONFLICT", "Диалог изменился, обновите переписку");
            if (body.optString("note").length() > 2000) throw new Fail(400, "TOO_LONG", "Комментарий — не более 2000 символов");
            for (JSONObject h : handoffs.values()) {
                if (h.getString("conversationId").equals(conv.getString("id")) && "pending".equals(h.getString("status"))) {
                    throw new Fail(409, "HANDOFF_PENDING", "Диалог уже ждёт ответа другого отдела");
                }
            }
            return once(c.user, body.optString("requestId"), () -> {
                String id = "ho-" + (++ids);
                JSONObject h = new JSONObject().put("id", id).put("conversationId", conv.getString("id")).put("roomId", room.getString("id"))
                        .put("fromRoomId", "").put("fromName", c.user.getString("name")).put("requestedBy", uid)
                        .put("note", body.optString("note")).put("status", "pending").put("requestedAt", tick()).put("version", 1).put("acceptedByName", "");
                handoffs.put(id, h);
                return new JSONObject().put("lastHandoff", new JSONObject().put("id", id).put("status", "pending").put("roomName", room.getString("name")).put("acceptedByName", ""));
            });
        }
        if (c.at("POST", "api", "internal-chat", "handoffs", "*", "*")) return decide(c, handoffs.get(c.path[3]), c.path[4], false);
        throw new Fail(404, "NOT_FOUND", "Не найдено");
    }

    /** Accept, reject or cancel a pending handoff; accepting moves the conversation to the room's department. */
    private Object decide(Call c, JSONObject h, String action, boolean checkVersion) throws Exception {
        if (h == null) throw new Fail(404, "NOT_FOUND", "Передача не найдена");
        if (!"pending".equals(h.getString("status"))) throw new Fail(409, "HANDOFF_DONE", "Передача уже обработана");
        if (checkVersion && c.json().optLong("version") != h.getLong("version")) throw new Fail(409, "CONFLICT", "Передача изменилась");
        JSONObject room = rooms.get(h.getString("roomId"));
        String uid = c.user.getString("id");
        switch (action) {
            case "accept":
            case "reject":
                if (!member(room, uid)) throw new Fail(403, "FORBIDDEN", "Ответить может только отдел-получатель");
                h.put("status", "accept".equals(action) ? "accepted" : "rejected");
                if ("accept".equals(action)) {
                    h.put("acceptedByName", c.user.getString("name"));
                    JSONObject conv = conversations.get(h.getString("conversationId"));
                    conv.put("groupId", room.optString("groupId")).put("version", conv.getLong("version") + 1);
                }
                break;
            case "cancel":
                if (!uid.equals(h.optString("requestedBy"))) throw new Fail(403, "FORBIDDEN", "Отменить может только автор");
                h.put("status", "cancelled");
                break;
            default:
                throw new Fail(400, "BAD_ACTION", "Неизвестное действие");
        }
        h.put("version", h.getLong("version") + 1);
        return new JSONObject().put("conversationId", h.getString("conversationId"))
                .put("lastHandoff", new JSONObject().put("id", h.getString("id")).put("status", h.getString("status"))
                        .put("roomName", room.getString("name")).put("acceptedByName", h.optString("acceptedByName")));
    }

    private JSONArray pendingFor(String roomId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject h : handoffs.values()) {
            if (!roomId.equals(h.getString("roomId")) || !"pending".equals(h.getString("status"))) continue;
            JSONObject from = rooms.get(h.optString("fromRoomId"));
            list.put(new JSONObject().put("id", h.getString("id")).put("conversationId", h.getString("conversationId"))
                    .put("customerName", conversations.get(h.getString("conversationId")).getString("name"))
                    .put("fromRoomName", from == null ? "" : from.getString("name")).put("fromName", h.optString("fromName"))
                    .put("requestedAt", h.getLong("requestedAt")).put("note", h.optString("note")));
        }
        return list;
    }

    private void saveRoom(JSONObject r, JSONObject body, String uid) throws Exception {
        String name = body.optString("name").trim();
        if (name.isEmpty() || name.length() > 80) throw new Fail(400, "INVALID_NAME", "Название — от 1 до 80 символов");
        String scope = body.optString("notificationScope", "all");
        if (!scope.matches("all|department|unassigned|unassigned_and_department|off")) throw new Fail(400, "BAD_SCOPE", "Неизвестный режим уведомлений");
        JSONArray ids = body.optJSONArray("memberIds");
        JSONArray memberIds = new JSONArray().put(uid);
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.optString(i);
            if (!users.containsKey(id)) throw new Fail(400, "BAD_MEMBER", "Неизвестный участник");
            if (!id.equals(uid)) memberIds.put(id);
        }
        r.put("name", name).put("memberIds", memberIds).put("notificationScope", scope)
                .put("notifyHandoffs", body.optBoolean("notifyHandoffs")).put("version", r.getLong("version") + 1);
    }

    private JSONObject addRoomMessage(JSONObject r, String senderId, String body) throws JSONException {
        long seq = r.getLong("seq") + 1;
        r.put("seq", seq);
        JSONObject m = new JSONObject().put("seq", seq).put("senderId", senderId).put("senderName", users.get(senderId).getString("name"))
                .put("body", body).put("createdAt", tick());
        roomMessages.get(r.getString("id")).add(m);
        return m;
    }

    private static boolean member(JSONObject room, String uid) {
        JSONArray ids = room.optJSONArray("memberIds");
        for (int i = 0; ids != null && i < ids.length(); i++) if (uid.equals(ids.optString(i))) return true;
        return false;
    }

    private boolean canManage(JSONObject room, JSONObject user) throws JSONException {
        return user.getString("id").equals(room.optString("createdBy")) || user.optString("role").matches("owner|admin|supervisor");
    }

    // ---------------------------------------------------------------- push

    private Object push(Call c) throws Exception {
        JSONObject body = c.json();
        String uid = c.user.getString("id");
        switch (body.optString("action")) {
            case "subscribe": {
                String installation = body.optString("installationId");
                String token = body.optString("token");
                if (installation.isEmpty() || token.isEmpty()) throw new Fail(400, "BAD_REQUEST", "Нет токена устройства");
                JSONObject s = null;
                for (JSONObject x : subscriptions.values()) if (x.getString("installationId").equals(installation)) s = x;
                if (s == null) {
                    s = new JSONObject().put("id", "p" + (++ids));
                    subscriptions.put(s.getString("id"), s);
                }
                s.put("installationId", installation).put("token", token).put("userId", uid);
                return new JSONObject().put("id", s.getString("id")).put("userId", uid);
            }
            case "disable": {
                JSONObject s = subscriptions.get(body.optString("id"));
                if (s != null && s.getString("userId").equals(uid)) subscriptions.remove(s.getString("id"));
                return ok();
            }
            case "test": {
                JSONObject s = subscriptions.get(body.optString("id"));
                if (s == null || !s.getString("userId").equals(uid)) throw new Fail(404, "NOT_FOUND", "Устройство не подписано");
                queueDelivery(s, "Проверка уведомлений", "Push на этом телефоне работает", "");
                return ok();
            }
            default:
                throw new Fail(400, "BAD_ACTION", "Неизвестное действие");
        }
    }

    private void queueDelivery(JSONObject subscription, String title, String body, String conversationId) throws JSONException {
        String id = "d" + (++ids);
        deliveries.put(id, new JSONObject().put("id", id).put("userId", subscription.getString("userId"))
                .put("subscriptionId", subscription.getString("id")).put("token", subscription.getString("token"))
                .put("expiresAt", System.currentTimeMillis() + 600_000L).put("title", title).put("body", body)
                .put("conversationId", conversationId));
    }

    // ---------------------------------------------------------------- helpers

    interface Work {
        JSONObject run() throws Exception;
    }

    /** A repeated request id of the same member gets the first answer, so retries are safe. */
    private JSONObject once(JSONObject user, String requestId, Work work) throws Exception {
        if (requestId == null || requestId.isEmpty()) return work.run();
        String key = user.getString("id") + "/" + requestId;
        JSONObject first = done.get(key);
        if (first == null) {
            first = work.run();
            done.put(key, first);
        }
        return first;
    }

    private static boolean agent(JSONObject user) {
        return user.optString("role").matches("owner|admin|supervisor|manager");
    }

    private static JSONObject publicUser(JSONObject u) {
        try {
            return new JSONObject().put("id", u.getString("id")).put("name", u.getString("name"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok() {
        try {
            return new JSONObject().put("ok", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Seeded things happen a second apart in the last hour; live ones now, never before an earlier one. */
    private long tick() {
        clock = seeding ? clock + 1000L : Math.max(clock + 1L, System.currentTimeMillis());
        return clock;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<JSONObject> each(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }
}
