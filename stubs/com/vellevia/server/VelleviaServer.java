package com.vellevia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's backend server, which can't be had: a small in-memory HTTP server on
 * 127.0.0.1, seeded from stubs/server-data.json. It registers users, checks e-mails and
 * passwords, issues the uid and access token that later calls carry, keeps the profiles and
 * photos, the e-mail verification requests and the Facebook and phone links, gives guest sessions,
 * keeps the conversations between users with their rows (newer and older pages, comments,
 * replies and delivery marks, the answers to the questions on cards), the contacts users upload, and serves the contest page and the sticker catalogue with its GIF and sound
 * files. Requests are form-encoded; answers are JSON, errors {"error": message} with status 400
 * (401 for a missing session).
 *
 * Alone: java -cp target/classes:ANDROID_ALL_JAR com.vellevia.server.VelleviaServer [port]
 */
public class VelleviaServer {

    public static final String DATA_FILE = "stubs/server-data.json";
    /** The sticker GIFs and sounds, served under /files/. */
    public static final String FILES_DIR = "stubs/files";

    /** A handled request: the parameters, and the signed-in user where the call needs one. */
    private interface Route {
        Object handle(Map<String, String> params, JSONObject user) throws Exception;
    }

    /** An answer that is not JSON, such as a photo. */
    private static final class Raw {
        final String type;
        final byte[] body;

        Raw(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final Map<String, JSONObject> usersByUid = new LinkedHashMap<>();
    private final Map<String, String> uidByToken = new HashMap<>();
    private final Map<String, byte[]> photosByUid = new HashMap<>();
    private final Map<String, Route> publicRoutes = new HashMap<>();
    private final Map<String, Route> userRoutes = new HashMap<>();
    private final JSONArray stickerFamilies;
    /** The placeholder file in FILES_DIR of each card design, by design id; one serves both sizes. */
    private final JSONObject thumbnails;
    private final Map<String, JSONObject> threadsById = new LinkedHashMap<>();
    private final Map<String, JSONObject> rowsByMessageId = new HashMap<>();
    /** Rows a client asks for at once, when it has none or wants older ones. */
    private static final int PAGE = 20;

    private VelleviaServer(int port) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            usersByUid.put(user.getString("uid"), user);
            uidByToken.put(user.getString("accessToken"), user.getString("uid"));
        }
        stickerFamilies = data.getJSONArray("stickerFamilies");
        thumbnails = data.getJSONObject("thumbnails");
        JSONArray threads = data.getJSONArray("threads");
        for (int i = 0; i < threads.length(); i++) {
            JSONObject thread = threads.getJSONObject(i);
            threadsById.put(thread.getString("threadId"), thread);
            JSONArray rows = thread.getJSONArray("rows");
            for (int r = 0; r < rows.length(); r++) {
                rowsByMessageId.put(rows.getJSONObject(r).put("threadId", thread.getString("threadId")).getString("messageId"),
                        rows.getJSONObject(r));
            }
        }
        routes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static VelleviaServer start(int port) throws IOException, JSONException {
        return new VelleviaServer(port);
    }

