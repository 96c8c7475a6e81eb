// Stands in for the tracker portal server, which is not available here: a small in-memory
// HTTP server (JDK httpserver + Gson) that loads its state from a JSON data file and really
// handles login/OTP sessions, devices, locations, trips (activities) and transports.
package portal;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.text.*;
import java.util.*;
import java.util.concurrent.*;

public class PortalServer {
    static final String TS = "yyyy-MM-dd'T'kk:mm:ss.SSS";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** An answer other than 200 (an HTTP error, or a 2xx whose status is the message); challenge adds the Basic WWW-Authenticate header. */
    @SuppressWarnings("serial") static class Fail extends Exception {
        final int code; final boolean challenge;
        Fail(int code, String msg) { this(code, msg, false); }
        Fail(int code, String msg, boolean challenge) { super(msg); this.code = code; this.challenge = challenge; }
    }

    static class Sess { JsonObject user; boolean active; String deviceType; long lastUse = System.currentTimeMillis(); }

    private final JsonArray users, devices, trips, transports;
    private final JsonObject locations;
    private final Map<String, Sess> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService pool;

    public PortalServer() { this("stubs/portal-data.json"); }

    public PortalServer(String dataFile) {
        JsonObject root;
        try (Reader r = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) { throw new UncheckedIOException(e); }
        users = arr(root, "users"); devices = arr(root, "devices"); trips = arr(root, "trips"); transports = arr(root, "transports");
        locations = root.has("locations") ? root.getAsJsonObject("locations") : new JsonObject();
    }

    private static JsonArray arr(JsonObject o, String k) { return o.has(k) ? o.getAsJsonArray(k) : new JsonArray(); }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool = Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() { if (server != null) server.stop(0); if (pool != null) pool.shutdownNow(); }

    public synchronized JsonObject device(String id) { return find(devices, id); }
    public synchronized JsonObject trip(String id) { return find(trips, id); }
    public synchronized JsonObject transport(String id) { return find(transports, id); }

    /** Active = OTP done (if needed) and used within sessionValidity seconds (sliding, like the app's own check). */
    public synchronized boolean hasSession(String token) {
        Sess s = token == null ? null : sessions.get(token);
        if (s == null || !s.active) return false;
        if (System.currentTimeMillis() - s.lastUse <= validity(s.user) * 1000) return true;
        sessions.remove(token); return false;
    }

    /** The device-type that the login of this session sent. */
    public synchronized String deviceType(String token) { return sessions.get(token).deviceType; }

    private static long validity(JsonObject u) { return u.has("sessionValidity") ? u.get("sessionValidity").getAsLong() : 3600; }
    public synchronized String openSession(String username) {
        for (JsonElement e : users) if (str(e.getAsJsonObject(), "username").equals(username)) return newSession(e.getAsJsonObject(), true);
        throw new IllegalArgumentException("unknown user " + username);
    }

