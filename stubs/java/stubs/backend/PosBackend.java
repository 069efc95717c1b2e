// Stand-in for the POS backend and update server (stubs/): a small in-memory HTTPS server for tests and the local start; not part of the app.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Server, routing, device authentication, request_id replay and shared JSON/money helpers. */
public final class PosBackend {
    static final String UPDATE_HOST = "updates.example";
    static final String API_HOST = "pos.tienda-movil.example";
    private static final Pattern API_PATH = Pattern.compile("^/pos/([^/]+)/mobile-device/v1/(.+)$");
    private static final String UUID_RE = "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Set<String> IDEMPOTENT = Set.of("cash/open", "cash/close", "merchandise/return",
            "visit/start", "visit/finish", "returns/complete", "returns/exchange", "sales/open", "sales/item/add",
            "sales/item/update", "sales/item/remove", "sales/complete", "sales/cancel");
    private static final Set<String> REPLAY_FLAG = Set.of("returns/complete", "returns/exchange");
    private static final Map<String, Handler> ROUTES = new HashMap<>();

    static {
        DeviceHandlers.register(ROUTES);
        SalesHandlers.register(ROUTES);
    }

    private static HttpsServer server;
    private static Store store;
    private static volatile String lostAnswers;

    private PosBackend() {
    }

    interface Handler {
        JSONObject handle(Store s, JSONObject body) throws Exception;
    }

    /** An error answer: {"ok":false,"code":code} with the given HTTP status. */
    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        ApiError(int status, String code) {
            super(code, null, false, false);
            this.status = status;
            this.code = code;
        }
    }

    public static synchronized void start() {
        if (server != null) return;
        try {
            reset();
            char[] password = System.getProperty("posbackend.keystore.password", "changeit").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(System.getProperty("posbackend.keystore", "target/stubs/tls.p12")))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            int port = Integer.getInteger("posbackend.port", 443);
            HttpsServer created = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
            created.setHttpsConfigurator(new HttpsConfigurator(tls));
            created.createContext("/", PosBackend::serve);
            created.setExecutor(Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "pos-backend-stub");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread so the dispatcher thread it creates is a daemon too.
            Thread starter = new Thread(created::start, "pos-backend-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = created;
        } catch (Exception e) {
            throw new IllegalStateException("POS backend stand-in failed to start: " + e, e);
        }
    }

    public static synchronized void reset() {
        lostAnswers = null;
        try {
            store = Store.load(Path.of(System.getProperty("posbackend.data", "stubs/backend-data.json")));
        } catch (Exception e) {
            throw new IllegalStateException("POS backend seed could not be loaded: " + e, e);
        }
    }

    public static synchronized void setLatestVersionCode(long versionCode) {
        try {
            store.manifest.put("version_code", versionCode);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For tests: requests to this endpoint are handled but their answers are lost (the connection drops); null ends it. */
    public static void loseAnswersOf(String endpoint) {
        lostAnswers = endpoint;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("POS backend stand-in listening on https://127.0.0.1:" + server.getAddress().getPort());
        new CountDownLatch(1).await();
    }

    private static void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String out;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            out = dispatch(ex, text).toString();
            String lost = lostAnswers;
            if (lost != null && ex.getRequestURI().getPath().endsWith("/" + lost)) {
                ex.close();
                return;
            }
        } catch (ApiError e) {
            status = e.status;
            out = "{\"ok\":false,\"code\":" + JSONObject.quote(e.code) + "}";
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = "{\"ok\":false,\"code\":\"MOBILE_SERVER_ERROR\"}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(bytes);
        }
    }

    private static JSONObject dispatch(HttpExchange ex, String text) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT).replaceAll(":\\d+$", "");
        if (path.equals("/posmovil/latest.json")) {
            if (host.equals(API_HOST)) throw err(404, "NOT_FOUND");
            if (!"GET".equals(method)) throw err(405, "METHOD_NOT_ALLOWED");
            synchronized (PosBackend.class) {
                return new JSONObject(store.manifest.toString());
            }
        }
        if (host.equals(UPDATE_HOST)) throw err(404, "NOT_FOUND");
        String slug = null;
        String endpoint = "pair";
        if (!path.equals("/mobile-device/v1/pair")) {
            Matcher m = API_PATH.matcher(path);
            if (!m.matches()) throw err(404, "NOT_FOUND");
            slug = m.group(1);
            endpoint = m.group(2);
        }
        if (!"POST".equals(method)) throw err(405, "METHOD_NOT_ALLOWED");
        JSONObject body;
        try {
            body = text.isBlank() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw err(400, "MOBILE_REQUEST_INVALID_JSON");
        }
        synchronized (PosBackend.class) {
            Store s = store;
            if (slug == null) return DeviceHandlers.pair(s, body);
            if (!slug.equals(s.slug)) throw err(404, "MOBILE_TENANT_NOT_FOUND");
            Handler handler = ROUTES.get(endpoint);
            if (handler == null) throw err(404, "NOT_FOUND");
            authenticate(s, ex.getRequestHeaders().getFirst("Authorization"), body);
            if (!IDEMPOTENT.contains(endpoint)) return handler.handle(s, body);
            String requestId = str(body, "request_id").toLowerCase(Locale.ROOT);
            if (!requestId.matches(UUID_RE)) throw err(422, "MOBILE_REQUEST_ID_INVALID");
            String fingerprint = endpoint + " " + canonical(body);
            Store.Stored previous = s.requests.get(requestId);
            if (previous != null) {
                if (!previous.fingerprint.equals(fingerprint)) throw err(409, "MOBILE_REQUEST_ID_CONFLICT");
                JSONObject replay = new JSONObject(previous.body);
                if (REPLAY_FLAG.contains(endpoint)) replay.put("replayed", true);
                return replay;
            }
            JSONObject result = handler.handle(s, body);
            s.requests.put(requestId, new Store.Stored(fingerprint, result.toString()));
            return result;
        }
    }

    /**
     * Token errors answer 403, not 401: the JDK's HttpURLConnection (used under Robolectric) drops the
     * body of a 401 in fixed-length streaming mode, so the app would only see HTTP_401.
     */
    private static void authenticate(Store s, String header, JSONObject body) throws ApiError {
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        if (token.isEmpty()) throw err(403, "MOBILE_DEVICE_TOKEN_REQUIRED");
        String device = s.credentials.get(token);
        if (device == null || !device.equalsIgnoreCase(str(body, "device_uuid"))) {
            throw err(403, "MOBILE_DEVICE_TOKEN_INVALID");
        }
    }

    // ---- shared helpers ----

    static ApiError err(int status, String code) {
        return new ApiError(status, code);
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("ok", true);
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /** Trimmed string value; absent or JSON null gives "". */
    static String str(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key, "").trim();
    }

    static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String qty(BigDecimal v) {
        return v.setScale(3, RoundingMode.HALF_UP).toPlainString();
    }

    static BigDecimal dec(String text) {
        return new BigDecimal(text.trim());
    }

    /** Parses a positive quantity with at most 3 decimals, else the given error code. */
    static BigDecimal positiveQty(String raw, String code) throws ApiError {
        try {
            BigDecimal v = dec(raw);
            if (v.signum() > 0 && v.stripTrailingZeros().scale() <= 3 && v.compareTo(new BigDecimal("1000000")) < 0) {
                return v.setScale(3, RoundingMode.UNNECESSARY);
            }
        } catch (RuntimeException ignored) {
            // falls through to the error
        }
        throw err(422, code);
    }

    /** Parses a money amount "N" or "N.NN" (≥ 0, at most 2 decimals), else the given error code. */
    static BigDecimal amount(String raw, String code) throws ApiError {
        String t = raw == null ? "" : raw.trim();
        if (!t.matches("^[0-9]{1,10}(\\.[0-9]{1,2})?$")) throw err(422, code);
        return new BigDecimal(t).setScale(2, RoundingMode.UNNECESSARY);
    }

    static JSONObject copy(JSONObject o, String... keys) throws JSONException {
        JSONObject r = new JSONObject();
        for (String k : keys) {
            if (o.has(k) && !o.isNull(k)) r.put(k, o.get(k));
        }
        return r;
    }

    /** Key-order independent text of a JSON value, used to compare request bodies. */
    static String canonical(Object v) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            List<String> keys = new ArrayList<>();
            o.keys().forEachRemaining(keys::add);
            Collections.sort(keys);
            StringBuilder b = new StringBuilder("{");
            for (String k : keys) b.append(JSONObject.quote(k)).append(':').append(canonical(o.opt(k))).append(',');
            return b.append('}').toString();
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            StringBuilder b = new StringBuilder("[");
            for (int i = 0; i < a.length(); i++) b.append(canonical(a.opt(i))).append(',');
            return b.append(']').toString();
        }
        if (v instanceof String) return JSONObject.quote((String) v);
        return String.valueOf(v);
    }
}