    public static void main(String[] args) throws Exception {
        VelleviaServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Vellevia server replacement on " + server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored record of the user with this e-mail, or null; for tests to inspect. */
    public synchronized JSONObject userByEmail(String email) {
        for (JSONObject user : usersByUid.values()) {
            if (email.equalsIgnoreCase(user.optString("email"))) {
                return user;
            }
        }
        return null;
    }

    private void routes() {
        publicRoutes.put("/user/emailExists", (p, u) -> new JSONObject().put("exists", userByEmail(require(p, "email")) != null));
        publicRoutes.put("/user/register", (p, u) -> register(p));
        publicRoutes.put("/user/login", (p, u) -> login(p));
        publicRoutes.put("/photo", (p, u) -> photo(p));
        publicRoutes.put("/stickers", (p, u) -> new JSONObject().put("families",
                new JSONArray(stickerFamilies.toString().replace("\\/", "/")
                        .replace("\"files/", "\"" + baseUrl() + "files/").replace("{base}", baseUrl()))));
        publicRoutes.put("/thumbnail", (p, u) -> {
            String file = thumbnails.optString(require(p, "designId"), null);
            if (file == null) {
                throw new Failure(404, "No such design.");
            }
            return new Raw("image/gif", Files.readAllBytes(Paths.get(FILES_DIR, file)));
        });
        publicRoutes.put("/guest/login", (p, u) -> {
            String uid = "guest-" + UUID.randomUUID();
            JSONObject guest = new JSONObject().put("uid", uid).put("accessToken", UUID.randomUUID().toString()).put("guest", true);
            usersByUid.put(uid, guest);
            uidByToken.put(guest.getString("accessToken"), uid);
            return guest;
        });
        publicRoutes.put("/contest", (p, u) -> new Raw("text/html; charset=utf-8",
                "<html><head><title>Contest</title></head><body><h1>Vellevia contest</h1></body></html>"
                        .getBytes(StandardCharsets.UTF_8)));
        userRoutes.put("/conversations", (p, u) -> conversations(u));
        userRoutes.put("/conversation/newer", (p, u) -> rows(thread(p, u), u, Long.parseLong(p.getOrDefault("after", "0")), true));
        userRoutes.put("/conversation/older", (p, u) -> rows(thread(p, u), u, Long.parseLong(require(p, "before")), false));
        userRoutes.put("/conversation/comment", (p, u) -> comment(thread(p, u), u, p));
        userRoutes.put("/conversation/delivered", (p, u) -> {
            JSONObject row = rowsByMessageId.get(require(p, "messageId"));
            if (row == null || !row.optString("threadId").equals(thread(p, u).getString("threadId"))) {
                throw new Failure(404, "No such message.");
            }
            return row.put("delivered", true);
        });
        userRoutes.put("/user/callback", (p, u) -> {
            JSONObject row = rowsByMessageId.get(require(p, "messageId"));
            if (row == null) {
                throw new Failure(404, "No such message.");
            }
            row.put("dialogAnswer", require(p, "answer"));
            return new JSONObject();
        });
        userRoutes.put("/contacts", (p, u) -> {
            u.put("contacts", new JSONArray(p.getOrDefault("contacts", "[]")));
            return new JSONObject();
        });
        userRoutes.put("/user/profile", (p, u) -> profile(u));
        userRoutes.put("/user/update", (p, u) -> {
            u.put("fullname", require(p, "fullname")).put("birthDate", p.getOrDefault("birthDate", ""))
                    .put("gender", p.getOrDefault("gender", u.optString("gender")));
            storePhoto(u, p.get("photo"));
            return profile(u);
        });
        userRoutes.put("/user/logout", (p, u) -> {
            uidByToken.remove(p.get("accessToken"));
            u.put("accessToken", UUID.randomUUID().toString());
            uidByToken.put(u.getString("accessToken"), u.getString("uid"));
            return new JSONObject();
        });
        userRoutes.put("/user/requestVerification", (p, u) -> {
            u.put("verificationRequested", true);
            return profile(u);
        });
        userRoutes.put("/user/facebookConnect", (p, u) -> profile(u.put("facebookToken", require(p, "facebookToken"))));
        userRoutes.put("/user/facebookDisconnect", (p, u) -> {
            u.remove("facebookToken");
            return profile(u);
        });
        userRoutes.put("/user/phoneRegister", (p, u) -> profile(u.put("phone", require(p, "phone"))));
        userRoutes.put("/user/phoneDeregister", (p, u) -> {
            u.remove("phone");
            return profile(u);
        });
    }

    /** The thread named by the threadId parameter, which the user must be a member of. */
    private JSONObject thread(Map<String, String> p, JSONObject user) throws Exception {
        JSONObject thread = threadsById.get(require(p, "threadId"));
        if (thread == null || !members(thread).contains(user.getString("uid"))) {
            throw new Failure(404, "No such conversation.");
        }
        return thread;
    }

    private static java.util.List<String> members(JSONObject thread) throws JSONException {
        java.util.List<String> members = new java.util.ArrayList<>();
        JSONArray array = thread.getJSONArray("members");
        for (int i = 0; i < array.length(); i++) {
            members.add(array.getString(i));
        }
        return members;
    }

    /** The other party of the thread as the user's contact. */
    private JSONObject otherUser(JSONObject thread, JSONObject user) throws JSONException {
        if (thread.has("external")) {
            return thread.getJSONObject("external");
        }
        for (String uid : members(thread)) {
            if (!uid.equals(user.getString("uid"))) {
                JSONObject other = usersByUid.get(uid);
                String[] names = other.optString("fullname").split(" ", 2);
                JSONObject contact = new JSONObject().put("uid", uid).put("networkId", other.optString("email"))
                        .put("fullName", other.optString("fullname")).put("firstName", names[0])
                        .put("lastName", names.length > 1 ? names[1] : "").put("velleviaUser", true);
                if (photosByUid.containsKey(uid)) {
                    contact.put("photoUrl", baseUrl() + "photo?uid=" + uid);
                }
                return contact;
            }
        }
        return new JSONObject();
    }

    private JSONObject conversations(JSONObject user) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject thread : threadsById.values()) {
            if (members(thread).contains(user.getString("uid"))) {
                JSONArray rows = thread.getJSONArray("rows");
                JSONObject last = rows.length() == 0 ? new JSONObject() : rows.getJSONObject(rows.length() - 1);
                list.put(new JSONObject().put("threadId", thread.getString("threadId"))
                        .put("otherUser", otherUser(thread, user))
                        .put("lastText", last.optString("text")).put("lastSentOn", last.optLong("sentOn")));
            }
        }
        return new JSONObject().put("conversations", list);
    }

