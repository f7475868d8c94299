// Stand-in for the SITI API server, the bus schedule API and Google's web APIs, which can't be had here;
// one JDK HttpServer on 127.0.0.1:8765 (the port settings.xml names) that computes every answer from the
// request and the JSON files in stubs/data. Tests call ensureStarted(); main() runs it on its own.
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    public static final int DEFAULT_PORT = 8765;
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final List<String> FLOW = Arrays.asList("finding", "accepted", "on_trip", "finished");
    private static StandInServer instance;

    private final int port;
    private final HttpServer http;   // null: the port was already served (by another class loader or process)
    private ExecutorService pool;
    private final List<Route> routes = new ArrayList<>();
    private boolean log;
    /** While set, every request gets the HTML page of a gateway whose API behind it is down. */
    public volatile boolean gatewayDown;
    // data files
    private JsonObject tariff, plates;
    private JsonArray places, drivers, cities, schedules, parking, seedTrips;
    // state, all guarded by this
    private final long startMillis = System.currentTimeMillis();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private int nextOrderId = 1001, imageSeq;
    private final Map<String, String> fcmTokens = new HashMap<>();
    private final Map<String, JsonObject> profiles = new HashMap<>();
    private final Map<String, Object[]> images = new HashMap<>();   // file -> {content type, bytes}

    private static final class Order {
        int id;
        String passenger, from, to, note, price, step = "finding";
        double fromLat, fromLng, toLat, toLng, drvLat, drvLng;
        long created;
        JsonObject driver;
        Float rating;
    }

    // ---------------------------------------------------------------- start / stop

    /** Starts the server once per JVM; on a BindException it already runs, and a port-only handle is returned. */
    public static synchronized StandInServer ensureStarted() {
        if (instance == null) instance = start(Integer.getInteger("standin.port", DEFAULT_PORT), true);
        return instance;
    }

    static StandInServer start(int port, boolean daemon) {
        try {
            return new StandInServer(port, daemon);
        } catch (BindException e) {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, false);
        if (s.http == null) {
            System.err.println("port " + s.port + " is already in use");
            System.exit(1);
        }
        s.log = true;
        System.out.println("Stand-in server at " + s.baseUrl() + " (siti/, bus/, google/; data in " + dataDir() + ")");
    }

    private StandInServer(int port) {
        this.port = port;
        this.http = null;
    }

    private StandInServer(int port, boolean daemon) throws IOException {
        this.port = port;
        loadData();
        addRoutes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        // The dispatcher thread inherits daemon-ness from the thread that starts it: daemon under tests.
        Thread starter = new Thread(http::start, "standin-start");
        starter.setDaemon(daemon);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int port() {
        return port;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
        }
        synchronized (StandInServer.class) {
            if (instance == this) instance = null;
        }
    }

    // ---------------------------------------------------------------- data

    static File dataDir() {
        String p = System.getProperty("standin.data");
        if (p != null) return new File(p);
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/data");
            if (new File(f, "places.json").isFile()) return f;
        }
        throw new IllegalStateException("stubs/data not found above " + new File("").getAbsolutePath() + "; set -Dstandin.data");
    }

    private static JsonObject readJson(String name) throws IOException {
        byte[] b = Files.readAllBytes(new File(dataDir(), name).toPath());
        return JsonParser.parseString(new String(b, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void loadData() throws IOException {
        tariff = readJson("tariff.json");
        places = readJson("places.json").getAsJsonArray("places");
        drivers = readJson("drivers.json").getAsJsonArray("drivers");
        JsonObject bus = readJson("bus.json");
        cities = bus.getAsJsonArray("cities");
        schedules = bus.getAsJsonArray("schedules");
        plates = readJson("vehicle_tax.json").getAsJsonObject("plates");
        parking = readJson("parking.json").getAsJsonArray("areas");
        seedTrips = readJson("history.json").getAsJsonArray("trips");
    }

    private double setting(String key) {
        return tariff.get(key).getAsDouble();
    }

    // ---------------------------------------------------------------- tiny HTTP + JSON helpers

    private interface Handler {
        Reply handle(Req q) throws IOException;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final class Req {
        final HttpExchange ex;
        final String method, path;
        final Map<String, String> query = new HashMap<>();
        final List<String> groups = new ArrayList<>();
        final byte[] body;
        private JsonObject json;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            String raw = ex.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                int i = kv.indexOf('=');
                if (!kv.isEmpty()) query.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) out.write(buf, 0, n);
            body = out.toByteArray();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String param(String key) {
            return query.containsKey(key) ? query.get(key).trim() : "";
        }

        JsonObject json() {
            if (json != null) return json;
            JsonElement e;
            try {
                e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException x) {
                throw new IllegalArgumentException("malformed JSON body");
            }
            if (!e.isJsonObject()) throw new IllegalArgumentException("a JSON object body is expected");
            return json = e.getAsJsonObject();
        }

        double num(String key) {
            JsonElement e = json().get(key);
            try {
                double d = e.getAsDouble();
                if (!Double.isNaN(d) && !Double.isInfinite(d)) return d;
            } catch (RuntimeException ignored) {
                // reported below
            }
            throw new IllegalArgumentException((e == null || e.isJsonNull() ? "missing " : "bad number in ") + key);
        }

        int integer(String key) {
            double d = num(key);
            if (d != Math.rint(d)) throw new IllegalArgumentException("bad integer in " + key);
            return (int) d;
        }

        /** The trimmed text of a value ("" when absent); a number gives its text ("1", not "1.0"). */
        String str(String key) {
            JsonElement e = json().get(key);
            if (e == null || e.isJsonNull()) return "";
            if (!e.isJsonPrimitive()) return e.toString();
            String s = e.getAsString().trim();
            return e.getAsJsonPrimitive().isNumber() && s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return s;
        }
    }

    /** A JSON object from key/value pairs; values go through Gson (null stays null). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE
                    : v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    private static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    private static Reply json(int status, JsonElement e) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply siti(int code, String message, JsonElement data) {
        return json(code, obj("code", code, "message", message, "data", data));
    }

    private static Reply siti(int code, String message) {
        return siti(code, message, null);
    }

    private static Reply bus(int status, JsonArray data) {
        return json(status, obj("status", status, "data", data));
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double d(JsonObject o, String key) {
        return o.get(key).getAsDouble();
    }

    private static boolean has(String text, String part) {
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private static String coord(double v) {
        return String.format(Locale.US, "%.6f", v);
    }

    // ---------------------------------------------------------------- dispatch

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        Reply r;
        try {
            Req q = new Req(ex);
            r = gatewayDown ? new Reply(502, "text/html", "<html><body><h1>502 Bad Gateway</h1></body></html>"
                    .getBytes(StandardCharsets.UTF_8)) : dispatch(q);
        } catch (IllegalArgumentException b) {      // a bad request, e.g. a missing or malformed value
            r = error(path, 400, b.getMessage());
        } catch (RuntimeException | IOException e) {
            r = error(path, 500, e.toString());
        }
        if (log) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    private synchronized Reply dispatch(Req q) throws IOException {
        boolean pathKnown = false;
        for (Route rt : routes) {
            Matcher m = rt.path.matcher(q.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!rt.method.equals(q.method)) continue;
            for (int i = 1; i <= m.groupCount(); i++) q.groups.add(decode(m.group(i)).trim());
            return rt.handler.handle(q);
        }
        return pathKnown ? error(q.path, 405, q.method + " is not allowed here")
                : error(q.path, 404, "no such endpoint: " + q.path);
    }

    /**
     * Here a bad /google/ request gets HTTP 400 and an unknown /google/ path gets 404. Google's
     * web APIs answer a bad request with HTTP 200 and put the status only in the body, as the
     * Google handlers below do.
     */
    private static Reply error(String path, int code, String message) {
        if (path.startsWith("/bus/")) return json(code, obj("status", code, "message", message, "data", new JsonArray()));
        if (path.startsWith("/google/")) {
            return json(code, obj("status", code == 404 ? "NOT_FOUND" : "INVALID_REQUEST", "error_message", message));
        }
        return siti(code, message);
    }

    private void route(String method, String path, Handler h) {
        routes.add(new Route(method, path, h));
    }

    private void addRoutes() {
        String p = "/siti/v1/passenger/", o = "/siti/v1/order/", g = "/google/maps/api/";
        route("POST", p + "fcm", this::fcm);
        route("GET", p + "fcm/([^/]+)", this::fcmGet);
        route("POST", p + "geocode", this::geocode);
        route("POST", p + "update/profile", this::profile);
        route("POST", p + "upload/image", this::upload);
        route("GET", p + "image/([^/]+)", this::image);
        route("POST", o + "price", this::price);
        route("POST", o + "new", this::newOrder);
        route("GET", o + "check/([^/]+)", this::check);
        route("POST", o + "tracking", this::tracking);
        route("POST", o + "cancel", this::cancel);
        route("POST", o + "rate", this::rate);
        route("POST", o + "history", this::history);
        route("POST", "/siti/v1/driver/step", this::driverStep);
        route("GET", "/siti/v1/pajak/?([^/]*)", this::pajak);
        route("GET", "/siti/v1/parking", this::parking);
        route("GET", "/siti/v1/nearby", this::nearby);
        route("GET", "/bus/v1/bis/(?:source|destination)/?([^/]*)", this::citySuggest);
        route("POST", "/bus/v1/bis", this::busSearch);
        route("GET", g + "place/autocomplete/json", this::autocomplete);
        route("GET", g + "place/details/json", this::details);
        route("GET", g + "directions/json", this::directions);
        route("GET", g + "distancematrix/json", this::matrix);
    }

    // ---------------------------------------------------------------- SITI: passenger

    private Reply fcm(Req q) {
        String phone = q.str("passenger_phone"), token = q.str("passenger_fcm");
        if (phone.isEmpty() || token.isEmpty()) return siti(400, "passenger_phone and passenger_fcm are required");
        fcmTokens.put(phone, token);
        return siti(200, "fcm updated", obj("passenger_phone", phone, "passenger_fcm", token));
    }

    private Reply fcmGet(Req q) {
        String phone = q.groups.get(0), token = fcmTokens.get(phone);
        return token == null ? siti(404, "no token for this phone")
                : siti(200, "fcm token", obj("passenger_phone", phone, "passenger_fcm", token));
    }

    private JsonObject nearestPlace(double lat, double lng, double withinKm) {
        JsonObject best = null;
        for (JsonElement e : places) {
            double km = Geo.km(lat, lng, d(e.getAsJsonObject(), "lat"), d(e.getAsJsonObject(), "lng"));
            if (km <= withinKm) {
                best = e.getAsJsonObject();
                withinKm = km;
            }
        }
        return best;
    }

    private Reply geocode(Req q) {
        JsonObject pl = nearestPlace(q.num("passenger_latitude"), q.num("passenger_longitude"), 1.0);
        return siti(200, pl == null ? "no known place within 1 km" : "address found",
                obj("address", pl == null ? "error" : s(pl, "address")));
    }

    private Reply profile(Req q) {
        String id = q.str("passenger_id");
        if (id.isEmpty()) return siti(400, "passenger_id is required");
        JsonObject stored = obj("user_phone", q.str("passenger_phone"), "user_name", q.str("passenger_name"),
                "user_email", q.str("passenger_email"));
        profiles.put(id, stored);
        return siti(200, "profile updated", stored);
    }

    private Reply upload(Req q) {
        Map<String, Part> parts = multipart(q);
        Part id = parts.get("passenger_id"), img = parts.get("image");
        String pid = id == null ? "" : new String(id.data, StandardCharsets.UTF_8).trim();
        if (pid.isEmpty()) return siti(400, "a passenger_id part is required");
        if (img == null || img.data.length == 0) return siti(400, "a non-empty image part is required");
        String type = img.type == null ? "application/octet-stream" : img.type;
        String ext = type.equals("image/jpeg") ? "jpg" : type.matches("image/[a-z]+") ? type.substring(6) : "img";
        String file = "p" + pid.replaceAll("[^A-Za-z0-9_-]", "_") + "-" + (++imageSeq) + "." + ext;
        images.put(file, new Object[]{type, img.data});
        String host = q.header("Host") != null ? q.header("Host") : "127.0.0.1:" + port;
        return siti(200, "image uploaded", obj("user_image", "http://" + host + "/siti/v1/passenger/image/" + file));
    }

    private Reply image(Req q) {
        Object[] img = images.get(q.groups.get(0));
        return img == null ? siti(404, "no such image") : new Reply(200, (String) img[0], (byte[]) img[1]);
    }

    private static final class Part {
        String name, type;
        byte[] data;
    }

    /** Splits a multipart/form-data body at the boundary its Content-Type names; parts by their name. */
    private static Map<String, Part> multipart(Req q) {
        String ct = q.header("Content-Type") == null ? "" : q.header("Content-Type");
        Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(ct);
        if (!ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !m.find()) {
            throw new IllegalArgumentException("multipart/form-data with a boundary is expected");
        }
        byte[] b = q.body, delim = ("--" + m.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        for (int pos = indexOf(b, delim, 0); pos >= 0; ) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') return parts;   // closing delimiter
            start += 2;                                                                         // its CRLF
            int next = indexOf(b, delim, start), headEnd = indexOf(b, new byte[]{'\r', '\n', '\r', '\n'}, start);
            if (next < 0 || headEnd < 0 || headEnd > next) throw new IllegalArgumentException("malformed multipart body");
            Part part = new Part();
            for (String line : new String(b, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                Matcher n = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(lower);
                if (lower.startsWith("content-disposition:") && n.find()) part.name = n.group(1);
                if (lower.startsWith("content-type:")) part.type = lower.substring(13).trim();
            }
            part.data = Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, next - 2));   // minus the CRLF
            if (part.name != null) parts.put(part.name, part);
            pos = next;
        }
        throw new IllegalArgumentException("multipart body without a closing boundary");
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- SITI: orders

    private String limitText() {
        double limit = setting("distance_limit_km");
        return (limit == Math.rint(limit) ? String.valueOf((long) limit) : String.valueOf(limit)) + " km";
    }

    private long fare(double km) {
        double round = setting("round_to");
        return (long) (Math.round((setting("flag_fall") + setting("per_km") * km) / round) * round);
    }

    private Reply price(Req q) {
        double km = Geo.km(q.num("latitude_from"), q.num("longitude_from"), q.num("latitude_to"), q.num("longitude_to"));
        if (km > setting("distance_limit_km")) return siti(200, "too_far", obj("order_distance_limit", limitText()));
        return siti(200, "here is the price", obj("order_price", String.valueOf(fare(km)), "order_distance_limit", limitText()));
    }

    private Reply newOrder(Req q) {
        Order o = new Order();
        o.passenger = q.str("order_id_passenger");
        if (o.passenger.isEmpty()) return siti(400, "order_id_passenger is required");
        o.fromLat = q.num("order_latitude_from");
        o.fromLng = q.num("order_longitude_from");
        o.toLat = q.num("order_latitude_to");
        o.toLng = q.num("order_longitude_to");
        o.from = q.str("order_location_from");
        o.to = q.str("order_location_to");
        o.note = q.str("order_note");
        o.price = q.str("order_price").isEmpty() ? String.valueOf(fare(Geo.km(o.fromLat, o.fromLng, o.toLat, o.toLng)))
                : q.str("order_price");
        o.created = System.currentTimeMillis();
        o.id = nextOrderId++;
        orders.put(o.id, o);
        return siti(200, "Order success", obj("order_id", o.id));
    }

    private Reply check(Req q) {
        Order o = q.groups.get(0).matches("\\d{1,9}") ? orders.get(Integer.parseInt(q.groups.get(0))) : null;
        return o == null ? siti(404, "order not found") : siti(200, o.step, o.driver);
    }

    /** The order named by key in the body, or null when unknown or when the body names another passenger. */
    private Order ownOrder(Req q, String key) {
        Order o = orders.get(q.integer(key));
        String pid = q.str("passenger_id");
        return o == null || (!pid.isEmpty() && !pid.equals(o.passenger)) ? null : o;
    }

    private Reply tracking(Req q) {
        Order o = ownOrder(q, "order_id");
        if (o == null) return siti(404, "order not found for this passenger");
        if (o.driver == null) return siti(400, "no driver assigned yet");
        boolean toPickup = o.step.equals("accepted");
        if (toPickup || o.step.equals("on_trip")) {          // a fixed fraction of the remaining way per call
            double tLat = toPickup ? o.fromLat : o.toLat, tLng = toPickup ? o.fromLng : o.toLng, f = setting("tracking_fraction");
            boolean arrives = Geo.km(o.drvLat, o.drvLng, tLat, tLng) * (1 - f) < 0.02;
            o.drvLat = arrives ? tLat : o.drvLat + (tLat - o.drvLat) * f;
            o.drvLng = arrives ? tLng : o.drvLng + (tLng - o.drvLng) * f;
        }
        return siti(200, o.step, obj("driver_latitude", coord(o.drvLat), "driver_longitude", coord(o.drvLng)));
    }

    private Reply cancel(Req q) {
        Order o = ownOrder(q, "order_id");
        if (o == null) return siti(404, "order not found for this passenger");
        if (FLOW.indexOf(o.step) > 1 || FLOW.indexOf(o.step) < 0) return siti(400, "can't cancel an order that is " + o.step);
        o.step = "canceled";
        return siti(200, "cancel order success", obj("order_id", o.id, "reason_id", q.str("reason_id"),
                "cancel_order_message", q.str("cancel_order_message")));
    }

    private Reply rate(Req q) {
        Order o = ownOrder(q, "rating_id_order");
        double rate = q.num("rating_rate");
        if (o == null) return siti(404, "order not found for this passenger");
        if (!o.step.equals("finished")) return siti(400, "only a finished order can be rated");
        if (o.rating != null) return siti(400, "this order is already rated");
        if (rate <= 0 || rate > 5) return siti(400, "rating_rate must be above 0 and at most 5");
        o.rating = (float) rate;
        return siti(200, "rating saved", obj("order_id", o.id, "rating_rate", o.rating,
                "rating_message", q.str("rating_message")));
    }

    private JsonObject historyItem(int id, String status, long created, JsonObject drv,
                                   String from, String to, String price, String note) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        JsonObject dr = drv == null ? new JsonObject() : drv;
        return obj("status", status, "order_created_at", f.format(new Date(created)), "order_id", id,
                "order_location_from", from, "order_location_to", to, "order_price", price,
                "driver_name", s(dr, "driver_name"), "driver_plate_number", s(dr, "driver_plate_number"),
                "driver_car_number", s(dr, "driver_car_number"), "driver_photo", s(dr, "driver_photo"),
                "taxi_company_name", s(dr, "taxi_company_name"), "order_note", note, "created_millis", created);
    }

    private Reply history(Req q) {
        String id = q.str("id");
        int days = q.integer("days");
        if (!q.str("type").equals("passenger")) return siti(400, "only type \"passenger\" is served");
        if (id.isEmpty() || days < 0) return siti(400, "an id and a non-negative days are required");
        long since = System.currentTimeMillis() - days * 86_400_000L;
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : seedTrips) {
            JsonObject t = e.getAsJsonObject();
            long created = startMillis - (long) (d(t, "age_hours") * 3_600_000L);
            if (!s(t, "passenger_id").equals(id) || created < since) continue;
            items.add(historyItem(t.get("order_id").getAsInt(), s(t, "status"), created, byKey(drivers, "driver_id", s(t, "driver_id")),
                    s(t, "order_location_from"), s(t, "order_location_to"), s(t, "order_price"), s(t, "order_note")));
        }
        for (Order o : orders.values()) {
            if (!o.passenger.equals(id) || o.created < since) continue;
            items.add(historyItem(o.id, o.step, o.created, o.driver, o.from, o.to, o.price, o.note));
        }
        items.sort((a, b) -> a.get("created_millis").equals(b.get("created_millis"))      // newest first
                ? b.get("order_id").getAsInt() - a.get("order_id").getAsInt()
                : Long.compare(b.get("created_millis").getAsLong(), a.get("created_millis").getAsLong()));
        JsonArray out = new JsonArray();
        for (JsonObject it : items) {
            it.remove("created_millis");
            out.add(it);
        }
        return siti(200, out.size() + " orders", out);
    }

    /** The driver side's control request: finding -> accepted -> on_trip -> finished (skips allowed); expired before the trip. */
    private Reply driverStep(Req q) {
        Order o = orders.get(q.integer("order_id"));
        String step = q.str("step");
        if (o == null) return siti(404, "order not found");
        int from = FLOW.indexOf(o.step), to = FLOW.indexOf(step);
        if (to < 1 && !step.equals("expired")) return siti(400, "step must be accepted, on_trip, finished or expired");
        boolean expire = step.equals("expired") && (from == 0 || from == 1);
        if (!expire && (to < 1 || from < 0 || to <= from)) return siti(409, "can't move an order from " + o.step + " to " + step);
        for (int i = 0; o.driver == null && to >= 1 && i < drivers.size(); i++) {      // the first free driver, ~1.5 km away
            JsonObject dr = drivers.get(i).getAsJsonObject();
            boolean busy = false;
            for (Order other : orders.values()) {
                busy |= other.driver == dr && (other.step.equals("accepted") || other.step.equals("on_trip"));
            }
            if (busy) continue;
            double[] at = Geo.offset(o.fromLat, o.fromLng, setting("driver_start_km"), 45 + 90 * i);
            o.driver = dr;
            o.drvLat = at[0];
            o.drvLng = at[1];
        }
        if (o.driver == null && to >= 1) {                      // all busy (e.g. orders a test left open): share one
            o.driver = drivers.get(o.id % drivers.size()).getAsJsonObject();
            o.drvLat = o.fromLat + 0.01;
            o.drvLng = o.fromLng + 0.01;
        }
        if (to >= 2) {                                           // at pickup when the trip starts, at drop-off when it ends
            o.drvLat = to == 2 ? o.fromLat : o.toLat;
            o.drvLng = to == 2 ? o.fromLng : o.toLng;
        }
        o.step = step;
        return siti(200, step, obj("order_id", o.id, "step", o.step, "driver", o.driver));
    }

    // ---------------------------------------------------------------- SITI: look-ups

    private Reply pajak(Req q) {
        String plate = q.groups.get(0).toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        if (plate.isEmpty()) return siti(400, "a plate is required");
        JsonArray items = plates.getAsJsonArray(plate);
        return siti(200, items == null ? "plate not found" : "vehicle tax", items == null ? new JsonArray() : items);
    }

    private double[] point(Req q) {
        try {
            return new double[]{Double.parseDouble(q.param("latitude")), Double.parseDouble(q.param("longitude"))};
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("latitude and longitude query parameters are required");
        }
    }

    /** Entries within km of p (matching query by name or type when given), nearest first, under the app's keys. */
    private JsonArray near(JsonArray list, double[] p, double km, String query, String nameKey, String latKey, String lngKey) {
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : list) {
            JsonObject it = e.getAsJsonObject();
            if (Geo.km(p[0], p[1], d(it, "lat"), d(it, "lng")) > km) continue;
            if (query == null || has(s(it, "name"), query) || has(s(it, "type"), query)) hits.add(it);
        }
        hits.sort(Comparator.comparingDouble(it -> Geo.km(p[0], p[1], d(it, "lat"), d(it, "lng"))));
        JsonArray out = new JsonArray();
        for (JsonObject it : hits) out.add(obj(nameKey, s(it, "name"), latKey, d(it, "lat"), lngKey, d(it, "lng")));
        return out;
    }

    private Reply parking(Req q) {
        JsonArray out = near(parking, point(q), 3.0, null, "parking_name", "parking_latitude", "parking_longitude");
        return siti(200, out.size() + " parking areas", out);
    }

    private Reply nearby(Req q) {
        double[] p = point(q);
        if (q.param("query").isEmpty()) return siti(400, "query is required");
        JsonArray out = near(places, p, 5.0, q.param("query"), "place_name", "place_latitude", "place_longitude");
        return siti(200, out.size() + " places", out);
    }

    // ---------------------------------------------------------------- bus API

    private Reply citySuggest(Req q) {
        String kw = q.groups.get(0);
        JsonArray out = new JsonArray();
        if (kw.isEmpty()) throw new IllegalArgumentException("a keyword is required");
        for (JsonElement e : cities) {
            JsonObject c = e.getAsJsonObject();
            if (has(s(c, "label"), kw) || has(s(c, "value"), kw) || has(s(c, "cityGeneralName"), kw)) out.add(c);
        }
        return bus(200, out);
    }

    /** The city any of whose keys equals the text, else null. */
    private JsonObject city(String text) {
        for (JsonElement e : cities) {
            JsonObject c = e.getAsJsonObject();
            for (String k : new String[]{"value", "label", "cityGeneralName", "cityCode", "id"}) {
                if (s(c, k).equalsIgnoreCase(text)) return c;
            }
        }
        return null;
    }

    private Reply busSearch(Req q) {
        String src = q.str("source"), dst = q.str("destination");
        JsonArray out = new JsonArray();
        if (src.isEmpty() || dst.isEmpty()) throw new IllegalArgumentException("source and destination are required");
        JsonObject a = city(src), b = city(dst);
        for (JsonElement e : schedules) {
            JsonObject sc = e.getAsJsonObject();
            if (a == null || b == null || !s(sc, "from").equals(s(a, "cityCode"))) continue;
            if (!s(sc, "to").equals(s(b, "cityCode"))) continue;
            out.add(obj("bis", s(sc, "bis"), "terminal", s(sc, "terminal"), "type", s(sc, "type"),
                    "time", s(sc, "time"), "phone", s(sc, "phone"), "price", s(sc, "price")));
        }
        return bus(200, out);
    }

    // ---------------------------------------------------------------- Google web API

    /** The entry of list whose key has the value, or null. */
    private static JsonObject byKey(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            if (s(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * Unlike Place Autocomplete, which searches Google's own place index, these predictions come
     * only from places.json. Name matches come first, then address matches, both found by
     * case-insensitive substring, and the list stops at five. Each place_id is the file's own id,
     * and no session token, location bias or API key is read.
     */
    private Reply autocomplete(Req q) {
        String in = q.param("input");
        JsonArray preds = new JsonArray();
        if (in.isEmpty()) return json(200, obj("status", "INVALID_REQUEST", "predictions", preds));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : places) {                       // name matches first, then address matches
            if (has(s(e.getAsJsonObject(), "name"), in)) hits.add(e.getAsJsonObject());
        }
        for (JsonElement e : places) {
            if (!hits.contains(e) && has(s(e.getAsJsonObject(), "address"), in)) hits.add(e.getAsJsonObject());
        }
        for (JsonObject pl : hits.subList(0, Math.min(5, hits.size()))) {
            preds.add(obj("place_id", s(pl, "id"), "description", s(pl, "name") + ", " + s(pl, "address"),
                    "structured_formatting", obj("main_text", s(pl, "name"), "secondary_text", s(pl, "address"))));
        }
        return json(200, obj("status", preds.size() == 0 ? "ZERO_RESULTS" : "OK", "predictions", preds));
    }

    /**
     * Unlike Place Details, this reads no fields parameter and needs no API key. The result always
     * holds just place_id, name, formatted_address and geometry.location, and only places from
     * places.json can be found.
     */
    private Reply details(Req q) {
        String id = q.param("placeid").isEmpty() ? q.param("place_id") : q.param("placeid");
        JsonObject pl = byKey(places, "id", id);
        if (pl == null) return json(200, obj("status", id.isEmpty() ? "INVALID_REQUEST" : "NOT_FOUND"));
        return json(200, obj("status", "OK", "result", obj("place_id", id, "name", s(pl, "name"),
                "formatted_address", s(pl, "address"),
                "geometry", obj("location", latLng(new double[]{d(pl, "lat"), d(pl, "lng")})))));
    }

    private static JsonObject latLng(double[] p) {
        return obj("lat", p[0], "lng", p[1]);
    }

    /** "lat,lng" as a point; null when unreadable. */
    private static double[] where(String text) {
        String[] ll = text.split(",");
        try {
            return ll.length == 2 ? new double[]{Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** {"distance":{text,value},"duration":{text,value}} from the great-circle distance at the city speed. */
    private JsonObject distDur(double[] a, double[] b) {
        double km = Geo.km(a[0], a[1], b[0], b[1]);
        long m = Math.round(km * 1000), sec = Math.round(km / setting("city_speed_kmh") * 3600);
        return obj("distance", obj("text", Geo.distanceText(m), "value", m),
                "duration", obj("text", Geo.durationText(sec), "value", sec));
    }

    /**
     * Unlike the Directions API, which routes along roads and also accepts addresses or place IDs,
     * this accepts only "lat,lng" origins and destinations and ignores mode, waypoints,
     * alternatives and any key. It returns one route with one leg and no steps. The leg's distance
     * is the great-circle distance and its duration comes from city_speed_kmh. The overview
     * polyline is the straight line through six evenly spaced points.
     */
    private Reply directions(Req q) {
        double[] a = where(q.param("origin")), b = where(q.param("destination"));
        if (a == null || b == null) {
            return json(200, obj("status", "INVALID_REQUEST", "routes", new JsonArray(),
                    "error_message", "origin and destination must be lat,lng"));
        }
        JsonObject leg = distDur(a, b);
        leg.add("start_location", latLng(a));
        leg.add("end_location", latLng(b));
        JsonObject route = obj("legs", arr(leg), "overview_polyline", obj("points", Geo.encodePolyline(Geo.line(a, b, 5))));
        return json(200, obj("status", "OK", "routes", arr(route)));
    }

    /**
     * Unlike the Distance Matrix API, which gives road distances and travel times and accepts
     * addresses, this accepts only "lat,lng" entries joined by "|". Each element is the
     * great-circle distance with a duration at city_speed_kmh and the status OK. A single
     * unreadable origin or destination fails the whole request with INVALID_REQUEST instead of
     * setting that one element's status.
     */
    private Reply matrix(Req q) {
        List<double[]> from = new ArrayList<>(), to = new ArrayList<>();
        for (String s : q.param("origins").split("\\|")) from.add(where(s.trim()));
        for (String s : q.param("destinations").split("\\|")) to.add(where(s.trim()));
        JsonArray rows = new JsonArray();
        if (from.contains(null) || to.contains(null)) {
            return json(200, obj("status", "INVALID_REQUEST", "rows", rows,
                    "error_message", "origins and destinations must be lat,lng (joined by |)"));
        }
        for (double[] a : from) {
            JsonArray elements = new JsonArray();
            for (double[] b : to) {
                JsonObject el = distDur(a, b);
                el.addProperty("status", "OK");
                elements.add(el);
            }
            rows.add(obj("elements", elements));
        }
        return json(200, obj("status", "OK", "rows", rows));
    }
}
