/*
 * Runs HTTP GET and POST calls against endpoints relative to BASE_URL on a cached thread pool and
 * reports each outcome through ApiCallback. A call sends an optional UTF-8 JSON body and reads the
 * reply as text. A 2xx reply becomes a JSONObject passed to onSuccess. Any other status, or any
 * thrown exception, becomes a message passed to onError. Both callbacks are delivered by posting
 * to the main looper.
 */
package com.selvezo.app;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends JSON requests to the institute's server. The work runs off the main thread, and both
 * callbacks run on the main thread.
 */
public class ApiClient {
    /** The institute's API on this machine; endpoints are relative to it. */
    static final String BASE_URL = "http://localhost:8085/api/";
    /**
     * A cached pool starts threads as needed, so concurrent requests do not queue behind each
     * other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface ApiCallback {
        void onSuccess(JSONObject response);
        void onError(String errorMessage);
    }

    public static void get(String endpoint, ApiCallback callback) {
        request("GET", endpoint, null, callback);
    }

    public static void post(String endpoint, JSONObject body, ApiCallback callback) {
        request("POST", endpoint, body, callback);
    }

    private static void request(String method, String endpoint, JSONObject body, ApiCallback callback) {
        // Bound to the main looper whichever thread calls request, so the callbacks always reach
        // the UI thread.
        Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + endpoint).openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                conn.setRequestProperty("Accept", "application/json");
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = conn.getResponseCode();
                // Codes of 400 and above carry their body on the error stream, which may be null;
                // in that case read returns an empty string.
                String text = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
                conn.disconnect();
                if (status >= 200 && status < 300) {
                    // An empty 2xx body, such as a 204, is treated as an empty object. A 2xx body
                    // that is not JSON throws here and reaches onError through the outer catch.
                    JSONObject json = new JSONObject(text.isEmpty() ? "{}" : text);
                    main.post(() -> callback.onSuccess(json));
                    return;
                }
                String message;
                try {
                    // Uses the server's "message" field when the body is JSON, and otherwise a
                    // text such as "HTTP 500". 3xx codes also take this path.
                    message = new JSONObject(text).optString("message", "HTTP " + status);
                } catch (Exception notJson) {
                    message = "HTTP " + status;
                }
                // Copied into a final local so the lambda can capture it.
                String error = message;
                main.post(() -> callback.onError(error));
            } catch (Exception e) {
                main.post(() -> callback.onError(e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