    /**
     * Newer: the rows sent after `bound` (with bound 0, the newest page). Older: the page of rows
     * sent before `bound`. "previous" is the send time of the newest row older than those
     * answered, or 0 when there is none.
     */
    private JSONObject rows(JSONObject thread, JSONObject user, long bound, boolean newer) throws JSONException {
        JSONArray all = thread.getJSONArray("rows");
        int from = 0;
        int to = all.length();
        if (newer && bound > 0) {
            while (from < to && all.getJSONObject(from).getLong("sentOn") <= bound) {
                from++;
            }
        } else {
            if (!newer) {
                while (to > 0 && all.getJSONObject(to - 1).getLong("sentOn") >= bound) {
                    to--;
                }
            }
            from = Math.max(0, to - PAGE);
        }
        JSONArray rows = new JSONArray();
        for (int i = from; i < to; i++) {
            rows.put(new JSONObject(all.getJSONObject(i).toString())
                    .put("incoming", !all.getJSONObject(i).getString("senderUid").equals(user.getString("uid"))));
        }
        JSONObject answer = new JSONObject().put("rows", rows).put("otherUser", otherUser(thread, user));
        if (!newer || bound == 0) {
            answer.put("previous", from > 0 ? all.getJSONObject(from - 1).getLong("sentOn") : 0L);
        }
        return answer;
    }

    private JSONObject comment(JSONObject thread, JSONObject user, Map<String, String> p) throws Exception {
        String text = p.getOrDefault("text", "");
        if (text.isEmpty() && !p.containsKey("sticker")) {
            throw new Failure(400, "An empty comment.");
        }
        JSONObject row = new JSONObject().put("messageId", UUID.randomUUID().toString())
                .put("threadId", thread.getString("threadId")).put("senderUid", user.getString("uid"))
                .put("sentOn", Math.max(System.currentTimeMillis(), lastSentOn(thread) + 1)).put("text", text);
        if (p.containsKey("sticker")) {
            row.put("sticker", p.get("sticker"));
        }
        if (p.containsKey("replyTo")) {
            row.put("replyTo", p.get("replyTo"));
        }
        thread.getJSONArray("rows").put(row);
        rowsByMessageId.put(row.getString("messageId"), row);
        return new JSONObject(row.toString()).put("incoming", false);
    }

    private static long lastSentOn(JSONObject thread) throws JSONException {
        JSONArray rows = thread.getJSONArray("rows");
        return rows.length() == 0 ? 0 : rows.getJSONObject(rows.length() - 1).getLong("sentOn");
    }

