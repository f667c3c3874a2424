/*
 * Stand-in for the app's web API server: stores what it is sent and answers from that; no canned answers.
 *
 * An HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that keeps everything in memory: users, their
 * clients (devices) with tokens and roles, the synced records with their version pairs, share codes,
 * Google account links, settings, preferences, uploaded photos, the change history of events and supporter connections.
 * Requests are JSON POSTs to <base><endpoint>; every reply is HTTP 200 with JSON whose integer "status"
 * is 200 (ok), 400 (refused) or 403 (unknown user, client or token). Uploaded photos are served back
 * with GET <base>images/<user>/<file>. An unknown endpoint answers HTTP 404.
 *
 * Credentials: version 2 requests carry user_id + client_id + client_token of an active client;
 * version 1 requests (no client_id) carry user_id + token, which must be one of the user's client tokens.
 * Sync: the server keeps one version pair per user (main_version, minor_version). Each upload stamps the
 * records it stores with the next minor version; a reply holds every record newer than the pair sent.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    static final int OK = 200, ERROR = 400, INVALID_TOKEN = 403, INVALID_HASH = 404;
    static final int ADMIN = 0, ACTIVE = 0, DELETED = 2;
    static final int TAKEOVER = 0, LINK = 2;
    /** Share codes are valid for a day. */
    static final long CODE_LIFETIME = 24L * 60 * 60 * 1000;
    /** The lists a sync carries, with the fields that key a record within its user. */
    static final String[][] LISTS = {{"baby", "baby_id"}, {"baby_event", "baby_id", "event_id"},
            {"day_log", "baby_id", "date"}, {"food_record", "baby_id", "food_id"},
            {"calendar_event", "baby_id", "event_id"}};
    /** The single records a sync carries (one per user). */
    static final String[] SINGLES = {"custom_event_info", "purchase_info"};

    static class Client {
        int id;
        String token, name, supportName = "";
        int role, status = ACTIVE;
        /** the push token and installation id that the client last sent (notification_token) */
        String fcmToken, deviceId;

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("client_id", id).put("name", name).put("support_name", supportName)
                    .put("role", role).put("status", status).putOpt("fcm_token", fcmToken);
        }
    }

    static class ShareCode {
        String code;
        int type, role;
        long expires;
    }

    static class User {
        String id;
        int nextClientId = 1;
        final Map<Integer, Client> clients = new LinkedHashMap<>();
        int mainVersion = 1, minorVersion = 1;
        /** list or single name -> record key -> record (as uploaded, stamped with its version) */
        final Map<String, Map<String, JSONObject>> records = new HashMap<>();
        /** event_id -> history entries, oldest first */
        final Map<String, List<JSONObject>> history = new HashMap<>();
        final List<ShareCode> codes = new ArrayList<>();
        /** link_id -> open link; application_id -> what the linking application sent about itself */
        final Map<String, JSONObject> links = new LinkedHashMap<>(), apps = new HashMap<>();
        final List<JSONObject> receipts = new ArrayList<>();
        String google;
        JSONObject preference, alexa, assistant;
        /** connection_id -> the user's supporter connection, as request_add_supporter sent it */
        final Map<String, JSONObject> connections = new LinkedHashMap<>();
    }

    private final HttpServer http;
    private final Map<String, User> users = new HashMap<>();
    /** Google id_token -> user id */
    private final Map<String, String> googleLinks = new HashMap<>();
    /** path -> uploaded bytes */
    private final Map<String, byte[]> files = new HashMap<>();
    /** allergy risk judgments sent as survey answers, in the order they came */
    private final List<JSONObject> allergySurveys = new ArrayList<>();
    private final GovProcedures gov = new GovProcedures();
    private final SecureRandom random = new SecureRandom();
    /** The app's remote config values (key -> value), handed out by remote_config; seeded from the
     *  JSON object in the file that the system property "remote.config" names, if any. */
    private JSONObject remoteConfig = new JSONObject();

    private ApiServer(HttpServer http) {
        this.http = http;
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static ApiServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ApiServer server = new ApiServer(http);
        String seed = System.getProperty("remote.config");
        if (seed != null && !seed.isEmpty()) {
            try {
                // "{server}" in the seed stands for this server's address (e.g. a notice's article link).
                server.remoteConfig = new JSONObject(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8)
                        .replace("{server}", server.getBaseUrl()));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        // Pages that the app fetches by GET (articles): each file of the folder that "articles" names, as /articles/NAME.
        String pages = System.getProperty("articles");
        java.io.File[] articles = pages == null || pages.isEmpty() ? null : new java.io.File(pages).listFiles();
        if (articles != null) {
            for (java.io.File f : articles) server.files.put("/articles/" + f.getName(), Files.readAllBytes(f.toPath()));
        }
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    /** "http://127.0.0.1:PORT/": the endpoint name is appended to it. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The allergy risk judgments received so far. */
    public synchronized List<JSONObject> allergySurveys() {
        return new ArrayList<>(allergySurveys);
    }

    /** Stores a supporter connection that the supporter has accepted (status 0), as the supporter's own app would. */
    public synchronized void addSupporter(String userId, String supporterId, String babyId, int role, long from) throws JSONException {
        JSONObject c = new JSONObject().put("supporter_id", supporterId).put("connection_id", randomString("0123456789abcdef", 16))
                .put("user_id", userId).put("baby_id", babyId).put("from", from).put("role", role).put("status", ACTIVE);
        users.get(userId).connections.put(c.getString("connection_id"), c);
    }

    public void stop() {
        http.stop(0);
    }

    // ===== HTTP =====

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                byte[] file;
                synchronized (this) {
                    file = files.get(path);
                }
                if (file == null) {
                    send(ex, 404, new byte[0], "text/plain");
                } else {
                    send(ex, 200, file, path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream");
                }
                return;
            }
            String reply;
            try {
                JSONObject req = new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
                // Version 3 of the API names the client in the header: "PiyoLog user:client:token".
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth != null && auth.startsWith("PiyoLog ")) {
                    String[] parts = auth.substring(8).split(":", 3);
                    if (parts.length == 3) {
                        req.put("user_id", parts[0]).put("client_id", Integer.parseInt(parts[1])).put("client_token", parts[2]);
                    }
                }
                JSONObject answer;
                synchronized (this) {
                    answer = answer(path.substring(1), req);
                }
                reply = answer == null ? null : answer.toString();
            } catch (JSONException | RuntimeException e) {
                reply = "{\"status\":" + ERROR + "}";
            }
            if (reply == null) {
                send(ex, 404, new byte[0], "text/plain");
            } else {
                send(ex, 200, reply.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static JSONObject status(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private String randomString(String alphabet, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return s.toString();
    }

    private Client newClient(User user, String name, int role) {
        Client c = new Client();
        c.id = user.nextClientId++;
        c.token = randomString("0123456789abcdef", 32);
        c.name = name;
        c.role = role;
        user.clients.put(c.id, c);
        return c;
    }

    private static JSONObject clientReply(User user, Client c) throws JSONException {
        return status(OK).put("user_id", user.id).put("client_id", c.id).put("client_token", c.token).put("role", c.role);
    }

    // ===== Endpoints =====

    /** The reply to one request, or null for an unknown endpoint. */
    private JSONObject answer(String endpoint, JSONObject req) throws JSONException {
        switch (endpoint) {
            case "health":
                return status(OK);
            case "allergy_risk_survey":
                allergySurveys.add(req);
                return status(OK);
            case "remote_config":
                return status(OK).put("values", remoteConfig);
            case "create_user": {
                String id = req.optString("user_id", "");
                if (id.isEmpty() || users.containsKey(id)) {
                    do id = randomString("abcdefghijkmnpqrstuvwxyz23456789", 10); while (users.containsKey(id));
                }
                User user = new User();
                user.id = id;
                users.put(id, user);
                return clientReply(user, newClient(user, req.optString("name", ""), ADMIN));
            }
            case "google_account_login": {
                User user = users.get(googleLinks.get(req.optString("id_token")));
                if (user == null) return status(ERROR);
                return clientReply(user, newClient(user, req.optString("name", ""), ADMIN));
            }
            case "share_code_confirm":
                return confirmCode(req);
            case "get_google_assistant_settings":
            case "set_google_assistant_settings": {
                User user = users.get(googleLinks.get(req.optString("id_token")));
                if (user == null) return status(INVALID_TOKEN);
                if (endpoint.startsWith("set_")) {
                    user.assistant = unitSettings(req);
                    return status(OK);
                }
                return user.assistant == null ? status(ERROR) : status(OK).put("settings", user.assistant);
            }
        }
        if (!isKnown(endpoint) && !GovProcedures.isKnown(endpoint)) return null;

        User user = users.get(req.optString("user_id"));
        Client client = null;
        if (user != null && req.has("client_id")) {
            client = user.clients.get(req.optInt("client_id", -1));
            if (client != null && (!client.token.equals(req.optString("client_token")) || client.status != ACTIVE)) client = null;
        } else if (user != null) {
            for (Client c : user.clients.values()) {
                if (c.status == ACTIVE && c.token.equals(req.optString("token"))) client = c;
            }
        }
        if (client == null) return status(INVALID_TOKEN);
        if (GovProcedures.isKnown(endpoint)) return gov.answer(endpoint, user.id, req);

        switch (endpoint) {
            case "confirm_token":
                return status(OK);
            case "sync":
            case "record_event-android_widget": {
                String app = endpoint.equals("sync") ? req.optString("app", "") : "android_widget";
                JSONObject data = req.optJSONObject("data");
                if (data != null) store(user, client, app, data);
                JSONObject reply = versions(user);
                if (endpoint.equals("sync")) {
                    JSONObject newer = recordsNewerThan(user, req.optInt("main_version"), req.optInt("minor_version"), null);
                    if (newer.length() > 0) reply.put("data", newer);
                }
                return reply;
            }
            case "force_sync_to_app":
                return versions(user).put("data", recordsNewerThan(user, -1, -1, null));
            case "migrate_v5":
                return status(OK).put("data", recordsNewerThan(user, -1, -1, new String[]{"baby", "custom_event_info", "purchase_info"}));
            case "migrate_v6":
                return clientReply(user, newClient(user, req.optString("name", ""), client.role));
            case "migrate_v7": {
                // The food records, an empty list when there are none (the app reads the list itself).
                JSONObject data = recordsNewerThan(user, -1, -1, new String[]{"food_record"});
                return status(OK).put("data", data.has("food_record") ? data : data.put("food_record", new JSONArray()));
            }
            case "recent_event-android_widget":
                return recentEvents(user, req.optString("baby_id"));
            case "google_account_link":
            case "google_account_unlink":
                return status(OK).put("result", link(user, endpoint.endsWith("unlink") ? null : req.optString("id_token"),
                        req.optBoolean("update"), req.optBoolean("check_only")));
            case "account_link_status":
                return status(OK).put("google", user.google != null).put("apple", false).put("amazon", false).put("mail", false);
            case "share_code_create": {
                ShareCode code = new ShareCode();
                do code.code = randomString("0123456789", 8); while (findCode(user, code.code) != null);
                code.type = req.optInt("type");
                code.role = req.has("role") ? req.optInt("role") : client.role;
                code.expires = System.currentTimeMillis() + CODE_LIFETIME;
                user.codes.add(code);
                return status(OK).put("code", code.code).put("expiration_date", code.expires);
            }
            case "client_list": {
                if (client.role != ADMIN) return status(ERROR);
                JSONArray list = new JSONArray();
                for (Client c : user.clients.values()) list.put(c.toJson());
                return status(OK).put("clients", list);
            }
            case "client_info":
                return status(OK).put("client", client.toJson());
            case "notification_token":
                client.fcmToken = req.getString("fcm_token");
                client.deviceId = req.getString("device_id");
                return status(OK);
            case "update_client": {
                JSONObject target = req.optJSONObject("target_client");
                Client c = target == null ? null : user.clients.get(target.optInt("client_id", -1));
                if (c == null || (client.role != ADMIN && c != client)) return status(ERROR);
                if (target.has("name")) c.name = target.getString("name");
                if (target.has("role")) c.role = target.getInt("role");
                if (target.has("status")) c.status = target.getInt("status");
                return status(OK).put("client", c.toJson());
            }
            case "link_account_list": {
                JSONArray list = new JSONArray();
                for (JSONObject l : user.links.values()) if (l.getInt("status") != DELETED) list.put(l);
                return status(OK).put("open_links", list);
            }
            case "update_link_account": {
                JSONObject l = user.links.get(req.optString("link_id"));
                if (l == null) return status(ERROR);
                l.put("status", req.getInt("status")).put("modified_at", System.currentTimeMillis());
                Client linked = user.clients.get(l.getInt("client_id"));
                if (linked != null) linked.status = l.getInt("status");
                return status(OK).put("link", new JSONObject().put("link_id", l.get("link_id")).put("status", l.get("status")));
            }
            case "link_application_info": {
                JSONObject app = user.apps.get(req.optString("application_id"));
                return app == null ? status(ERROR) : new JSONObject(app.toString()).put("status", OK);
            }
            case "get_baby_event_extra": {
                JSONArray list = new JSONArray();
                for (JSONObject h : user.history.getOrDefault(req.optString("event_id"), new ArrayList<>())) list.put(h);
                return status(OK).put("data", new JSONObject().put("baby_event_extra", list));
            }
            case "get_alexa_settings":
                return user.alexa == null ? status(ERROR) : status(OK).put("settings", user.alexa);
            case "set_alexa_settings":
                user.alexa = unitSettings(req);
                return status(OK);
            case "preference_fetch":
                return user.preference == null ? status(OK) : status(OK).put("preference", user.preference);
            case "preference_save":
                user.preference = req.getJSONObject("preference");
                return status(OK);
            case "upload_image":
            case "upload_video": {
                JSONObject reply = status(OK).put("image_url", saveFile(user, req.getString("file_name"), req.getString("image")));
                if (endpoint.equals("upload_video")) reply.put("video_url", saveFile(user, req.getString("video_name"), req.getString("video")));
                return reply;
            }
            case "purchase_android":
                return purchase(user, req);
            case "request_add_supporter": {
                // A pending request (status 2) until the supporter answers it.
                if (req.optString("supporter_id").isEmpty() || req.optString("baby_id").isEmpty()) return status(ERROR);
                JSONObject c = new JSONObject().put("supporter_id", req.getString("supporter_id"))
                        .put("connection_id", randomString("0123456789abcdef", 16)).put("user_id", user.id)
                        .put("baby_id", req.getString("baby_id")).put("from", req.optLong("from")).put("role", req.optInt("role"))
                        .put("status", 2).put("screen_name", req.optString("screen_name")).put("link_code", req.optString("link_code"));
                user.connections.put(c.getString("connection_id"), c);
                return status(OK);
            }
            case "get_connections_of_user":
                return status(OK).put("data", new JSONObject().put("connections", new JSONArray(user.connections.values())));
            case "stop_supporter_connection":
            case "cancel_supporter_request": {
                // A stopped connection or a withdrawn request ends: the user no longer has it.
                JSONObject c = user.connections.get(req.optString("connection_id"));
                if (c == null || c.getInt("status") != (endpoint.startsWith("stop") ? ACTIVE : 2)) return status(ERROR);
                user.connections.remove(c.getString("connection_id"));
                return status(OK);
            }
        }
        return null;
    }

    private static boolean isKnown(String endpoint) {
        switch (endpoint) {
            case "confirm_token": case "sync": case "record_event-android_widget": case "force_sync_to_app":
            case "migrate_v5": case "migrate_v6": case "migrate_v7": case "recent_event-android_widget":
            case "google_account_link": case "google_account_unlink": case "account_link_status":
            case "share_code_create": case "client_list": case "client_info": case "update_client":
            case "link_account_list": case "update_link_account": case "link_application_info":
            case "get_baby_event_extra": case "get_alexa_settings": case "set_alexa_settings":
            case "preference_fetch": case "preference_save": case "upload_image": case "upload_video":
            case "purchase_android": case "notification_token": case "request_add_supporter":
            case "get_connections_of_user": case "stop_supporter_connection": case "cancel_supporter_request":
                return true;
        }
        return false;
    }

    private static JSONObject unitSettings(JSONObject req) throws JSONException {
        JSONObject s = new JSONObject();
        for (String key : new String[]{"baby_id", "unit_length", "unit_weight", "unit_capacity", "unit_temperature"}) {
            if (req.has(key)) s.put(key, req.get(key));
        }
        return s;
    }

    private static ShareCode findCode(User user, String code) {
        for (ShareCode c : user.codes) if (c.code.equals(code)) return c;
        return null;
    }

    /** A valid, unexpired code of the user's and of that type makes a new client with the code's role; codes work once. */
    private JSONObject confirmCode(JSONObject req) throws JSONException {
        User user = users.get(req.optString("user_id"));
        ShareCode code = user == null ? null : findCode(user, req.optString("code"));
        if (code == null || code.type != req.optInt("type", -1) || code.expires < System.currentTimeMillis()) {
            return status(ERROR);
        }
        user.codes.remove(code);
        Client c = newClient(user, req.optString("name", ""), code.role);
        if (code.type == LINK) {
            // The application that links itself with the code: it becomes an open link of the user.
            String appId = req.optString("application_id", c.name);
            long now = System.currentTimeMillis();
            JSONObject link = new JSONObject().put("link_id", randomString("0123456789abcdef", 16)).put("application_id", appId)
                    .put("user_id", user.id).put("client_id", c.id).put("status", ACTIVE).put("created_at", now).put("modified_at", now);
            user.links.put(link.getString("link_id"), link);
            JSONObject app = new JSONObject().put("application_id", appId);
            for (String key : new String[]{"icon_url", "app_name_jp", "permission", "android_package", "android_cert", "android_cert_dev"}) {
                if (req.has(key)) app.put(key, req.get(key));
            }
            user.apps.put(appId, app);
        }
        return clientReply(user, c);
    }

    /** Links (idToken != null) or unlinks the user's Google account; the answer is the "result" the client reads. */
    private String link(User user, String idToken, boolean update, boolean checkOnly) {
        if (idToken == null) {
            if (user.google == null) return "none";
            googleLinks.remove(user.google);
            user.google = null;
            return "registered";
        }
        if (idToken.isEmpty()) return "failed";
        if (idToken.equals(user.google)) return "already";
        String other = googleLinks.get(idToken);
        if (checkOnly) {
            if (other != null) return "another_client";
            return user.google != null ? "different" : "none";
        }
        if (other != null && !update) return "another_client";
        if (user.google != null && !update) return "different";
        if (other != null) users.get(other).google = null;
        if (user.google != null) googleLinks.remove(user.google);
        user.google = idToken;
        googleLinks.put(idToken, user.id);
        return "registered";
    }

    private String saveFile(User user, String name, String base64) {
        String path = "/images/" + user.id + "/" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(path, Base64.getDecoder().decode(base64));
        return getBaseUrl() + path.substring(1);
    }

    /** Checks the store receipt: a purchased subscription runs a year (yearly product) or a month from its purchase time. */
    private JSONObject purchase(User user, JSONObject req) throws JSONException {
        JSONObject receipt;
        try {
            receipt = new JSONObject(req.optString("receipt"));
        } catch (JSONException e) {
            return status(INVALID_HASH);
        }
        if (!receipt.has("purchaseTime") || !receipt.has("productId") || receipt.optInt("purchaseState", 0) != 0) {
            return status(INVALID_HASH);
        }
        long days = receipt.getString("productId").contains("year") ? 365 : 30;
        long expire = receipt.getLong("purchaseTime") + days * 24 * 60 * 60 * 1000;
        user.receipts.add(new JSONObject().put("receipt", receipt).put("action", req.optString("action")).put("expire_date", expire));
        return status(OK).put("expire_date", expire);
    }

    // ===== Records =====

    private static JSONObject versions(User user) throws JSONException {
        return status(OK).put("main_version", user.mainVersion).put("minor_version", user.minorVersion);
    }

    private static String keyOf(String[] list, JSONObject record) {
        StringBuilder key = new StringBuilder();
        for (int i = 1; i < list.length; i++) key.append(record.opt(list[i])).append('/');
        return key.toString();
    }

    /**
     * Stores uploaded records under the next minor version. A stored copy modified later than the
     * upload is kept (and stamped again, so the uploader gets it back). Each uploaded event adds an
     * entry to its history.
     */
    private void store(User user, Client client, String app, JSONObject data) throws JSONException {
        int version = user.minorVersion + 1;
        boolean any = false;
        for (String[] list : LISTS) {
            JSONArray array = data.optJSONArray(list[0]);
            if (array == null) continue;
            for (int i = 0; i < array.length(); i++) {
                JSONObject record = array.getJSONObject(i);
                JSONObject old = put(user, list[0], keyOf(list, record), record, version);
                any = true;
                if (list[0].equals("baby_event")) {
                    JSONObject stored = user.records.get(list[0]).get(keyOf(list, record));
                    user.history.computeIfAbsent(record.getString("event_id"), k -> new ArrayList<>()).add(new JSONObject()
                            .put("client_name", client.name).put("client_support_name", client.supportName).put("app", app)
                            .put("timestamp", System.currentTimeMillis()).put("action", old == null ? 0 : 1)
                            .put("snapshot", stored.toString()));
                }
            }
        }
        for (String single : SINGLES) {
            JSONObject record = data.optJSONObject(single);
            if (record == null) continue;
            put(user, single, "", record, version);
            any = true;
        }
        if (any) user.minorVersion = version;
    }

    /** @return the copy stored before, or null */
    private static JSONObject put(User user, String list, String key, JSONObject record, int version) throws JSONException {
        Map<String, JSONObject> map = user.records.computeIfAbsent(list, k -> new LinkedHashMap<>());
        JSONObject old = map.get(key);
        JSONObject stored = old != null && old.optLong("modified_at") > record.optLong("modified_at")
                ? old : new JSONObject(record.toString());
        stored.put("main_version", user.mainVersion).put("minor_version", version);
        map.put(key, stored);
        return old;
    }

    /** The user's records newer than the pair given, by list (only the names given, when not null). */
    private static JSONObject recordsNewerThan(User user, int main, int minor, String[] names) throws JSONException {
        JSONObject data = new JSONObject();
        for (Map.Entry<String, Map<String, JSONObject>> e : user.records.entrySet()) {
            if (names != null && !java.util.Arrays.asList(names).contains(e.getKey())) continue;
            boolean single = java.util.Arrays.asList(SINGLES).contains(e.getKey());
            JSONArray array = new JSONArray();
            for (JSONObject r : e.getValue().values()) {
                int rMain = r.optInt("main_version"), rMinor = r.optInt("minor_version");
                if (rMain > main || (rMain == main && rMinor > minor)) array.put(r);
            }
            if (array.length() == 0) continue;
            data.put(e.getKey(), single ? array.get(0) : array);
        }
        return data;
    }

    /** The widget's answer: the baby's latest feed, latest sleep and latest nappy events (two when pee and poo share a time). */
    private static JSONObject recentEvents(User user, String babyId) throws JSONException {
        JSONObject meal = null, sleep = null;
        List<JSONObject> napkin = new ArrayList<>();
        Map<String, JSONObject> events = user.records.getOrDefault("baby_event", new HashMap<>());
        for (JSONObject e : events.values()) {
            if (!babyId.equals(e.optString("baby_id")) || e.optBoolean("deleted")) continue;
            int type = e.optInt("type");
            if (type <= 7 && type != 3) meal = later(meal, e);
            else if (type == 8 || type == 9) sleep = later(sleep, e);
            else if (type == 10 || type == 11) napkin.add(e);
        }
        napkin.sort((a, b) -> {
            int c = Long.compare(b.optLong("datetime2"), a.optLong("datetime2"));
            return c != 0 ? c : Long.compare(b.optLong("created_at"), a.optLong("created_at"));
        });
        JSONObject data = new JSONObject();
        if (meal != null) data.put("meal", meal);
        if (sleep != null) data.put("sleep", sleep);
        if (!napkin.isEmpty()) {
            JSONArray array = new JSONArray().put(napkin.get(0));
            if (napkin.size() > 1) array.put(napkin.get(1));
            data.put("napkin", array);
        }
        return versions(user).put("data", data);
    }

    private static JSONObject later(JSONObject a, JSONObject b) {
        return a == null || b.optLong("datetime2") > a.optLong("datetime2") ? b : a;
    }
}
