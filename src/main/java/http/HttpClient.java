/*
 * Sends each request as a single POST and maps the outcome to exactly one callback call: 2xx codes
 * go to onResponse, everything else, including transport errors reported as code -1, to onFailure.
 * execute does the network call and the callback on the calling thread, so it must not run on
 * Android's main thread; enqueue runs the same path on a pooled daemon thread.
 */
package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts JSON over HttpURLConnection: execute on the calling thread, enqueue on the client's own
 * threads.
 */
public final class HttpClient {

    private static final HttpClient INSTANCE = new HttpClient();
    /**
     * Cached pool: idle threads are reused and new ones made as needed; daemon threads do not keep
     * the JVM alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "sdk-http");
        thread.setDaemon(true);
        return thread;
    });

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public void execute(HttpRequest request, HttpCallback callback) {
        HttpResponse response = send(request);
        if (response.getCode() >= 200 && response.getCode() < 300) {
            callback.onResponse(request, response);
        } else {
            callback.onFailure(request, response);
        }
    }

    public void enqueue(final HttpRequest request, final HttpCallback callback) {
        executor.execute(() -> execute(request, callback));
    }

    private HttpResponse send(HttpRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setRequestMethod("POST");
            // The same value bounds connecting and each read separately, so a slow request can
            // take longer than the timeout in total.
            connection.setConnectTimeout(request.getTimeout());
            connection.setReadTimeout(request.getTimeout());
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (request.getUserAgent() != null) {
                connection.setRequestProperty("User-Agent", request.getUserAgent());
            }
            byte[] payload = request.getBody() == null ? new byte[0] : request.getBody().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            int code = connection.getResponseCode();
            // Codes of 400 and up carry their body on the error stream, which can be null, giving
            // an empty body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String content = in == null ? "" : readAll(in);
            return new HttpResponse(code, connection.getResponseMessage(), new HttpBody(content));
        } catch (IOException | RuntimeException e) {
            // Malformed URLs, connection and I/O errors become code -1 with a null body, so
            // callers must null-check getBody.
            return new HttpResponse(-1, e.toString(), null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        }
    }
}
