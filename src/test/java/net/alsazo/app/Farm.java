package net.alsazo.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import farmserver.FarmServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared test helper: the farm server stand-in, the activity, and the WebView's part. */
final class Farm {
    static final String HOST = "https://app-server.example";
    static final Path RELEASES;
    static {
        try { RELEASES = Files.createTempDirectory("releases"); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    final FarmServer server = FarmServer.start(RELEASES);
    ActivityController<MainActivity> controller;
    MainActivity activity;
    String token;
    int calls;

    /** Starts from a clean server, with the permissions a driver grants. */
    Farm(String... permissions) throws Exception {
        server.reset();
        try (var files = Files.list(RELEASES)) { for (Path p : (Iterable<Path>) files::iterator) Files.delete(p); }
        TrackingService.running = false;
        TrackingService.userStopped = false;
        shadowOf(app()).grantPermissions(permissions);
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static final String[] DRIVER = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS };

    MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    WebView web() { return activity.web; }

    /** Does the WebView's part of a main-frame load; remembers the bridge token of an own page. */
    WebResourceResponse load(String url) throws Exception {
        final WebViewClient client = shadowOf(web()).getWebViewClient();
        if (!url.equals(web().getUrl())) web().loadUrl(url);
        client.onPageStarted(web(), url, null);
        final WebResourceResponse response = client.shouldInterceptRequest(web(), request(url, true));
        final Matcher m = Pattern.compile("'([0-9a-f-]{72})'").matcher(text(response));
        if (m.find()) token = m.group(1);
        client.onPageFinished(web(), url);
        return response;
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static String text(WebResourceResponse response) throws Exception {
        final InputStream in = response.getData();
        final byte[] bytes = in.readAllBytes();
        response.setData(new java.io.ByteArrayInputStream(bytes));
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Calls the page bridge as farm-network.js does and returns the reply evaluated in the page. */
    String call(String path, String method, String body, String headers) {
        final int id = ++calls;
        ((NativeWebNetwork) shadowOf(web()).getJavascriptInterface("FarmNetwork"))
                .request(token, id, HOST + path, method, body, headers);
        final String prefix = "window.__farmNetworkReply(" + id + ",";
        await(() -> String.valueOf(shadowOf(web()).getLastEvaluatedJavascript()).contains(prefix));
        return shadowOf(web()).getLastEvaluatedJavascript();
    }

    /** Opens the start page and logs the first driver in through the bridge. */
    String login() throws Exception {
        if (activity == null) open();
        load(HOST + "/mobile/android/");
        return call("/mobile/android/login", "POST", "username=ahmet&password=tarla-1",
                "{\"Content-Type\":\"application/x-www-form-urlencoded\"}");
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        fail("timed out");
    }

    static void idleFor(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** The session's CSRF token, as session-status gives it. */
    static String csrf(String cookie) throws Exception {
        return http("GET", "/mobile/android/session-status", cookie, null, null)
                .replaceAll(".*\"csrf\":\"([0-9a-f]+)\".*", "$1");
    }

    /** Ends the session on the server, as a logout from another page would. */
    static void endSession(String cookie) throws Exception {
        if (!http("POST", "/mobile/android/logout", cookie, "text/plain", new byte[0], "X-AlsaZo-CSRF", csrf(cookie))
                .startsWith("200")) fail("logout refused");
    }

    /** A plain HTTPS call to the server stand-in, as a second device would make it. */
    static String http(String method, String path, String cookie, String type, byte[] body, String... headers)
            throws Exception {
        final HttpURLConnection c = (HttpURLConnection) new URL(HOST + path).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
        }
        final InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) in.transferTo(out);
        final String cookies = c.getHeaderField("Set-Cookie");
        return c.getResponseCode() + " " + (cookies == null ? "" : cookies.split(";")[0] + " ") + out.toString("UTF-8");
    }
}
