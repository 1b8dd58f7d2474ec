/*
 * Stand-in for the dispatch backend, written for this project (not the real service). It answers
 * the signed form POSTs the app's JSONManager sends to /api/taxi/<name> with the JSON fields
 * JSONManager reads, serves the photo paths from one placeholder PNG, and runs the push side
 * (PushServer). State lives in memory, seeded from data.json. A customer's request or
 * cancellation comes from the console ("offer <serviceId>", "cancel <serviceId>") or from
 * offer()/cancel() when a test runs it in-process.
 */
package com.alravia.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DispatchServer {

    static final String HOST = "127.0.0.1";
    /** Taxi fields another party may see (around list, stop/zone queues, a service's taxi). */
    private static final String[] TAXI_PUBLIC = {"id", "name", "msisdn", "license", "licenseCity", "photo",
            "status", "regstatus", "location", "car"};
    private static final String[] BUSINESS_KEYS = {"id", "name", "photo", "fleet", "msisdn", "pool", "zone"};
    private static final List<String> TAXI_STATUSES = Arrays.asList("OFF", "ON", "BUSY", "WAIT", "INCO", "ONGO", "STOP");
    private static final List<String> ENDED = Arrays.asList("FINISH", "CANCEL_U", "CANCEL_T", "CANCEL_B", "CLIENT_NF");
    private static final List<String> MESSAGE_STATUSES = Arrays.asList("UNREAD", "READ", "DEL");

    /** An error answered as HTTP 500 {"code": N}, the way JSONManager.readJSON reads it. */
    static class ApiError extends Exception {
        final int code;
        ApiError(int code) { super("code " + code); this.code = code; }
    }

    private static class Session {
        final String id, secret, taxiId;
        long lastSequence = Long.MIN_VALUE;
        Session(String id, String secret, String taxiId) { this.id = id; this.secret = secret; this.taxiId = taxiId; }
    }

    private final int minVersion;
    private final JSONObject business;
    private final Map<String, JSONObject> taxis = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> services = new LinkedHashMap<String, JSONObject>();
    private final Map<Integer, JSONObject> stops = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> zones = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> messages = new LinkedHashMap<Integer, JSONObject>();
    /** Check-in queues, taxi ids in arrival order, per stop id and per zone id. */
    private final Map<Integer, List<String>> stopQueues = new HashMap<Integer, List<String>>();
    private final Map<Integer, List<String>> zoneQueues = new HashMap<Integer, List<String>>();
    /** taxi id -> the service it is doing (assigned, ongoing, or just cancelled by the customer). */
    private final Map<String, String> current = new HashMap<String, String>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, String> pushTokens = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] placeholder;

    private HttpServer http;
    private PushServer push;
    private boolean verbose;

    public DispatchServer() throws Exception {
        this("stubs/backend/data.json");
    }

    /** Loads the data file; placeholder.png is read from the same folder. */
    public DispatchServer(String dataPath) throws Exception {
        File dataFile = new File(dataPath);
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        File png = new File(dataFile.getAbsoluteFile().getParentFile(), "placeholder.png");
        placeholder = png.isFile() ? Files.readAllBytes(png.toPath()) : null;
        minVersion = data.optInt("minVersion", 0);
        business = data.getJSONObject("business");
        JSONArray a = data.getJSONArray("taxis");
        for (int i = 0; i < a.length(); i++) taxis.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
        a = data.getJSONArray("stops");
        for (int i = 0; i < a.length(); i++) {
            JSONObject s = a.getJSONObject(i);
            stops.put(s.getInt("id"), s);
            stopQueues.put(s.getInt("id"), ids(s.optJSONArray("queue")));
            s.remove("queue");
        }
        a = data.getJSONArray("zones");
        for (int i = 0; i < a.length(); i++) {
            JSONObject z = a.getJSONObject(i);
            zones.put(z.getInt("id"), z);
            zoneQueues.put(z.getInt("id"), ids(z.optJSONArray("queue")));
            z.remove("queue");
        }
        a = data.getJSONArray("messages");
        for (int i = 0; i < a.length(); i++) messages.put(a.getJSONObject(i).getInt("id"), a.getJSONObject(i));
        a = data.getJSONArray("services");
        for (int i = 0; i < a.length(); i++) {
            JSONObject s = a.getJSONObject(i);
            services.put(s.getString("id"), s);
            String st = s.getString("status");
            if (s.has("taxi") && !s.optBoolean("scheduled") && (st.equals("ASSIGNED") || st.equals("ONGOING")))
                current.put(s.getString("taxi"), s.getString("id"));
        }
    }

    private static List<String> ids(JSONArray a) throws Exception {
        List<String> l = new ArrayList<String>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.getString(i));
        return l;
    }

    // ---------------------------------------------------------------- lifecycle

    /** Binds both servers to 127.0.0.1; port 0 takes any free port (see the getters). */
    public void start(int httpPort, int pushPort) throws IOException {
        push = new PushServer(this);
        push.start(pushPort);
        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        http.createContext("/api/taxi/", this::handleApi);
        http.createContext("/taxiphoto/", this::handlePhoto);
        http.createContext("/businessphoto/", this::handlePhoto);
        http.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (push != null) push.stop();
    }

    public int getHttpPort() { return http.getAddress().getPort(); }

    public int getPushPort() { return push.getPort(); }

    // ---------------------------------------------------------------- customer side

    /**
     * A customer asks for a ride: pushes the (unassigned, searching or pending) service to every
     * taxi with a push connection. Returns how many connections got it, or -1 when the service is
     * unknown or can't be offered.
     */
    public synchronized int offer(String serviceId) {
        try {
            JSONObject s = services.get(serviceId);
            if (s == null || s.has("taxi")) return -1;
            String st = s.getString("status");
            if (!st.equals("SEARCHING") && !st.equals("PENDING")) return -1;
            if (!s.optBoolean("scheduled")) s.put("date", isoNow());
            return push.sendAll("service", serviceXml(s));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The customer cancels: the service becomes CANCEL_U; when it is a taxi's service in progress
     * that taxi gets a service_canceled push. False when unknown or already ended.
     */
    public synchronized boolean cancel(String serviceId) {
        try {
            JSONObject s = services.get(serviceId);
            if (s == null || ENDED.contains(s.getString("status"))) return false;
            s.put("status", "CANCEL_U");
            String taxi = s.optString("taxi", null);
            if (taxi != null && serviceId.equals(current.get(taxi)))
                push.send(taxi, "service_canceled", "<service_canceled><id>" + esc(serviceId) + "</id></service_canceled>");
            return true;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- read-back for tests

    public synchronized String getTaxiStatus(String taxiId) {
        return taxis.containsKey(taxiId) ? taxis.get(taxiId).optString("status", null) : null;
    }

    /** {latitude, longitude} last reported, or null. */
    public synchronized double[] getTaxiPosition(String taxiId) {
        JSONObject l = taxis.containsKey(taxiId) ? taxis.get(taxiId).optJSONObject("location") : null;
        return l == null ? null : new double[] {l.optDouble("latitude"), l.optDouble("longitude")};
    }

    /** Id of the stop the taxi is checked in at, 0 when none. */
    public synchronized int getStopCheckIn(String taxiId) { return queueOf(stopQueues, taxiId); }

    /** Id of the zone the taxi is checked in at, 0 when none. */
    public synchronized int getZoneCheckIn(String taxiId) { return queueOf(zoneQueues, taxiId); }

    public synchronized String getServiceStatus(String serviceId) {
        return services.containsKey(serviceId) ? services.get(serviceId).optString("status", null) : null;
    }

    public synchronized String getMessageStatus(int messageId) {
        return messages.containsKey(messageId) ? messages.get(messageId).optString("status", null) : null;
    }

    public int getPushConnections(String taxiId) { return push.count(taxiId); }

    /** The taxi's sessions end, as when they expire: its next signed call gets code 2. */
    public synchronized void expireSessions(String taxiId) {
        for (Iterator<Session> i = sessions.values().iterator(); i.hasNext(); )
            if (i.next().taxiId.equals(taxiId)) i.remove();
    }

    /** The driver changes the password (on the backend's web page): the sessions end with it. */
    public synchronized void changePassword(String taxiId, String password) throws Exception {
        taxis.get(taxiId).put("password", password);
        expireSessions(taxiId);
    }

    /** Whether the taxi has an open session (logged in and not logged out). */
    public synchronized boolean isLoggedIn(String taxiId) {
        for (Session s : sessions.values()) if (s.taxiId.equals(taxiId)) return true;
        return false;
    }

    // ---------------------------------------------------------------- HTTP

    private void handlePhoto(HttpExchange ex) throws IOException {
        if (placeholder == null || !ex.getRequestURI().getPath().endsWith(".png")) {
            reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(ex, 200, "image/png", placeholder);
        }
    }

    private void handleApi(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/api/taxi/".length());
        int status = 200;
        String body;
        try {
            if (!"POST".equals(ex.getRequestMethod())) throw new ApiError(1);
            Map<String, String> p = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            synchronized (this) {
                body = call(name, p).toString();
            }
        } catch (ApiError e) {
            status = 500;
            body = "{\"code\":" + e.code + "}";
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = "{\"code\":1}";
        }
        if (verbose) System.out.println("POST /api/taxi/" + name + " -> " + status + " " + body);
        reply(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return p;
    }

    /** As JSONManager.getSignature: md5 hex of the sorted "name=value" strings, then the secret. */
    static String signature(Map<String, String> params, String secret) throws Exception {
        List<String> pairs = new ArrayList<String>();
        for (Map.Entry<String, String> e : params.entrySet())
            if (!"sig".equals(e.getKey())) pairs.add(e.getKey() + "=" + e.getValue());
        Collections.sort(pairs);
        StringBuilder sb = new StringBuilder();
        for (String s : pairs) sb.append(s);
        sb.append(secret);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    // ---------------------------------------------------------------- API

    private JSONObject call(String name, Map<String, String> p) throws Exception {
        if ("login".equals(name)) return login(p);
        Session session = sessions.get(p.get("sessionid"));
        if (session == null) throw new ApiError(2);
        if (!signature(p, session.secret).equals(p.get("sig"))) throw new ApiError(4);
        long seq;
        try {
            seq = Long.parseLong(p.get("sequence"));
        } catch (NumberFormatException e) {
            throw new ApiError(3);
        }
        if (seq <= session.lastSequence) throw new ApiError(3);
        session.lastSequence = seq;

        String me = session.taxiId;
        JSONObject taxi = taxis.get(me);
        JSONObject ok = new JSONObject();
        switch (name) {
            case "logout":
                sessions.remove(session.id);
                leave(stopQueues, me);
                leave(zoneQueues, me);
                taxi.put("status", "OFF");
                return ok;
            case "get":
                return taxiJson(taxi, null);
            case "businessget":
                return new JSONObject(business, BUSINESS_KEYS);
            case "status": {
                String st = p.get("status");
                if (!TAXI_STATUSES.contains(st)) throw new ApiError(1);
                JSONObject loc = new JSONObject();
                loc.put("latitude", number(p, "lat"));
                loc.put("longitude", number(p, "long"));
                taxi.put("status", st);
                taxi.put("location", loc);
                return ok;
            }
            case "pushtoken": {
                if (!"REG".equals(taxi.optString("regstatus"))) throw new ApiError(100);
                String token = String.format("%06d", random.nextInt(1000000));
                pushTokens.put(me, token);
                JSONObject o = new JSONObject();
                o.put("host", HOST);
                o.put("port", push.getPort());
                o.put("id", me);
                o.put("token", token);
                return o;
            }
            case "serviceaccept":
            case "servicescheduledaccept": {
                boolean scheduled = name.equals("servicescheduledaccept");
                JSONObject s = service(p.get("id"));
                String owner = s.optString("taxi", null), st = s.getString("status");
                if (owner != null && !owner.equals(me)) throw new ApiError(11);
                if (owner == null ? !(st.equals("SEARCHING") || st.equals("PENDING"))
                        : !(st.equals("ASSIGNED") || st.equals("PENDING"))) throw new ApiError(10);
                if (scheduled && !s.optBoolean("scheduled")) throw new ApiError(10);
                s.put("taxi", me);
                s.put("status", "ASSIGNED");
                if (!scheduled) begin(me, s);
                return ok;
            }
            case "servicescheduledbegin": {
                JSONObject s = service(p.get("id"));
                String st = s.getString("status");
                if (!me.equals(s.optString("taxi", null)) || !s.optBoolean("scheduled")
                        || !(st.equals("ASSIGNED") || st.equals("PENDING"))) throw new ApiError(10);
                s.put("status", "ASSIGNED");
                begin(me, s);
                return ok;
            }
            case "serviceget":
                return serviceJson(currentService(me));
            case "servicebegin": {
                JSONObject s = currentService(me);
                if (!"ASSIGNED".equals(s.getString("status"))) throw new ApiError(10);
                s.put("status", "ONGOING");
                taxi.put("status", "ONGO");
                return ok;
            }
            case "servicecancel":
                return end(me, "CANCEL_T");
            case "serviceclientnf":
                return end(me, "CLIENT_NF");
            case "servicefinish":
                return end(me, "FINISH");
            case "servicehistorylist":
            case "servicescheduledlist":
            case "servicepoollist": {
                JSONArray list = new JSONArray();
                for (JSONObject s : services.values()) {
                    String st = s.getString("status"), owner = s.optString("taxi", null);
                    boolean in = name.equals("servicehistorylist") ? me.equals(owner) && ENDED.contains(st)
                            : name.equals("servicescheduledlist") ? me.equals(owner) && s.optBoolean("scheduled")
                                    && (st.equals("ASSIGNED") || st.equals("PENDING")) && !s.getString("id").equals(current.get(me))
                            : owner == null && s.optBoolean("pool") && (st.equals("SEARCHING") || st.equals("PENDING"));
                    if (in) list.put(serviceJson(s));
                }
                return new JSONObject().put("service", list);
            }
            case "aroundget": {
                JSONArray list = new JSONArray();
                for (JSONObject t : taxis.values())
                    if (!t.getString("id").equals(me) && t.has("location") && t.has("status")) list.put(taxiJson(t, TAXI_PUBLIC));
                return new JSONObject().put("taxi", list);
            }
            case "stoplist": {
                JSONArray list = new JSONArray();
                for (JSONObject s : stops.values()) {
                    JSONObject o = new JSONObject(s, new String[] {"id", "name", "location", "fleet", "range"});
                    list.put(o.put("num", stopQueues.get(s.getInt("id")).size()));
                }
                return new JSONObject().put("stop", list);
            }
            case "zonelist": {
                boolean vertex = "1".equals(p.get("vertexs"));
                JSONArray list = new JSONArray();
                for (JSONObject z : zones.values()) {
                    JSONObject o = new JSONObject(z, vertex ? new String[] {"id", "name", "color", "vertex"}
                            : new String[] {"id", "name", "color"});
                    list.put(o.put("num", zoneQueues.get(z.getInt("id")).size()));
                }
                return new JSONObject().put("zone", list);
            }
            case "stopget":
                return queueJson(stopQueues, place(stops, p));
            case "zoneget":
                return queueJson(zoneQueues, place(zones, p));
            case "stopcheckin": {
                int id = place(stops, p);
                if (!stopQueues.get(id).contains(me)) {
                    leave(stopQueues, me);
                    stopQueues.get(id).add(me);
                }
                taxi.put("status", "STOP");
                return queueJson(stopQueues, id);
            }
            case "zonecheckin": {
                int id = place(zones, p);
                if (!zoneQueues.get(id).contains(me)) {
                    leave(zoneQueues, me);
                    zoneQueues.get(id).add(me);
                }
                return queueJson(zoneQueues, id);
            }
            case "stopcheckout":
                leave(stopQueues, me);
                if ("STOP".equals(taxi.optString("status"))) taxi.put("status", "ON");
                return ok;
            case "zonecheckout":
                leave(zoneQueues, me);
                return ok;
            case "messagelist": {
                boolean minimize = "1".equals(p.get("minimize"));
                JSONArray list = new JSONArray();
                for (JSONObject m : messages.values())
                    if (me.equals(m.optString("taxi")) && !"DEL".equals(m.optString("status")))
                        list.put(new JSONObject(m, minimize ? new String[] {"id", "title", "status"}
                                : new String[] {"id", "title", "text", "status"}));
                return new JSONObject().put("message", list);
            }
            case "messageupdate": {
                JSONObject m = messages.get((int) number(p, "id"));
                if (m == null || !me.equals(m.optString("taxi")) || !MESSAGE_STATUSES.contains(p.get("status")))
                    throw new ApiError(1);
                m.put("status", p.get("status"));
                return ok;
            }
            default:
                throw new ApiError(1);
        }
    }

    private JSONObject login(Map<String, String> p) throws Exception {
        int version;
        try {
            version = Integer.parseInt(p.get("version"));
        } catch (NumberFormatException e) {
            version = -1;
        }
        if (version < minVersion) throw new ApiError(70);
        JSONObject taxi = null;
        for (JSONObject t : taxis.values())
            if (t.has("password") && t.optString("msisdn").equals(p.get("msisdn"))) taxi = t;
        if (taxi == null || !taxi.getString("password").equals(p.get("password"))) throw new ApiError(5);
        if (taxi.optBoolean("banned")) throw new ApiError(666);
        String id = taxi.getString("id");
        // Earlier sessions stay open: the app's threads each log in again when a session ends.
        Session s = new Session(randomHex(16), randomHex(16), id);
        sessions.put(s.id, s);
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("sessionId", s.id);
        o.put("sessionSecret", s.secret);
        return o;
    }

    /** The service becomes the taxi's current one; it leaves its stop and zone queues. */
    private void begin(String me, JSONObject s) throws Exception {
        current.put(me, s.getString("id"));
        taxis.get(me).put("status", "INCO");
        leave(stopQueues, me);
        leave(zoneQueues, me);
    }

    private JSONObject end(String me, String status) throws Exception {
        JSONObject s = currentService(me);
        String st = s.getString("status");
        if (!st.equals("ASSIGNED") && !st.equals("ONGOING")) throw new ApiError(10);
        s.put("status", status);
        current.remove(me);
        taxis.get(me).put("status", "ON");
        return new JSONObject();
    }

    private JSONObject currentService(String me) throws ApiError {
        String id = current.get(me);
        if (id == null) throw new ApiError(10);
        return services.get(id);
    }

    private JSONObject service(String id) throws ApiError {
        JSONObject s = id == null ? null : services.get(id);
        if (s == null) throw new ApiError(10);
        return s;
    }

    private static int place(Map<Integer, JSONObject> places, Map<String, String> p) throws ApiError {
        int id = (int) number(p, "id");
        if (!places.containsKey(id)) throw new ApiError(1);
        return id;
    }

    private static double number(Map<String, String> p, String key) throws ApiError {
        try {
            return Double.parseDouble(p.get(key));
        } catch (RuntimeException e) {
            throw new ApiError(1);
        }
    }

    private static void leave(Map<Integer, List<String>> queues, String taxiId) {
        for (List<String> q : queues.values()) q.remove(taxiId);
    }

    private static int queueOf(Map<Integer, List<String>> queues, String taxiId) {
        for (Map.Entry<Integer, List<String>> e : queues.entrySet())
            if (e.getValue().contains(taxiId)) return e.getKey();
        return 0;
    }

    private JSONObject queueJson(Map<Integer, List<String>> queues, int id) throws Exception {
        JSONArray list = new JSONArray();
        for (String t : queues.get(id)) list.put(taxiJson(taxis.get(t), TAXI_PUBLIC));
        return new JSONObject().put("taxi", list);
    }

    /** keys null: the driver's own full record, without the login secrets. */
    private static JSONObject taxiJson(JSONObject t, String[] keys) throws Exception {
        JSONObject o = keys != null ? new JSONObject(t, keys) : new JSONObject(t.toString());
        o.remove("password");
        o.remove("banned");
        return o;
    }

    private JSONObject serviceJson(JSONObject s) throws Exception {
        JSONObject o = new JSONObject(s.toString());
        o.remove("taxi");
        String taxi = s.optString("taxi", null);
        if (taxi != null && taxis.containsKey(taxi)) o.put("taxi", taxiJson(taxis.get(taxi), TAXI_PUBLIC));
        o.put("business", new JSONObject(business, BUSINESS_KEYS));
        return o;
    }

    /** The offer as xml/ServiceHandler reads it (one line: PushConnection joins the lines). */
    private String serviceXml(JSONObject s) throws Exception {
        JSONObject pick = s.getJSONObject("pickuppoint"), user = s.optJSONObject("user");
        StringBuilder x = new StringBuilder("<service>");
        tag(x, "id", s.getString("id"));
        tag(x, "status", s.getString("status"));
        tag(x, "details", s.optString("details"));
        tag(x, "scheduled", s.optBoolean("scheduled"));
        tag(x, "pool", s.optBoolean("pool"));
        tag(x, "eurotaxi", s.optBoolean("eurotaxi"));
        tag(x, "creditCard", s.optBoolean("creditCard"));
        tag(x, "specialdestination", s.optInt("specialdestination"));
        tag(x, "date", s.getString("date"));
        x.append("<pickuppoint>");
        tag(x, "latitude", pick.getDouble("latitude"));
        tag(x, "longitude", pick.getDouble("longitude"));
        tag(x, "address", pick.optString("address"));
        x.append("</pickuppoint>");
        if (user != null) {
            x.append("<user>");
            tag(x, "id", user.getString("id"));
            tag(x, "name", user.optString("name"));
            tag(x, "msisdn", user.optString("msisdn"));
            tag(x, "karma", user.optInt("karma"));
            x.append("</user>");
        }
        x.append("<business>");
        tag(x, "id", business.getInt("id"));
        tag(x, "name", business.getString("name"));
        tag(x, "msisdn", business.optString("msisdn"));
        tag(x, "photo", business.optString("photo"));
        x.append("</business>");
        return x.append("</service>").toString();
    }

    private static void tag(StringBuilder x, String name, Object value) {
        x.append('<').append(name).append('>').append(esc(String.valueOf(value))).append("</").append(name).append('>');
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", " ");
    }

    private static String isoNow() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    /** For PushServer: does this login_push carry the token last handed out to that taxi? */
    synchronized boolean pushLoginValid(String taxiId, String token) {
        return token != null && token.equals(pushTokens.get(taxiId));
    }

    // ---------------------------------------------------------------- console

    /** args: [httpPort [pushPort [dataFile]]], defaults 8080 8081 stubs/backend/data.json. */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int pushPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        DispatchServer server = new DispatchServer(args.length > 2 ? args[2] : "stubs/backend/data.json");
        server.verbose = true;
        server.start(httpPort, pushPort);
        System.out.println("Dispatch stand-in: http://" + HOST + ":" + server.getHttpPort() + " push " + HOST + ":"
                + server.getPushPort() + ". Commands: offer <serviceId> | cancel <serviceId>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w.length == 2 && w[0].equals("offer")) {
                int n = server.offer(w[1]);
                System.out.println(n < 0 ? "cannot offer " + w[1] : "offered " + w[1] + " to " + n + " connection(s)");
            } else if (w.length == 2 && w[0].equals("cancel")) {
                System.out.println(server.cancel(w[1]) ? "cancelled " + w[1] : "cannot cancel " + w[1]);
            } else if (!line.trim().isEmpty()) {
                System.out.println("commands: offer <serviceId> | cancel <serviceId>");
            }
        }
        Thread.currentThread().join(); // stdin closed: keep serving until killed
    }
}
