/*
 * Sends one HTTP request to one of three fixed paths on ORIGIN and returns the status code with a
 * JSON body. A non-null form turns the request into a form-encoded POST that carries the CSRF
 * header; otherwise it is a GET. The body is parsed only when the response declares a JSON content
 * type; otherwise, or when there is no stream, an empty JSONObject is returned. The connection is
 * disconnected on every exit, including exceptions.
 */
package net.alsazo.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/** Bounded native HTTP transport for only the authenticated driver endpoints. */
final class FarmApi {
    static final String ORIGIN = "https://app-server.example";
    static final String SESSION = "/mobile/android/session-status";
    static final String LOCATION = "/mobile/android/app/update-location";

    /**
     * json is never null, because every return path builds a JSONObject.
     */
    static final class Result {
        final int code;
        final JSONObject json;
        Result(int code, JSONObject json) { this.code = code; this.json = json; }
    }

    static Result request(String path, String cookie, String csrf, String form) throws Exception {
        // The path check runs before any connection is opened, so ORIGIN + path can only reach
        // these three endpoints.
        if (!SESSION.equals(path) && !LOCATION.equals(path) && !"/mobile/work/device75".equals(path))
            throw new IllegalArgumentException("Invalid API path");
        final HttpURLConnection c = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        try {
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Cache-Control", "no-store");
            // A null cookie is sent as an empty Cookie header.
            c.setRequestProperty("Cookie", cookie == null ? "" : cookie);
            c.setRequestProperty("User-Agent", "AlsaZo-Android/3.0");
            if (form != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                c.setRequestProperty("X-AlsaZo-CSRF", csrf);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }

            final int code = c.getResponseCode();
            final String type = c.getContentType();
            // Example: an HTML error page with code 502 returns (502, {}) without its body being
            // read.
            if (type == null || !type.toLowerCase(Locale.ROOT).contains("application/json"))
                return new Result(code, new JSONObject());
            // Codes of 400 and above read from the error stream, which may be null.
            final InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            if (in == null) return new Result(code, new JSONObject());
            try (ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    raw.write(buffer, 0, count);
                    // The size is checked after each write, so a body of exactly 32768 bytes is
                    // accepted and anything larger fails.
                    if (raw.size() > 32768) throw new IOException("Oversized response");
                }
                // Malformed JSON makes the constructor throw to the caller, after the stream is
                // closed and the connection disconnected.
                return new Result(code, new JSONObject(raw.toString("UTF-8")));
            } finally { in.close(); }
        } finally { c.disconnect(); }
    }
}
