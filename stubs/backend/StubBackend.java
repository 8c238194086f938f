// Stand-in for the SDK's ad-attribution and analytics service (event receiver, debug receiver,
// attribution, deferred deeplink, settings and remote config), used because the real service
// can't be had here: it runs locally on 127.0.0.1 for tests and the example host app.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Local HTTP backend answering the paths the SDK posts to. Every request body is kept per path
 * (path without leading '/', query ignored), in arrival order; gzip bodies (Content-Encoding gzip
 * or gzip magic bytes) are unpacked first. Every answer is HTTP 200 with a JSON body, except
 * unknown paths, which get 404, paths given another code by {@link #setHttpCode}, and paths given
 * a body by {@link #setRawAnswer}.
 *
 * <p>Config JSON given to {@link #start(String)}; every key is optional:
 * <pre>
 * {
 *   "settings":       { ... },   // "data" of the settings answer; default {}
 *   "combination_id": "c1",      // "_combination_id" of the remote config answer; default "stub_combination_1"
 *   "params":         [ ... ],   // "params" of the remote config answer, items passed as given; default []
 *   "attribution":    { ... },   // user data of the attribution answer; default {"attribution_type":"organic"}
 *   "deeplink":       { ... },   // "data" of the deeplink answer; absent or null = no deferred deeplink
 *   "status":         { "&lt;path&gt;": 0 }   // initial forced status per path, as setStatus
 * }
 * </pre>
 *
 * <p>Answers, with S the status for the path (0 unless forced by config or {@link #setStatus}):
 * <ul>
 * <li>{@value #EVENTS}, {@value #DEBUG}: {"status":S,"msg":"success"|"forced","count":N}, N = number
 * of events in the posted array (1 for a single object). The SDK only checks that "status" exists.</li>
 * <li>{@value #ATTRIBUTION}: S == 0: {"status":0,"data":{"ua_data":{"user_data":U}}}, U = config
 * "attribution" plus "_distinct_id" echoed from the request when it has one and U does not.
 * S != 0: {"status":S} (no data).</li>
 * <li>{@value #DEEPLINK}: S == 0 and a config deeplink: {"status":0,"sedp_status":"true","data":D};
 * S == 0 and none: {"status":0,"sedp_status":"false"}; S != 0: {"status":S,"sedp_status":"false"}.</li>
 * <li>{@value #SETTINGS}: S == 0: {"status":0,"data":settings}; S != 0: {"status":S} (no data).</li>
 * <li>{@value #REMOTE_CONFIG}: S == 0: {"status":0,"data":{"_combination_id":C,"params":P}};
 * S != 0: {"status":S} (no data).</li>
 * </ul>
 * Thread-safe.
 */
public final class StubBackend {

    public static final String EVENTS = "datareceiver/receive/v1/api";
    public static final String DEBUG = "datareceiver/receive/v1/debug";
    public static final String ATTRIBUTION = "receiver/api/sdk/attr/v2";
    public static final String DEEPLINK = "receiver/api/sdk/deeplink";
    public static final String SETTINGS = "receiver/api/sdk/setting";
    public static final String REMOTE_CONFIG = "receiver/api/sdk/remoteconfig";

    private final HttpServer server;
    private final ExecutorService executor;
    private final JSONObject config;
    private final Object lock = new Object();
    private final Map<String, List<String>> bodies = new HashMap<>();
    private final Map<String, Integer> statuses = new HashMap<>();
    private final Map<String, Integer> httpCodes = new HashMap<>();
    private final Map<String, String> rawAnswers = new HashMap<>();

    private StubBackend(JSONObject config) throws IOException {
        this.config = config;
        JSONObject initial = config.optJSONObject("status");
        if (initial != null) {
            Iterator<String> keys = initial.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                statuses.put(normalize(key), initial.optInt(key));
            }
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a backend on a free port; a null or blank config means {}. */
    public static StubBackend start(String configJson) throws IOException {
        String text = configJson == null || configJson.trim().isEmpty() ? "{}" : configJson;
        try {
            return new StubBackend(new JSONObject(text));
        } catch (JSONException e) {
            throw new IllegalArgumentException("config is not a JSON object: " + e.getMessage(), e);
        }
    }

    /** Base URL ending in '/', e.g. "http://127.0.0.1:PORT/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Bodies received on the path, in arrival order (a copy). */
    public List<String> received(String path) {
        synchronized (lock) {
            List<String> list = bodies.get(normalize(path));
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    /** The "_event_name" of every event in the bodies received on the path, in order. */
    public List<String> eventNames(String path) {
        List<String> names = new ArrayList<>();
        for (String body : received(path)) {
            String text = body.trim();
            try {
                if (text.startsWith("[")) {
                    JSONArray array = new JSONArray(text);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject event = array.optJSONObject(i);
                        if (event != null && event.has("_event_name")) {
                            names.add(event.optString("_event_name"));
                        }
                    }
                } else if (text.startsWith("{")) {
                    JSONObject event = new JSONObject(text);
                    if (event.has("_event_name")) {
                        names.add(event.optString("_event_name"));
                    }
                }
            } catch (JSONException ignored) {
                // not JSON: no names from this body
            }
        }
        return names;
    }

    /** Forces the status of every later answer on the path; 0 returns to the normal answer. */
    public void setStatus(String path, int status) {
        synchronized (lock) {
            statuses.put(normalize(path), status);
        }
    }

    /** Answers every later request on the path with that HTTP code (body as usual); 200 restores. */
    public void setHttpCode(String path, int code) {
        synchronized (lock) {
            httpCodes.put(normalize(path), code);
        }
    }

    /** Answers every later request on the path with that body, as given; null restores. */
    public void setRawAnswer(String path, String body) {
        synchronized (lock) {
            rawAnswers.put(normalize(path), body);
        }
    }

    /**
     * Waits until at least count bodies were received on the path; false on timeout or when the
     * waiting thread is interrupted (its interrupt flag is then set again).
     */
    public boolean awaitRequests(String path, int count, long timeoutMillis) {
        String key = normalize(path);
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        synchronized (lock) {
            while (true) {
                List<String> list = bodies.get(key);
                if (list != null && list.size() >= count) {
                    return true;
                }
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    return false;
                }
                try {
                    TimeUnit.NANOSECONDS.timedWait(lock, left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static String normalize(String path) {
        String p = path == null ? "" : path;
        int q = p.indexOf('?');
        if (q >= 0) {
            p = p.substring(0, q);
        }
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = normalize(exchange.getRequestURI().getPath());
            String body = readBody(exchange);
            int status;
            int code;
            String raw;
            synchronized (lock) {
                bodies.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
                Integer forced = statuses.get(path);
                status = forced == null ? 0 : forced;
                code = httpCodes.getOrDefault(path, 200);
                raw = rawAnswers.get(path);
                lock.notifyAll();
            }
            if (raw != null) {
                send(exchange, code, raw);
                return;
            }
            JSONObject answer = answer(path, body, status);
            send(exchange, answer == null ? 404 : code,
                    answer == null ? "{\"status\":404,\"msg\":\"unknown path\"}" : answer.toString());
        } catch (Exception e) {
            try {
                send(exchange, 500, "{\"status\":500,\"msg\":" + JSONObject.quote("stub backend error: " + e) + "}");
            } catch (IOException ignored) {
                // headers may already be sent; the client sees a broken answer
            }
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(String path, String body, int status) throws JSONException {
        JSONObject answer = new JSONObject();
        switch (path) {
            case EVENTS:
            case DEBUG:
                answer.put("status", status);
                answer.put("msg", status == 0 ? "success" : "forced");
                answer.put("count", countEvents(body));
                return answer;
            case ATTRIBUTION:
                answer.put("status", status);
                if (status == 0) {
                    JSONObject userData = copy(config.optJSONObject("attribution"));
                    if (userData == null) {
                        userData = new JSONObject().put("attribution_type", "organic");
                    }
                    JSONObject request = parseObject(body);
                    if (request != null && request.has("_distinct_id") && !userData.has("_distinct_id")) {
                        userData.put("_distinct_id", request.optString("_distinct_id"));
                    }
                    answer.put("data", new JSONObject().put("ua_data", new JSONObject().put("user_data", userData)));
                }
                return answer;
            case DEEPLINK:
                answer.put("status", status);
                JSONObject deeplink = copy(config.optJSONObject("deeplink"));
                if (status == 0 && deeplink != null) {
                    answer.put("sedp_status", "true");
                    answer.put("data", deeplink);
                } else {
                    answer.put("sedp_status", "false");
                }
                return answer;
            case SETTINGS:
                answer.put("status", status);
                if (status == 0) {
                    JSONObject settings = copy(config.optJSONObject("settings"));
                    answer.put("data", settings == null ? new JSONObject() : settings);
                }
                return answer;
            case REMOTE_CONFIG:
                answer.put("status", status);
                if (status == 0) {
                    JSONArray params = config.optJSONArray("params");
                    JSONObject data = new JSONObject();
                    data.put("_combination_id", config.optString("combination_id", "stub_combination_1"));
                    data.put("params", params == null ? new JSONArray() : new JSONArray(params.toString()));
                    answer.put("data", data);
                }
                return answer;
            default:
                return null;
        }
    }

    private static int countEvents(String body) {
        String text = body.trim();
        try {
            if (text.startsWith("[")) {
                return new JSONArray(text).length();
            }
        } catch (JSONException ignored) {
            // fall through
        }
        return text.isEmpty() ? 0 : 1;
    }

    private static JSONObject parseObject(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject copy(JSONObject source) throws JSONException {
        return source == null ? null : new JSONObject(source.toString());
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readAllBytes();
        }
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        boolean gzipMagic = raw.length >= 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b;
        if (gzipMagic || (encoding != null && encoding.toLowerCase().contains("gzip"))) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                raw = out.toByteArray();
            }
        }
        return new String(raw, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