    private String newSession(JsonObject user, boolean active) {
        byte[] b = new byte[18]; random.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        Sess s = new Sess(); s.user = user; s.active = active; sessions.put(token, s);
        return token;
    }
    private static JsonObject find(JsonArray a, String id) {
        for (JsonElement e : a) if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
    private static long time(String s) throws Fail {
        try { return new SimpleDateFormat(TS).parse(s).getTime(); }
        catch (ParseException e) { throw new Fail(400, "bad timestamp: " + s); }
    }
    private static long timeOf(JsonElement e) { // "timestamp" of a stored object; unparseable ones sort first
        try { return time(str(e.getAsJsonObject(), "timestamp")); } catch (Fail f) { return Long.MIN_VALUE; }
    }
    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String[] kv : Arrays.stream(s.split("&")).map(x -> x.split("=", 2)).toArray(String[][]::new))
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        return m;
    }
    private static int count(Map<String, String> q) throws Fail {
        try { return q.containsKey("count") ? Math.max(0, Integer.parseInt(q.get("count"))) : Integer.MAX_VALUE; }
        catch (NumberFormatException e) { throw new Fail(400, "bad count"); }
    }
    private static double num(Map<String, String> f, String k) throws Fail {
        try { return Double.parseDouble(f.get(k)); }
        catch (NullPointerException | NumberFormatException e) { throw new Fail(400, "bad " + k); }
    }
    private static JsonObject withoutPoints(JsonObject trip) { JsonObject c = trip.deepCopy(); c.remove("points"); return c; }

    private JsonObject sessionJson(String token, JsonObject u, boolean otpRequired) {
        SimpleDateFormat f = new SimpleDateFormat(TS);
        f.setTimeZone(TimeZone.getTimeZone("UTC")); // "now" as UTC wall-clock time, as the app compares it
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok"); o.addProperty("sessionToken", token); o.addProperty("sessionStart", f.format(new Date()));
        o.addProperty("sessionValidity", String.valueOf(validity(u)));
        for (String k : new String[]{"panicButtonAccess", "devicesAccessLevel", "deviceActivityAccessLevel", "transportAccessLevel"})
            o.addProperty(k, u.has(k) ? str(u, k) : "0");
        o.addProperty("traceAccess", u.has("traceAccess") && u.get("traceAccess").getAsBoolean());
        o.addProperty("otpRequired", otpRequired); return o;
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200; JsonElement out; boolean challenge = false; String body;
        try (InputStream in = ex.getRequestBody()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); } // always read it all
        try {
            synchronized (this) { out = route(ex, body); }
        } catch (Fail | RuntimeException e) {
            code = e instanceof Fail ? ((Fail) e).code : 500; challenge = e instanceof Fail && ((Fail) e).challenge;
            JsonObject o = new JsonObject(); o.addProperty("status", code < 300 ? e.getMessage() : "error");
            o.addProperty("message", String.valueOf(e.getMessage())); out = o;
        }
        byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (challenge) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"portal\"");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private JsonElement route(HttpExchange ex, String body) throws Fail {
        String m = ex.getRequestMethod(), path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String[] p = path.isEmpty() ? new String[0] : path.split("/+");
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String head = p.length > 0 ? p[0] : "", what = p.length > 2 ? p[2] : "";
        boolean known = p.length == 1 && head.matches("login|otp|logout|devices|activities|transports")
                || p.length == 2 && head.matches("devices|activities|transports")
                || p.length == 3 && (head.equals("devices") && what.matches("messages|activities")
                                  || head.equals("activities") && what.equals("messages"));
        if (!known) throw new Fail(404, "not found: /" + path);
        String token = ex.getRequestHeaders().getFirst("session-token");
        boolean auth = head.matches("login|otp|logout"), put = m.equals("PUT");
        if (auth ? !m.equals("POST") : !(m.equals("GET") || put && p.length == 2)) throw new Fail(405, "method not allowed");

        if (p.length == 1 && head.equals("login")) {
            String hdr = ex.getRequestHeaders().getFirst("Authorization"), cred; // loopj sends it only after this challenge
            if (hdr == null || !hdr.regionMatches(true, 0, "Basic ", 0, 6)) throw new Fail(401, "credentials required", true);
            try { cred = new String(Base64.getDecoder().decode(hdr.substring(6).trim()), StandardCharsets.UTF_8); }
            catch (IllegalArgumentException e) { throw new Fail(401, "bad credentials", true); }
            for (JsonElement e : users) {
                JsonObject u = e.getAsJsonObject();
                boolean otp = !str(u, "smsCode").isEmpty(); // then the session stays pending until otp/
                if (!cred.equals(str(u, "username") + ":" + str(u, "password"))) continue;
                String t = newSession(u, !otp);
                sessions.get(t).deviceType = form(body).get("device-type");
                return sessionJson(t, u, otp);
            }
            throw new Fail(401, "wrong username or password", true);
        }
        if (p.length == 1 && head.equals("otp")) {
            Sess s = token == null ? null : sessions.get(token);
            if (s == null || s.active) throw new Fail(401, "no pending session");
            if (!str(s.user, "smsCode").equals(form(body).get("sms-code"))) throw new Fail(202, "wrong-code"); // a 2xx, still pending
            s.active = true; s.lastUse = System.currentTimeMillis(); return sessionJson(token, s.user, false);
        }
        if (p.length == 1 && head.equals("logout")) { if (token != null) sessions.remove(token); return new JsonArray(); }
        if (!(put && head.equals("transports"))) { // the app sends that one PUT without any headers
            if (!hasSession(token)) throw new Fail(401, "no active session"); // no challenge: loopj would retry with Basic
            sessions.get(token).lastUse = System.currentTimeMillis();
        }
        switch (head) {
            case "devices": {
                if (p.length == 1) return devices;
                JsonObject d = find(devices, p[1]);
                if (d == null) throw new Fail(404, "no device " + p[1]);
                if (put) {
                    Map<String, String> f = form(body);
                    String armed = String.valueOf(f.get("armed"));
                    if (!armed.matches("true|false")) throw new Fail(400, "bad armed");
                    d.addProperty("armed", armed.equals("true"));
                    if (armed.equals("true")) { // store the armed centre apart from the last known position
                        d.addProperty("armedRadius", num(f, "armed-radius"));
                        if (f.containsKey("armed-latitude")) d.addProperty("armedLatitude", num(f, "armed-latitude"));
                        if (f.containsKey("armed-longitude")) d.addProperty("armedLongitude", num(f, "armed-longitude"));
                    }
                    return d;
                }
                if (p.length == 2) return d;
                if (what.equals("messages")) {
                    List<JsonElement> res = new ArrayList<>();
                    long from = q.containsKey("start") ? time(q.get("start")) : Long.MIN_VALUE;
                    long to = q.containsKey("stop") ? time(q.get("stop")) : Long.MAX_VALUE;
                    for (JsonElement l : arr(locations, p[1])) if (timeOf(l) >= from && timeOf(l) <= to) res.add(l);
                    res.sort(Comparator.comparingLong(PortalServer::timeOf));
                    JsonArray a = new JsonArray(); res.stream().limit(count(q)).forEach(a::add); return a;
                }
                return newest(p[1], count(q));
            }
            case "activities": {
                if (p.length == 1) return newest(null, count(q));
                JsonObject t = find(trips, p[1]);
                if (t == null) throw new Fail(404, "no trip " + p[1]);
                if (p.length == 3) return arr(t, "points");
                if (put) {
                    Map<String, String> f = form(body);
                    if (f.containsKey("private")) t.addProperty("isPrivate", Boolean.parseBoolean(f.get("private")));
                    if (f.containsKey("remarks")) t.addProperty("remarks", f.get("remarks"));
                }
                return withoutPoints(t);
            }
            default: {
                if (p.length == 1) return transports;
                JsonObject t = find(transports, p[1]);
                if (t == null) throw new Fail(404, "no transport " + p[1]);
                if (!put) return t;
                String state;
                try { state = JsonParser.parseString(body).getAsJsonObject().get("state").getAsString(); }
                catch (RuntimeException e) { throw new Fail(400, "bad body"); }
                if (!state.matches("[12]")) throw new Fail(400, "bad state " + state);
                t.addProperty("state", state.equals("1") ? "started" : "tested");
                JsonObject s = new JsonObject(), o = new JsonObject();
                for (String k : t.keySet()) s.addProperty(k, str(t, k)); // every value as a string
                o.add("securitasTransport", s); return o;
            }
        }
    }

    /** The trips (of one device, or all when deviceId is null), newest first, at most count, without points. */
    private JsonArray newest(String deviceId, int count) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement t : trips) if (deviceId == null || str(t.getAsJsonObject(), "deviceId").equals(deviceId)) list.add(t);
        list.sort(Comparator.comparingLong(PortalServer::timeOf).reversed());
        JsonArray a = new JsonArray();
        for (int i = 0; i < list.size() && i < count; i++) a.add(withoutPoints(list.get(i).getAsJsonObject()));
        return a;
    }
}
