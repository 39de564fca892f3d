// Stand-in for the app's backend API (http://api.chatapp.example:6666/): a small in-memory HTTP server
// with real logic (users, tokens, friendships, events, attendees, phone networks, device records, files),
// seeded from stubs/backend/seed.json. Paths and JSON keys are those of calnorex.abeasy.network.CalnoRexAPIService.
package calnorex.abeasy.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class BackendServer {
    public static final int PORT = 6666;
    /** Radius (m) of the event searches when the request names none. */
    static final int EVENT_RADIUS = 5000;
    static final int PAGE_SIZE = 20;

    private static final Gson GSON = new Gson();
    private static HttpServer server;

    // ---- data (seed.json keys) ----
    static class U {
        long id;
        String account, mobile, password, nick_name, name, thumbnail, guid;
        int gender, radius, discoverable;
        Double lat, lon;
    }

    static class E {
        long id, creator;
        String name, password, background, easemob_roomid, uuid;
        int device_type;
        double lat, lon;
    }

    static class A {
        int id;
        long event, user;
    }

    static class N {
        String no;
        long event;
        int total;
        boolean alive = true;
    }

    static class Seed {
        List<U> users;
        List<long[]> friendships;
        List<E> events;
        List<A> attendees;
        Map<String, String> files;
    }

    private static final Object LOCK = new Object();
    private static Map<Long, U> users;
    private static Map<String, Long> tokens;
    private static Map<Long, Set<Long>> friends;
    private static Map<Long, E> events;
    private static List<A> attendees;
    private static Map<String, N> networks;
    private static List<JsonObject> devices;
    private static Map<String, byte[]> files;
    private static long nextUser, nextEvent;
    private static int nextAttendee, nextNetwork, nextFile;
    private static final Random RND = new Random();
    private static Map<String, String> nextFailure;

    public static void main(String[] args) {
        ensureStarted();
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + PORT + "/");
    }

    /** Starts the server unless something (this or another class loader/process) listens on the port. */
    public static synchronized void ensureStarted() {
        if (server != null) return;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            load();
            s.createContext("/", BackendServer::handle);
            s.setExecutor(Executors.newFixedThreadPool(4));
            s.start();
            server = s;
        } catch (BindException e) {
            // already running
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Restores the seed data in the running server, whichever class loader started it. */
    public static void reset() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/stub/reset").openConnection();
            c.setRequestMethod("POST");
            if (c.getResponseCode() != 200) {
                throw new IllegalStateException("reset: HTTP " + c.getResponseCode());
            }
            c.getInputStream().close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test hook: the next call of the path fails, as HTTP 500 without a JSON body (status 500) or as code -1 (status 200). */
    public static void failNext(String path, int status) {
        stub("/stub/fail?path=" + path + "&status=" + status);
    }

    /** The device records stored so far, as a JSON array. */
    public static String deviceRecords() {
        return stub("/stub/devices");
    }

    private static String stub(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
            return new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void load() throws IOException {
        File f = new File(System.getProperty("backend.seed", "stubs/backend/seed.json"));
        Seed seed = GSON.fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), Seed.class);
        synchronized (LOCK) {
            users = new TreeMap<>();
            tokens = new HashMap<>();
            friends = new HashMap<>();
            events = new TreeMap<>();
            attendees = new ArrayList<>();
            networks = new LinkedHashMap<>();
            devices = new ArrayList<>();
            files = new HashMap<>();
            nextUser = 1;
            nextEvent = 1;
            nextAttendee = 1;
            nextNetwork = 1;
            nextFile = 0;
            for (U u : seed.users) {
                u.guid = UUID.nameUUIDFromBytes(u.account.getBytes(StandardCharsets.UTF_8)).toString();
                users.put(u.id, u);
                nextUser = Math.max(nextUser, u.id + 1);
            }
            for (long[] pair : seed.friendships) {
                friendsOf(pair[0]).add(pair[1]);
                friendsOf(pair[1]).add(pair[0]);
            }
            for (E e : seed.events) {
                events.put(e.id, e);
                nextEvent = Math.max(nextEvent, e.id + 1);
            }
            for (A a : seed.attendees) {
                a.id = nextAttendee++;
                attendees.add(a);
            }
            for (Map.Entry<String, String> file : seed.files.entrySet()) {
                files.put(file.getKey(), Base64.getDecoder().decode(file.getValue()));
            }
        }
    }

    private static Set<Long> friendsOf(long id) {
        Set<Long> s = friends.get(id);
        if (s == null) {
            s = new HashSet<>();
            friends.put(id, s);
        }
        return s;
    }

    // ---- HTTP ----
    private static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        byte[] out;
        int status = 200;
        String type = "application/json; charset=utf-8";
        try {
            byte[] body = readAll(x.getRequestBody());
            if (path.equals("/stub/reset")) {
                load();
                nextFailure = null;
                out = GSON.toJson(ok()).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/stub/fail")) {
                nextFailure = query(x.getRequestURI().getRawQuery());
                out = GSON.toJson(ok()).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/stub/devices")) {
                synchronized (LOCK) {
                    out = GSON.toJson(devices).getBytes(StandardCharsets.UTF_8);
                }
            } else if (nextFailure != null && path.equals(nextFailure.get("path"))) {
                status = Integer.parseInt(nextFailure.get("status"));
                type = status == 500 ? "text/plain" : type;
                out = (status == 500 ? "internal error" : GSON.toJson(result(-1, "服务器内部错误"))).getBytes(StandardCharsets.UTF_8);
                nextFailure = null;
            } else if (path.startsWith("/files/")) {
                synchronized (LOCK) {
                    out = files.get(path.substring("/files/".length()));
                }
                if (out == null) {
                    status = 404;
                    out = "no such file".getBytes(StandardCharsets.UTF_8);
                    type = "text/plain";
                } else {
                    type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
                }
            } else {
                Map<String, String> q = query(x.getRequestURI().getRawQuery());
                String ct = x.getRequestHeaders().getFirst("Content-Type");
                JsonObject res;
                synchronized (LOCK) {
                    if (ct != null && ct.startsWith("multipart/")) {
                        res = upload(q, ct, body);
                    } else {
                        JsonObject in = body.length == 0 ? new JsonObject()
                                : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                        res = api(path, q, in);
                    }
                }
                if (res == null) {
                    status = 404;
                    res = result(-1, "no such call: " + path);
                }
                out = GSON.toJson(res).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            out = GSON.toJson(result(-1, String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, out.length);
        OutputStream os = x.getResponseBody();
        os.write(out);
        os.close();
    }

    private static JsonObject api(String path, Map<String, String> q, JsonObject in) {
        switch (path) {
            case "/api/user/login": {
                String mobile = str(in, "mobile"), account = str(in, "userAccount"), pwd = str(in, "pwd");
                U u = null;
                for (U c : users.values()) {
                    if ((mobile != null && mobile.equals(c.mobile)) || (account != null && account.equals(c.account))) {
                        u = c;
                    }
                }
                if (u == null || pwd == null || !pwd.equals(u.password)) return result(0, "账号或密码错误");
                return withUser(u, issueToken(u));
            }
            case "/api/user/register": {
                String mobile = str(in, "mobile"), pwd = str(in, "password"), nick = str(in, "nickname");
                if (empty(mobile) || empty(pwd) || empty(nick)) return result(0, "请填写手机号、密码和昵称");
                if (byMobile(mobile) != null) return result(0, "该手机号已注册");
                U u = new U();
                u.id = nextUser++;
                u.account = newAccount();
                u.guid = UUID.randomUUID().toString();
                u.mobile = mobile;
                u.password = pwd;
                u.nick_name = nick;
                u.thumbnail = "";
                u.radius = 5000;
                u.discoverable = 1;
                u.gender = -1;
                users.put(u.id, u);
                return withUser(u, issueToken(u));
            }
            case "/api/user/reset_password": {
                U u = byMobile(str(in, "mobile"));
                if (u == null) return result(0, "该手机号未注册");
                if (empty(str(in, "password"))) return result(0, "请填写新密码");
                u.password = str(in, "password");
                return ok();
            }
            case "/api/user/update": {
                U u = user(str(in, "token"));
                if (u == null) return badToken();
                String mobile = str(in, "mobile");
                if (mobile != null && byMobile(mobile) != null && byMobile(mobile) != u) return result(0, "该手机号已被使用");
                if (in.has("radius")) {
                    if (in.get("radius").getAsInt() <= 0) return result(0, "半径必须大于0");
                    u.radius = in.get("radius").getAsInt();
                }
                if (mobile != null) u.mobile = mobile;
                if (str(in, "nick_name") != null) u.nick_name = str(in, "nick_name");
                if (str(in, "name") != null) u.name = str(in, "name");
                if (in.has("gender")) u.gender = in.get("gender").getAsInt();
                if (in.has("discoverable_stranger")) u.discoverable = in.get("discoverable_stranger").getAsInt();
                return withUser(u, str(in, "token"));
            }
            case "/api/user/info": {
                if (user(q.get("token")) == null) return badToken();
                U f = users.get(Long.parseLong(q.get("id")));
                return f == null ? result(0, "用户不存在") : withUser(f, null);
            }
            case "/api/device/record":
                devices.add(in);
                return ok();
            case "/api/friends": {
                U u = user(q.get("token"));
                if (u == null) return badToken();
                int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
                List<Long> ids = new ArrayList<>(friendsOf(u.id));
                java.util.Collections.sort(ids);
                JsonArray list = new JsonArray();
                for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < ids.size() && i < page * PAGE_SIZE; i++) {
                    U f = users.get(ids.get(i));
                    JsonObject o = new JsonObject();
                    o.addProperty("id", f.id);
                    o.addProperty("calnorex_account", f.account);
                    o.addProperty("nick_name", f.nick_name);
                    o.addProperty("thumbnail", f.thumbnail);
                    o.addProperty("mobile", f.mobile);
                    o.addProperty("gender", f.gender);
                    list.add(o);
                }
                return ok("friends", list);
            }
            case "/api/friends/nearby": {
                U u = user(str(in, "token"));
                if (u == null) return badToken();
                double lat = in.get("lat").getAsDouble(), lon = in.get("lon").getAsDouble();
                int radius = in.has("radius") && in.get("radius").getAsInt() > 0 ? in.get("radius").getAsInt() : u.radius;
                // the asker is where it asks from
                u.lat = lat;
                u.lon = lon;
                TreeMap<Double, JsonObject> near = new TreeMap<>();
                for (long id : friendsOf(u.id)) {
                    U f = users.get(id);
                    if (f.lat == null || f.lon == null) continue;
                    double d = distance(lat, lon, f.lat, f.lon);
                    if (d <= radius) {
                        JsonObject o = new JsonObject();
                        o.addProperty("fid", f.id);
                        o.addProperty("user_account", f.account);
                        o.addProperty("system_name", f.nick_name);
                        o.addProperty("thumbnail_url", f.thumbnail);
                        o.addProperty("distance", String.valueOf(Math.round(d)));
                        near.put(d + f.id * 1e-9, o);
                    }
                }
                return ok("friends", array(near.values()));
            }
            case "/api/events/near":
            case "/api/events/friends": {
                double lat = in.get("lat").getAsDouble(), lon = in.get("lon").getAsDouble();
                int radius = in.has("radius") ? in.get("radius").getAsInt() : EVENT_RADIUS;
                Set<Long> creators = null;
                if (path.endsWith("friends")) {
                    long userId = in.has("userid") ? in.get("userid").getAsLong() : 0;
                    creators = new HashSet<>(friendsOf(userId));
                    if (users.containsKey(userId)) {
                        creators.add(userId);
                    }
                }
                TreeMap<Double, JsonObject> near = new TreeMap<>();
                for (E e : events.values()) {
                    double d = distance(lat, lon, e.lat, e.lon);
                    if (d <= radius && (creators == null || creators.contains(e.creator))) {
                        near.put(d + e.id * 1e-9, event(e, d));
                    }
                }
                return ok("events", array(near.values()));
            }
            case "/api/events/create": {
                U u = user(str(in, "token"));
                if (u == null) return badToken();
                if (empty(str(in, "event_name"))) return result(0, "请填写活动名称");
                E e = new E();
                e.id = nextEvent++;
                e.creator = u.id;
                e.name = str(in, "event_name");
                e.password = str(in, "password") == null ? "" : str(in, "password");
                e.background = "";
                e.easemob_roomid = "";
                e.device_type = in.has("device_type") ? in.get("device_type").getAsInt() : 3;
                e.uuid = UUID.randomUUID().toString().toUpperCase();
                e.lat = in.get("lat").getAsDouble();
                e.lon = in.get("lon").getAsDouble();
                events.put(e.id, e);
                return ok("event", event(e, 0));
            }
            case "/api/events/join": {
                U u = user(str(in, "token"));
                if (u == null) return badToken();
                E e = events.get(in.get("event_id").getAsLong());
                if (e == null) return result(0, "活动不存在");
                A a = null;
                for (A c : attendees) {
                    if (c.event == e.id && c.user == u.id) {
                        a = c;
                    }
                }
                if (a == null) {
                    a = new A();
                    a.id = nextAttendee++;
                    a.event = e.id;
                    a.user = u.id;
                    attendees.add(a);
                }
                JsonObject o = new JsonObject();
                o.addProperty("id", a.id);
                o.addProperty("event_id", a.event);
                o.addProperty("user_id", a.user);
                return ok("attendee", o);
            }
            case "/api/events/quit": {
                U u = user(str(in, "token"));
                if (u == null) return badToken();
                long eventId = in.get("event_id").getAsLong();
                int attendeeId = in.get("attendee_id").getAsInt();
                for (A c : attendees) {
                    if (c.id == attendeeId && c.event == eventId && c.user == u.id) {
                        attendees.remove(c);
                        return ok();
                    }
                }
                return result(0, "未参与该活动");
            }
            case "/api/networks/create": {
                if (in.has("token") && user(str(in, "token")) == null) return badToken();
                E e = events.get(in.get("event_id").getAsLong());
                if (e == null) return result(0, "活动不存在");
                N n = new N();
                n.no = String.format("%d-%04d", e.id, nextNetwork++);
                n.event = e.id;
                networks.put(n.no, n);
                return withNetwork(n);
            }
            case "/api/networks/close":
            case "/api/networks/step": {
                N n = networks.get(str(in, "network_no"));
                if (n == null || !n.alive) return result(0, "网络不存在或已关闭");
                if (path.endsWith("close")) {
                    n.alive = false;
                } else {
                    n.total = Math.max(0, n.total + in.get("direction").getAsInt());
                }
                return withNetwork(n);
            }
            case "/api/networks/alive": {
                long eventId = Long.parseLong(q.get("event_id"));
                JsonArray list = new JsonArray();
                for (N n : networks.values()) {
                    if (n.alive && n.event == eventId) {
                        list.add(network(n));
                    }
                }
                return ok("wfds", list);
            }
            default:
                return null;
        }
    }

    /** uploadUserThumbnail: the part with a file name is stored and becomes the user's thumbnail. */
    private static JsonObject upload(Map<String, String> q, String contentType, byte[] body) {
        U u = user(q.get("token"));
        if (u == null) return badToken();
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("filename=")) continue;
            byte[] data = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String path = "avatar/" + u.account + "_" + (++nextFile) + ".png";
            files.put(path, data);
            u.thumbnail = path;
            JsonObject file = new JsonObject();
            file.addProperty("file_path", path);
            return ok("file", file);
        }
        return result(0, "没有文件");
    }

    // ---- helpers ----
    private static JsonObject result(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static JsonObject ok() {
        return result(1, "成功");
    }

    private static JsonObject ok(String key, JsonElement value) {
        JsonObject o = ok();
        o.add(key, value);
        return o;
    }

    private static JsonObject badToken() {
        return result(-1, "登录已失效，请重新登录");
    }

    private static U user(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    private static U byMobile(String mobile) {
        for (U u : users.values()) {
            if (u.mobile != null && u.mobile.equals(mobile)) return u;
        }
        return null;
    }

    private static String issueToken(U u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        return token;
    }

    private static String newAccount() {
        while (true) {
            String account = String.valueOf(10000000 + RND.nextInt(90000000));
            boolean used = false;
            for (U u : users.values()) {
                used |= account.equals(u.account);
            }
            if (!used) return account;
        }
    }

    private static JsonObject withUser(U u, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("user_guid", u.guid);
        o.addProperty("user_account", u.account);
        o.addProperty("token", token);
        o.addProperty("mobile", u.mobile);
        o.addProperty("name", u.name);
        o.addProperty("nick_name", u.nick_name);
        o.addProperty("thumbnail_url", u.thumbnail);
        o.addProperty("calnorex_radius", u.radius);
        o.addProperty("discoverable_stranger", u.discoverable);
        o.addProperty("gender", u.gender);
        return ok("user", o);
    }

    private static JsonObject event(E e, double d) {
        int online = 0;
        for (A a : attendees) {
            online += a.event == e.id ? 1 : 0;
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", e.id);
        o.addProperty("event_name", e.name);
        o.addProperty("transfer_service_uuid", e.uuid);
        o.addProperty("password", e.password);
        o.addProperty("background_url", e.background);
        o.addProperty("device_type", e.device_type);
        o.addProperty("easemob_roomid", e.easemob_roomid);
        o.addProperty("online_counts", online);
        o.addProperty("distance", String.valueOf(Math.round(d)));
        o.addProperty("lat", e.lat);
        o.addProperty("lon", e.lon);
        return o;
    }

    private static JsonObject network(N n) {
        JsonObject o = new JsonObject();
        o.addProperty("network_no", n.no);
        o.addProperty("event_id", n.event);
        o.addProperty("total_attendee", n.total);
        o.addProperty("alive", n.alive);
        return o;
    }

    private static JsonArray array(Iterable<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) {
            a.add(o);
        }
        return a;
    }

    private static JsonObject withNetwork(N n) {
        return ok("wfd", network(n));
    }

    /** Haversine distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String str(JsonObject in, String key) {
        JsonElement e = in.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