    /** A row as a member of its thread sends it: for tests to play the other user. */
    public synchronized JSONObject sendAs(String email, String threadId, String text) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("text", text);
        return comment(threadsById.get(threadId), userByEmail(email), p);
    }

    /** The stored record of a message, or null; for tests to inspect. */
    public synchronized JSONObject message(String messageId) {
        return rowsByMessageId.get(messageId);
    }

    private JSONObject register(Map<String, String> p) throws Exception {
        String email = require(p, "email");
        if (userByEmail(email) != null) {
            throw new Failure(400, "The e-mail " + email + " is already registered.");
        }
        require(p, "password");
        String uid = UUID.randomUUID().toString();
        JSONObject user = new JSONObject()
                .put("uid", uid)
                .put("accessToken", UUID.randomUUID().toString())
                .put("email", email)
                .put("password", p.get("password"))
                .put("fullname", (p.getOrDefault("firstName", "") + " " + p.getOrDefault("lastName", "")).trim())
                .put("birthDate", p.getOrDefault("birthDate", ""))
                .put("gender", p.getOrDefault("gender", ""))
                .put("device", p.getOrDefault("device", ""))
                .put("sessionId", p.getOrDefault("sessionId", ""))
                .put("customEmail", true)
                .put("verifiedEmail", false);
        usersByUid.put(uid, user);
        uidByToken.put(user.getString("accessToken"), uid);
        storePhoto(user, p.get("photo"));
        return profile(user);
    }

    private JSONObject login(Map<String, String> p) throws Exception {
        JSONObject user = userByEmail(require(p, "email"));
        if (user == null || !user.optString("password").equals(p.get("password"))) {
            throw new Failure(400, "Wrong e-mail or password.");
        }
        return profile(user);
    }

    private Raw photo(Map<String, String> p) throws Failure {
        byte[] photo = photosByUid.get(require(p, "uid"));
        if (photo == null) {
            throw new Failure(404, "No photo.");
        }
        return new Raw("image/jpeg", photo);
    }

    private void storePhoto(JSONObject user, String base64) throws JSONException {
        if (base64 != null && !base64.isEmpty()) {
            photosByUid.put(user.getString("uid"), Base64.getDecoder().decode(base64));
            user.put("lastUpdate", System.currentTimeMillis());
        }
    }

    /** What the app gets of a user: everything but the password. */
    private JSONObject profile(JSONObject user) throws JSONException {
        JSONObject profile = new JSONObject(user.toString());
        profile.remove("password");
        profile.remove("facebookToken");
        profile.put("facebookConnected", user.has("facebookToken"));
        if (photosByUid.containsKey(user.getString("uid"))) {
            profile.put("photoUrl", baseUrl() + "photo?uid=" + user.getString("uid"));
        }
        return profile;
    }

    private static String require(Map<String, String> p, String name) throws Failure {
        String value = p.get(name);
        if (value == null || value.isEmpty()) {
            throw new Failure(400, "Missing " + name + ".");
        }
        return value;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object answer;
        try {
            Map<String, String> params = params(exchange);
            if (path.startsWith("/files/")) {
                answer = new Raw(path.endsWith(".gif") ? "image/gif" : "audio/wav",
                        Files.readAllBytes(Paths.get(FILES_DIR, path.substring("/files/".length()))));
            } else synchronized (this) {
                Route route = publicRoutes.get(path);
                JSONObject user = null;
                if (route == null) {
                    route = userRoutes.get(path);
                    if (route == null) {
                        throw new Failure(404, "No such call: " + path);
                    }
                    String uid = uidByToken.get(params.getOrDefault("accessToken", ""));
                    if (uid == null || !uid.equals(params.get("uid"))) {
                        throw new Failure(401, "Your session has ended. Please log in again.");
                    }
                    user = usersByUid.get(uid);
                }
                answer = route.handle(params, user);
            }
        } catch (Failure e) {
            status = e.status;
            answer = error(e.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = error(String.valueOf(e));
        }
        byte[] body;
        String type;
        if (answer instanceof Raw) {
            body = ((Raw) answer).body;
            type = ((Raw) answer).type;
        } else {
            body = String.valueOf(answer == null ? new JSONObject() : answer).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            decode(body.toString(StandardCharsets.UTF_8.name()), params);
        }
        return params;
    }

    private static void decode(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
