/*
 * Stand-in for the app vendor's HTTP API server (the endpoints of ca.solreno.scan.api.ApiService,
 * TokenInterceptor's get_token, the report and /info pages), written from the callers' needs. It
 * answers from what each request holds and what was stored before, in memory, on 127.0.0.1 only.
 * Seed data: stubs/server/accounts.json and vehicles.json on the class path. The vendor's own
 * crash-record decoding is replaced by a plain rule: data captured gives "M" (manual decoding),
 * no positive reply gives "R".
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000;
    private static final String YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789";
    private static final String[] B_MONITORS = {"MISFIRE_STATUS", "FUEL_STATUS", "COMP_STATUS"};
    private static final String[] C_MONITORS = {"CAT_STATUS", "CATHTR_STATUS", "EVAP_STATUS", "AIR_STATUS",
            "AC_STATUS", "O2_STATUS", "HEATEDO2_STATUS", "EGR_STATUS"};
    private static final Set<String> ENDPOINTS = Set.of("get_vehicle_list", "get_vin_by_frame_number", "vehicle_info",
            "crash_scan_process", "techstream_process", "enhanced_diagnostics_process", "drive_clean_process",
            "gm_ascm_process", "crash_scan_support", "techstream_support", "enhanced_diagnostics_support",
            "gm_ascm_support", "send_claim_info", "get_claim_info", "get_latest_app_version", "get_app_config",
            "get_represented_clients", "post_scan_task", "send_error_message", "send_scan_meta_data", "send_email",
            "s3_bucket_upload", "get_appointments_for_customer");
    private static final Map<String, String[]> INFO_PAGES = Map.of(
            "forgot_password", new String[]{"Reset your password", "Ask your organisation's administrator to reset the password of your account; you will get an e-mail with a new one."},
            "user_registration_request", new String[]{"Request an account", "Accounts are created for the members of a registered organisation. Ask your organisation's administrator to add your e-mail address."},
            "obd_port_location", new String[]{"Where is the OBD port?", "The 16-pin OBD-II port is under the dashboard on the driver's side, most often near the steering column or above the pedals."},
            "obd_switch_guide", new String[]{"OBD switch guide", "Some vehicles need the OBD switch cable between the port and the adapter. Plug the cable into the vehicle's port, then the adapter into the cable, and set the switch as the app asks."});
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private record Token(String email, long expires) {}
    private record Reply(int status, String type, byte[] body, String disposition) {}
    private record Part(String filename, byte[] data) {}

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    });
    private final Path photoDir;
    private final JsonObject vehicleData = load("vehicles.json");
    private final JsonObject defaultConfig;
    private final Map<String, JsonObject> accounts = new HashMap<>();
    private final Map<String, JsonObject> appConfigs = new HashMap<>();
    private final Map<String, JsonArray> clients = new HashMap<>();
    private final Map<String, JsonObject> versions = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    // Everything stored for a VIN: vehicle, claims, crash, techstream, gm_ascm, drive_clean,
    // diagnostics, scan_meta, report, errors, photos.
    private final Map<String, JsonObject> vins = new HashMap<>();
    // Running process loops, keyed "kind|user|vin", holding the metadata posted so far.
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final List<JsonObject> outbox = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private int failCount, failStatus;
    private long lateMillis;

    private StandInServer(int port) throws IOException {
        JsonObject seed = load("accounts.json");
        for (JsonElement a : seed.getAsJsonArray("accounts"))
            accounts.put(a.getAsJsonObject().get("email").getAsString().toLowerCase(Locale.ROOT), a.getAsJsonObject());
        for (Map.Entry<String, JsonElement> o : seed.getAsJsonObject("organizations").entrySet()) {
            JsonObject org = o.getValue().getAsJsonObject();
            appConfigs.put(o.getKey(), org.getAsJsonObject("app_config"));
            clients.put(o.getKey(), org.has("represented_clients") ? org.getAsJsonArray("represented_clients") : new JsonArray());
        }
        defaultConfig = seed.getAsJsonObject("default_app_config");
        for (Map.Entry<String, JsonElement> v : seed.getAsJsonObject("app_versions").entrySet())
            versions.put(v.getKey(), v.getValue().getAsJsonObject());
        for (Map.Entry<String, JsonElement> v : vehicleData.getAsJsonObject("known_vehicles").entrySet())
            record(v.getKey()).add("vehicle", v.getValue().deepCopy());
        photoDir = Files.createTempDirectory("stand-in-photos");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static StandInServer start(int port) {
        try {
            StandInServer server = new StandInServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The server root as the app wants it: no trailing slash. */
    public String root() {
        return "http://127.0.0.1:" + port();
    }

    /** Adds or replaces an account; an unknown organisation gets the default app config. */
    public synchronized void addAccount(String email, String password, String country, String organizationKey) {
        JsonObject a = new JsonObject();
        String salt = newToken().substring(0, 16);
        a.addProperty("email", email);
        a.addProperty("salt", salt);
        a.addProperty("hash", hash(salt, password));
        a.addProperty("country", country);
        a.addProperty("organization_key", organizationKey);
        a.addProperty("has_d2m_mode", false);
        accounts.put(email.toLowerCase(Locale.ROOT), a);
        appConfigs.putIfAbsent(organizationKey, defaultConfig.deepCopy());
    }

    public synchronized void setAppConfig(String organizationKey, String appConfigJson) {
        appConfigs.put(organizationKey, JsonParser.parseString(appConfigJson).getAsJsonObject());
    }

    /**
     * Records what is known of a vehicle, as an earlier vehicle_info POST would: year, make, model
     * and, where this vehicle differs from its catalogue model, dlc_type and open_hood.
     */
    public synchronized void setVehicle(String vin, String vehicleJson) {
        record(vin).add("vehicle", JsonParser.parseString(vehicleJson).getAsJsonObject());
    }

    /** Records the newest Android release. */
    public synchronized void setLatestVersion(int versionCode, boolean mandatory) {
        JsonObject v = new JsonObject();
        v.addProperty("version_code", versionCode);
        v.addProperty("version_name", "build " + versionCode);
        v.addProperty("update_mandatory", mandatory);
        versions.put("android", v);
    }

    /** The next {@code count} requests, whatever they are, get {@code status}. */
    public synchronized void failNext(int count, int status) {
        failCount = count;
        failStatus = status;
    }

    /** The next request is answered this many milliseconds late, as over a slow network. */
    public synchronized void answerLate(long millis) {
        lateMillis = millis;
    }

    /** Expires every access token given so far; refresh tokens stay valid. */
    public synchronized void expireTokens() {
        accessTokens.replaceAll((k, t) -> new Token(t.email(), 0));
    }

    /** Ends every session: get_token refuses the refresh tokens given so far. */
    public synchronized void revokeRefreshTokens() {
        refreshTokens.clear();
    }

    /** The requests received so far, as "METHOD /path". */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Reply r;
            try {
                byte[] body = ex.getRequestBody().readAllBytes();
                long late;
                synchronized (this) {
                    r = answer(ex, body);
                    late = lateMillis;
                    lateMillis = 0;
                }
                Thread.sleep(late);
            } catch (RuntimeException e) {
                r = json(400, result("success", false, "bad request: " + e));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            if (r.disposition() != null) ex.getResponseHeaders().set("Content-Disposition", r.disposition());
            ex.sendResponseHeaders(r.status(), r.body().length);
            ex.getResponseBody().write(r.body());
        }
    }

    private Reply answer(HttpExchange ex, byte[] body) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        calls.add(method + " " + path);
        if (failCount > 0) {
            failCount--;
            return json(failStatus, result("success", false, "failure requested"));
        }
        if (path.startsWith("/info/") && INFO_PAGES.containsKey(path.substring(6))) {
            String[] p = INFO_PAGES.get(path.substring(6));
            return html(200, page(p[0], "<p>" + p[1] + "</p>"));
        }
        if (path.matches("/api/(view|create|preview)_report")) return report(path, q);
        String name = path.startsWith("/api/v1/") ? path.substring(8) : "";
        if (name.equals("login") && method.equals("GET")) return login(ex.getRequestHeaders().getFirst("Authorization"));
        if (name.equals("get_token") && method.equals("GET")) {
            String email = refreshTokens.get(ex.getRequestHeaders().getFirst("x-refresh-token"));
            if (email == null) return json(401, result("result", false, "invalid refresh token"));
            JsonObject o = result("result", true, null);
            o.addProperty("token", issueToken(email));
            return json(200, o);
        }
        if (!ENDPOINTS.contains(name)) return json(404, result("success", false, "not found"));
        Token token = accessTokens.get(ex.getRequestHeaders().getFirst("x-access-token"));
        if (token == null || token.expires() < System.currentTimeMillis())
            return json(401, result("success", false, "access token missing, unknown or expired"));
        String vin = q.get("vin");
        if ((name.equals("vehicle_info") || name.endsWith("_support") || name.endsWith("_process")) && !validVin(vin))
            return json(400, result("success", false, "invalid vin"));
        boolean post = method.equals("POST");
        if (!post && !method.equals("GET")) return json(405, result("success", false, "method not allowed"));
        if (name.endsWith("_process")) {
            String kind = name.substring(0, name.length() - 8);
            return process(kind, token.email() + "|" + vin, vin, post ? parse(body) : null);
        }
        switch ((post ? "POST " : "GET ") + name) {
            case "GET get_latest_app_version": {
                JsonObject v = versions.get(q.get("name"));
                if (v == null) return json(404, result("success", false, "no release for " + q.get("name")));
                JsonObject o = result("success", true, "Version " + v.get("version_name").getAsString() + " is available.");
                for (String k : new String[]{"version_name", "version_code", "update_mandatory"}) o.add(k, v.get(k));
                return json(200, o);
            }
            case "GET get_app_config": {
                JsonObject c = appConfigs.get(q.get("organization_key"));
                if (c == null) return json(404, result("success", false, "unknown organization"));
                JsonObject o = result("success", true, null);
                o.add("app_config", c);
                return json(200, o);
            }
            case "GET get_represented_clients": {
                if (!appConfigs.containsKey(q.get("organization_key"))) return json(404, result("success", false, "unknown organization"));
                JsonObject o = result("success", true, null);
                o.add("represented_clients", clients.getOrDefault(q.get("organization_key"), new JsonArray()));
                return json(200, o);
            }
            case "GET get_vehicle_list":
                return vehicleList(new JsonObject());
            case "POST get_vehicle_list":
                return vehicleList(parse(body));
            case "GET get_vin_by_frame_number": {
                String fn = q.getOrDefault("frame_number", "").trim().toUpperCase(Locale.ROOT);
                JsonElement v = vehicleData.getAsJsonObject("frame_numbers").get(fn);
                JsonObject o = new JsonObject();
                o.addProperty("frame_number", fn);
                o.addProperty("vin", v == null ? "" : v.getAsString());
                return json(200, o);
            }
            case "GET vehicle_info": {
                JsonObject known = stored(vin).getAsJsonObject("vehicle");
                if (known != null) return json(200, vehicleReply(known));
                JsonArray w = wmi(vin);
                JsonObject o = new JsonObject();
                o.addProperty("year", modelYear(vin));
                o.addProperty("make", w == null ? "" : w.get(0).getAsString());
                o.addProperty("model", "");
                o.addProperty("supported", w != null);
                o.addProperty("should_open_hood", false);
                o.addProperty("prompt_user", true);
                return json(200, o);
            }
            case "POST vehicle_info": {
                JsonObject b = parse(body), v = new JsonObject();
                if (str(b, "make") == null || str(b, "make").isBlank() || str(b, "model") == null
                        || str(b, "model").isBlank() || !b.has("year") || b.get("year").getAsInt() <= 0)
                    return json(400, result("success", false, "year, make and model are needed"));
                v.addProperty("year", b.get("year").getAsInt());
                v.addProperty("make", str(b, "make"));
                v.addProperty("model", str(b, "model"));
                record(vin).add("vehicle", v);
                return json(200, vehicleReply(v));
            }
            case "GET crash_scan_support": {
                JsonObject s = script(vin, "crash"), o = new JsonObject();
                o.addProperty("type", name);
                o.addProperty("supported", s != null);
                o.addProperty("vehicle_group", group(vin));
                if (s != null) addIds(o, s);
                return json(200, o);
            }
            case "GET techstream_support":
            case "GET gm_ascm_support":
            case "GET enhanced_diagnostics_support": {
                JsonObject o = new JsonObject();
                o.addProperty("type", name);
                o.addProperty("supported", script(vin, name.equals("enhanced_diagnostics_support") ? "diagnostics" : name.substring(0, name.length() - 8)) != null);
                return json(200, o);
            }
            case "POST send_claim_info": {
                JsonObject claim = parse(body);
                if (!validVin(str(claim, "vin"))) return json(200, result("success", false, null));
                claim.addProperty("received_at", Instant.now().toString());
                array(record(str(claim, "vin")), "claims").add(claim);
                return json(200, result("success", true, null));
            }
            case "GET get_claim_info": {
                JsonArray claims = stored(decodeId(q.get("id"))).getAsJsonArray("claims");
                if (claims == null) return json(404, result("success", false, "no claim for this vehicle"));
                JsonObject o = result("success", true, null);
                o.add("claim_info", claims.get(claims.size() - 1));
                return json(200, o);
            }
            case "POST send_email": {
                JsonObject p = parse(body);
                if (!validVin(str(p, "vin"))) return json(400, result("success", false, "invalid vin"));
                outbox.add(email(p));
                JsonObject o = result("success", true, "queued");
                o.addProperty("code", 0);
                return json(200, o);
            }
            case "POST send_scan_meta_data": {
                JsonObject p = parse(body);
                if (!validVin(str(p, "vin"))) return json(400, result("success", false, "invalid vin"));
                p.addProperty("received_at", Instant.now().toString());
                record(str(p, "vin")).add("scan_meta", p);
                JsonObject o = result("success", true, "stored");
                o.addProperty("code", 0);
                return json(200, o);
            }
            case "POST post_scan_task": {
                JsonObject p = parse(body), task = new JsonObject();
                if (!validVin(str(p, "vin"))) return json(400, result("success", false, "invalid vin"));
                task.addProperty("requested_by", str(p, "username"));
                task.addProperty("organization_key", str(p, "organization_key"));
                task.addProperty("created_at", Instant.now().toString());
                record(str(p, "vin")).add("report", task);
                return json(200, result("success", true, "report created for " + str(p, "vin")));
            }
            case "GET get_appointments_for_customer": {
                // The reports that post_scan_task created for this user, one per VIN.
                String email = q.get("email");
                if (email == null || email.isBlank()) return json(400, result("success", false, "email needed"));
                JsonArray items = new JsonArray();
                for (String v : new TreeSet<>(vins.keySet())) {
                    JsonObject task = vins.get(v).getAsJsonObject("report");
                    if (task == null || !email.equalsIgnoreCase(str(task, "requested_by"))) continue;
                    String at = LocalDateTime.ofInstant(Instant.parse(str(task, "created_at")), ZoneOffset.UTC)
                            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
                    JsonObject item = new JsonObject();
                    item.addProperty("id", items.size() + 1);
                    item.addProperty("vin", v);
                    item.addProperty("date_created", at);
                    item.addProperty("date_modified", at);
                    item.addProperty("report_created", true);
                    items.add(item);
                }
                JsonObject o = result("success", true, null);
                o.add("items", items);
                return json(200, o);
            }
            case "POST send_error_message": {
                JsonObject p = parse(body);
                String v = validVin(str(p, "vin")) ? str(p, "vin") : "unknown";
                if (p.has("message")) array(record(v), "errors").addAll(p.getAsJsonArray("message"));
                return json(200, result("success", true, null));
            }
            case "POST s3_bucket_upload":
                return upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
            default:
                return json(405, result("success", false, "method not allowed"));
        }
    }

    private Reply login(String authorization) {
        String[] credentials = null;
        String decoded = authorization != null && authorization.startsWith("Basic ") ? decodeId(authorization.substring(6)) : null;
        if (decoded != null && decoded.contains(":")) credentials = decoded.split(":", 2);
        JsonObject a = credentials == null ? null : accounts.get(credentials[0].toLowerCase(Locale.ROOT));
        if (a == null || !hash(a.get("salt").getAsString(), credentials[1]).equals(a.get("hash").getAsString()))
            return json(401, result("result", false, "Incorrect e-mail or password"));
        String refresh = newToken();
        refreshTokens.put(refresh, a.get("email").getAsString());
        JsonObject o = new JsonObject();
        o.addProperty("token", issueToken(a.get("email").getAsString()));
        o.addProperty("refresh", refresh);
        o.addProperty("result", true);
        for (String k : new String[]{"country", "organization_key", "has_d2m_mode"}) o.add(k, a.get(k));
        return json(200, o);
    }

    private Reply vehicleList(JsonObject request) {
        JsonObject catalogue = vehicleData.getAsJsonObject("catalogue");
        String make = str(request, "make"), model = str(request, "model");
        JsonArray data = new JsonArray();
        if (make == null) {
            new TreeSet<>(catalogue.keySet()).forEach(data::add);
        } else if (catalogue.has(make) && model == null) {
            new TreeSet<>(catalogue.getAsJsonObject(make).keySet()).forEach(data::add);
        } else if (catalogue.has(make) && catalogue.getAsJsonObject(make).has(model)) {
            JsonObject m = catalogue.getAsJsonObject(make).getAsJsonObject(model);
            for (int y = m.get("to").getAsInt(); y >= m.get("from").getAsInt(); y--) data.add(String.valueOf(y));
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        return json(200, o);
    }

    private JsonObject vehicleReply(JsonObject vehicle) {
        JsonObject o = vehicle.deepCopy(), catalogue = vehicleData.getAsJsonObject("catalogue");
        JsonObject model = catalogue.has(str(vehicle, "make"))
                ? catalogue.getAsJsonObject(str(vehicle, "make")).getAsJsonObject(str(vehicle, "model")) : null;
        // What the vehicle's own record says goes before its catalogue model.
        JsonObject hood = vehicle.has("open_hood") ? vehicle : model, dlc = vehicle.has("dlc_type") ? vehicle : model;
        o.remove("open_hood");
        o.addProperty("supported", true);
        o.addProperty("should_open_hood", hood != null && hood.has("open_hood") && hood.get("open_hood").getAsBoolean());
        o.addProperty("prompt_user", false);
        if (dlc != null && dlc.has("dlc_type")) o.add("dlc_type", dlc.get("dlc_type"));
        return o;
    }

    /** One step of a scan loop: GET starts it, each POST answers the step named in process_type. */
    private Reply process(String kind, String user, String vin, JsonObject post) {
        String key = kind + "|" + user;
        JsonObject script = script(vin, kind.equals("enhanced_diagnostics") ? "diagnostics" : kind.equals("crash_scan") ? "crash" : kind);
        if (post == null) sessions.put(key, new JsonObject());
        JsonObject meta = sessions.computeIfAbsent(key, k -> new JsonObject()), step = new JsonObject();
        JsonArray items = post != null && post.has("items") ? post.getAsJsonArray("items") : new JsonArray();
        if (post != null) for (Map.Entry<String, JsonElement> e : post.entrySet())
            if (e.getValue().isJsonPrimitive() && !e.getKey().equals("process_type")) meta.add(e.getKey(), e.getValue());
        String answered = post == null ? "START" : str(post, "process_type");
        switch (kind + " " + answered) {
            case "crash_scan START":
            case "techstream START":
            case "gm_ascm START":
                if (script == null) return processReply(meta, true, step("P_HAVECRASHDATA", "have_crash_data", "U"));
                step = step(kind.equals("gm_ascm") ? "P_GET_ASCM_DATA" : kind.equals("techstream") ? "P_FIRST_PASS" : "P_GETCRASHDATA", null, null);
                addIds(step, script);
                step.add("requests", requests(script.getAsJsonArray("requests")));
                break;
            case "crash_scan P_GETCRASHDATA": {
                String haveCrashData = positive(items).isEmpty() ? "R" : "M";
                step = step("P_HAVECRASHDATA", "have_crash_data", haveCrashData);
                JsonObject vehicle = stored(vin).getAsJsonObject("vehicle");
                // As the vehicle gate: a known connector type asks for the switch.
                step.addProperty("obd_switch_required", vehicle != null && vehicleReply(vehicle).has("dlc_type"));
                addIds(step, script);
                JsonObject result = meta.deepCopy();
                result.addProperty("have_crash_data", haveCrashData);
                result.addProperty("vehicle_group", group(vin));
                result.add("items", items);
                result.addProperty("scanned_at", Instant.now().toString());
                record(vin).add("crash", result);
                break;
            }
            case "techstream P_FIRST_PASS":
            case "techstream P_SECOND_PASS":
            case "gm_ascm P_GET_ASCM_DATA": {
                // The second pass reads again the records that answered in the first one.
                JsonArray again = new JsonArray();
                positive(items).forEach(i -> again.add(i.get("request")));
                boolean last = !answered.equals("P_FIRST_PASS") || again.isEmpty();
                step = step(last ? (kind.equals("gm_ascm") ? "P_HAS_ASCM_DATA" : "P_HAVECRASHDATA") : "P_SECOND_PASS", null, null);
                addIds(step, script);
                step.add("requests", last ? new JsonArray() : again);
                if (last) {
                    JsonObject result = meta.deepCopy();
                    result.addProperty("records_read", positive(items).size());
                    result.add("items", items);
                    record(vin).add(kind, result);
                }
                break;
            }
            case "drive_clean START":
                step = step("P_GETDCINFO", null, null);
                break;
            case "drive_clean P_GETDCINFO": {
                // Mode 01 PID 01 (monitor status) and mode 03 (stored DTCs); CAN requests carry their length byte.
                boolean can = meta.has("protocol") && meta.get("protocol").getAsInt() >= 6;
                step = step("P_GETBCDATA", null, null);
                step.add("requests", requests(GSON.toJsonTree(can ? new String[]{"02 01 01", "01 03"} : new String[]{"01 01", "03"}).getAsJsonArray()));
                step.addProperty("total_number_of_requests", 2);
                break;
            }
            case "drive_clean P_GETBCDATA": {
                step = driveClean(vin, meta, items);
                JsonObject result = step.deepCopy();
                result.add("items", items);
                record(vin).add("drive_clean", result);
                break;
            }
            case "enhanced_diagnostics START":
                if (script == null) return processReply(meta, true, step("P_SHOWDTCDATA", null, null));
                step = step("P_GETEMAIL", null, null);
                break;
            case "enhanced_diagnostics P_GETEMAIL": {
                JsonArray commands = new JsonArray();
                int count = 0;
                for (JsonElement e : vehicleData.getAsJsonObject("scripts").getAsJsonObject(group(vin)).getAsJsonArray("diagnostics")) {
                    JsonObject c = e.getAsJsonObject().deepCopy();
                    addIds(c, c);
                    c.remove("ids");
                    c.add("requests", requests(c.getAsJsonArray("requests")));
                    count += c.getAsJsonArray("requests").size();
                    commands.add(c);
                }
                step = step("P_GETDTCDATA", null, null);
                step.add("commands", commands);
                step.addProperty("number_of_requests", count);
                break;
            }
            case "enhanced_diagnostics P_GETDTCDATA": {
                // ReadDTCInformation reportDTCByStatusMask: 59 02 <availability> then 4-byte records.
                Set<String> dtcs = new LinkedHashSet<>();
                for (JsonElement i : items) {
                    List<Integer> r = ints(i.getAsJsonObject().getAsJsonArray("response"));
                    if (r.size() > 2 && r.get(0) == 0x59 && r.get(1) == 0x02)
                        for (int n = 3; n + 3 < r.size(); n += 4)
                            dtcs.add(dtc(r.get(n), r.get(n + 1)) + String.format("-%02X", r.get(n + 2)));
                }
                step = step("P_SHOWDTCDATA", null, null);
                step.add("dtc_list", GSON.toJsonTree(dtcs));
                JsonObject result = meta.deepCopy();
                result.add("dtc_list", step.get("dtc_list"));
                record(vin).add("diagnostics", result);
                break;
            }
            case "drive_clean P_SHOWDCDATA":
            case "enhanced_diagnostics P_SHOWDTCDATA":
                sessions.remove(key);
                return processReply(meta, true, step("P_DONE", null, null));
            default:
                return json(400, result("success", false, "unexpected step " + answered + " for " + kind));
        }
        return processReply(meta, false, step);
    }

    /** Decodes the broadcast answers per SAE J1979 into the drive clean result fields. */
    private JsonObject driveClean(String vin, JsonObject meta, JsonArray items) {
        JsonObject o = step("P_SHOWDCDATA", null, null), vehicle = stored(vin).getAsJsonObject("vehicle");
        int protocol = meta.has("protocol") ? meta.get("protocol").getAsInt() : 0;
        String pcm = str(meta, "PCM");
        List<Integer> pid01 = null;
        Set<String> dtcs = new LinkedHashSet<>();
        for (JsonElement e : items) {
            JsonObject i = e.getAsJsonObject();
            List<Integer> r = ints(i.getAsJsonArray("response"));
            boolean fromPcm = pcm != null && pcm.matches("\\$[0-9A-Fa-f]+") && i.has("id")
                    && (i.get("id").getAsInt() & 0xFF) == (Integer.parseInt(pcm.substring(1), 16) & 0xFF);
            if (r.size() >= 6 && r.get(0) == 0x41 && r.get(1) == 0x01 && (pid01 == null || fromPcm)) pid01 = r;
            if (!r.isEmpty() && r.get(0) == 0x43)
                for (int n = protocol >= 6 ? 2 : 1; n + 1 < r.size(); n += 2)
                    if ((r.get(n) | r.get(n + 1)) != 0) dtcs.add(dtc(r.get(n), r.get(n + 1)));
        }
        o.addProperty("VIN", vin);
        o.addProperty("REAL_VIN", vin);
        if (vehicle != null) {
            o.addProperty("VEH_YEAR", vehicle.get("year").getAsString());
            o.addProperty("VEH_MAKE", str(vehicle, "make"));
            o.addProperty("VEH_MODEL", str(vehicle, "model"));
        }
        o.addProperty("COMM_PROT", String.valueOf(protocol));
        if (pid01 != null) {
            int a = pid01.get(2), b = pid01.get(3), c = pid01.get(4), d = pid01.get(5);
            o.addProperty("MIL", (a & 0x80) != 0 ? "F" : "P");
            for (int n = 0; n < 3; n++) o.addProperty(B_MONITORS[n], status(b >> n & 1, b >> (n + 4) & 1));
            for (int n = 0; n < 8; n++) o.addProperty(C_MONITORS[n], status(c >> n & 1, d >> n & 1));
        }
        o.addProperty("STORED_DTC_COUNT", String.valueOf(pid01 != null ? pid01.get(2) & 0x7F : dtcs.size()));
        int n = 1;
        for (String dtc : dtcs) if (n <= 8) o.addProperty("DTC_" + n++, dtc);
        o.addProperty("RESULT", pid01 == null ? "NO DATA" : (pid01.get(2) & 0x80) != 0 ? "FAIL" : "PASS");
        return o;
    }

    private static String status(int supported, int incomplete) {
        return supported == 0 ? "U" : incomplete == 1 ? "N" : "R";
    }

    /** A two-byte trouble code: system letter from the top two bits, then four hex digits. */
    private static String dtc(int high, int low) {
        return "PCBU".charAt(high >> 6 & 3) + String.format("%02X%02X", high & 0x3F, low);
    }

    private static List<JsonObject> positive(JsonArray items) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : items) {
            List<Integer> r = ints(e.getAsJsonObject().getAsJsonArray("response"));
            if (!r.isEmpty() && r.get(0) != 0x7F) found.add(e.getAsJsonObject());
        }
        return found;
    }

    private Reply processReply(JsonObject meta, boolean done, JsonObject step) {
        JsonObject process = meta.deepCopy(), o = new JsonObject();
        step.entrySet().forEach(e -> process.add(e.getKey(), e.getValue()));
        o.addProperty("type", "process");
        o.addProperty("done", done);
        o.add("process", process);
        return json(200, o);
    }

    private static JsonObject step(String processType, String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("process_type", processType);
        if (key != null) o.addProperty(key, value);
        return o;
    }

    private JsonObject email(JsonObject p) {
        String vin = str(p, "vin");
        JsonObject r = stored(vin), v = r.getAsJsonObject("vehicle"), m = new JsonObject();
        StringBuilder b = new StringBuilder("Scan of " + vin);
        if (v != null) b.append(" (").append(v.get("year").getAsString()).append(' ').append(str(v, "make")).append(' ').append(str(v, "model")).append(')');
        b.append("\nCrash scan: ").append(flag(p, "crash_scan_supported", "supported")).append(", ").append(flag(p, "crash_scan_completed", "completed"));
        if (r.has("crash")) b.append(", result ").append(str(r.getAsJsonObject("crash"), "have_crash_data"));
        b.append("\nDrive clean: ").append(flag(p, "drive_clean_completed", "completed"));
        if (r.has("drive_clean")) b.append(", result ").append(str(r.getAsJsonObject("drive_clean"), "RESULT"));
        b.append("\nEnhanced diagnostics: ").append(flag(p, "enhanced_diagnostics_supported", "supported")).append(", ")
                .append(flag(p, "enhanced_diagnostics_completed", "completed"));
        if (r.has("diagnostics")) b.append(", codes ").append(r.getAsJsonObject("diagnostics").get("dtc_list"));
        b.append("\nReport: ").append(root()).append("/api/view_report?id=")
                .append(Base64.getEncoder().encodeToString(vin.getBytes(StandardCharsets.UTF_8)));
        m.addProperty("to", str(p, "username"));
        m.addProperty("subject", "Crash scan results for " + vin);
        m.addProperty("body", b.toString());
        m.addProperty("queued_at", Instant.now().toString());
        return m;
    }

    private static String flag(JsonObject p, String key, String word) {
        return (p.has(key) && p.get(key).getAsBoolean() ? "" : "not ") + word;
    }

    private Reply upload(String contentType, byte[] body) throws IOException {
        Map<String, Part> parts = multipart(contentType, body);
        Part file = parts.get("file"), vinPart = parts.get("vin");
        if (file == null || file.data().length == 0) return json(200, result("success", false, "no file"));
        String vin = vinPart == null ? "unknown" : new String(vinPart.data(), StandardCharsets.UTF_8).trim();
        String folder = vin.replaceAll("[^A-Za-z0-9_-]", "_");
        String name = file.filename() == null ? "" : file.filename().replaceAll(".*[/\\\\]", "")
                .replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "");
        if (name.isEmpty()) name = "photo.jpg";
        Path target = photoDir.resolve(folder.isEmpty() ? "unknown" : folder).resolve(name);
        Files.createDirectories(target.getParent());
        Files.write(target, file.data());
        if (validVin(vin)) array(record(vin), "photos").add(target.toString());
        return json(200, result("success", true, null));
    }

    private static Map<String, Part> multipart(String contentType, byte[] body) {
        Map<String, Part> parts = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!bm.find()) return parts;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + bm.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0 || part.length() < h + 6) continue;
            String head = part.substring(0, h);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) parts.put(name.group(1), new Part(file.find() ? file.group(1) : null,
                    part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1)));
        }
        return parts;
    }

    /** The browser pages for a VIN, made from everything stored for it. */
    private Reply report(String path, Map<String, String> q) {
        String vin = decodeId(q.get("id"));
        JsonObject r = vin == null ? null : vins.get(vin);
        if (r == null) return html(404, page("No report", "<p>Nothing is stored for this vehicle.</p>"));
        String kind = path.substring(5, path.indexOf('_'));
        StringBuilder b = new StringBuilder("<p>VIN " + esc(vin));
        if (q.containsKey("type")) b.append(", report type ").append(esc(q.get("type")));
        if (q.containsKey("country")) b.append(", country ").append(esc(q.get("country")));
        b.append("</p>");
        for (Map.Entry<String, JsonElement> e : r.entrySet())
            b.append("<h2>").append(esc(e.getKey().replace('_', ' '))).append("</h2>").append(toHtml(e.getValue()));
        Reply page = html(200, page((kind.equals("preview") ? "Report preview" : "Crash scan report") + " for " + vin, b.toString()));
        return kind.equals("create") ? new Reply(200, page.type(), page.body(), "attachment; filename=\"report-" + vin + ".html\"") : page;
    }

    private static String toHtml(JsonElement e) {
        StringBuilder b = new StringBuilder();
        if (e.isJsonObject()) {
            b.append("<table>");
            e.getAsJsonObject().entrySet().forEach(x -> b.append("<tr><th>").append(esc(x.getKey())).append("</th><td>").append(toHtml(x.getValue())).append("</td></tr>"));
            b.append("</table>");
        } else if (e.isJsonArray() && e.getAsJsonArray().size() > 0 && !e.getAsJsonArray().get(0).isJsonPrimitive()) {
            b.append("<ol>");
            e.getAsJsonArray().forEach(x -> b.append("<li>").append(toHtml(x)).append("</li>"));
            b.append("</ol>");
        } else {
            b.append(esc(e.isJsonPrimitive() ? e.getAsString() : e.toString()));
        }
        return b.toString();
    }

    private static String page(String title, String content) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + content + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private JsonArray wmi(String vin) {
        JsonObject table = vehicleData.getAsJsonObject("wmi");
        JsonElement e = table.has(vin.substring(0, 3)) ? table.get(vin.substring(0, 3)) : table.get(vin.substring(0, 2));
        return e == null ? null : e.getAsJsonArray();
    }

    private String group(String vin) {
        JsonArray w = wmi(vin);
        return w == null ? "OTHERS" : w.get(1).getAsString();
    }

    private JsonObject script(String vin, String kind) {
        JsonObject s = vehicleData.getAsJsonObject("scripts").getAsJsonObject(group(vin));
        JsonElement e = s == null ? null : s.get(kind);
        return e == null ? null : e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** Model year from VIN position 10; of the two 30-year cycles, the later one not in the future. */
    private static int modelYear(String vin) {
        int year = 1980 + YEAR_CODES.indexOf(vin.charAt(9));
        return year < 1980 ? 0 : year + 30 <= Year.now().getValue() + 1 ? year + 30 : year;
    }

    private static void addIds(JsonObject target, JsonObject script) {
        String[] ids = script.get("ids").getAsString().split("/");
        target.addProperty("request_id", Integer.parseInt(ids[0], 16));
        target.addProperty("response_id", Integer.parseInt(ids[1], 16));
    }

    private static JsonArray requests(JsonArray hexRequests) {
        JsonArray out = new JsonArray();
        for (JsonElement r : hexRequests) {
            JsonArray bytes = new JsonArray();
            for (String s : r.getAsString().split(" ")) bytes.add(Integer.parseInt(s, 16));
            out.add(bytes);
        }
        return out;
    }

    private static List<Integer> ints(JsonArray a) {
        List<Integer> out = new ArrayList<>();
        if (a != null) a.forEach(e -> out.add(e.getAsInt()));
        return out;
    }

    private static boolean validVin(String vin) {
        return vin != null && vin.matches("[A-HJ-NPR-Z0-9]{17}");
    }

    private static String decodeId(String id) {
        try {
            return id == null ? null : new String(Base64.getDecoder().decode(id.trim().replace(' ', '+')), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private JsonObject record(String vin) {
        return vins.computeIfAbsent(vin, k -> new JsonObject());
    }

    private JsonObject stored(String vin) {
        return vin != null && vins.containsKey(vin) ? vins.get(vin) : new JsonObject();
    }

    private static JsonArray array(JsonObject o, String key) {
        if (!o.has(key)) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    private String issueToken(String email) {
        String token = newToken();
        accessTokens.put(token, new Token(email, System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        return token;
    }

    private static String newToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String hash(String salt, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject result(String flag, boolean value, String message) {
        JsonObject o = new JsonObject();
        o.addProperty(flag, value);
        if (message != null) o.addProperty("message", message);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject parse(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static JsonObject load(String name) {
        try (InputStreamReader in = new InputStreamReader(StandInServer.class.getResourceAsStream("/stubs/server/" + name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8), null);
    }

    private static Reply html(int status, String page) {
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
    }
}
