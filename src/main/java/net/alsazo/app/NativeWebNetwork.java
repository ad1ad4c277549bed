/*
 * Places the app's own HTTP client between a WebView and the network. intercept answers the
 * WebView's GET loads through fetch and injects a token-bearing bootstrap script into main-frame
 * HTML. The JavaScript-exposed request method lets that script make API calls, which fetch runs on
 * a small thread pool and answers through window.__farmNetworkReply. fetch follows up to five
 * redirects by hand, checking each hop with WebNetworkPolicy, and exchanges cookies with the
 * WebView's CookieManager for hosts that WebNetworkPolicy.own accepts. pageStarted updates
 * activePage and generation, which tie each asynchronous reply to the page that asked for it, and
 * close stops further work.
 */
package net.alsazo.app;

import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/** Serves WebView requests natively and bridges page API calls through a token-guarded interface. */
final class NativeWebNetwork {
    /**
     * Mutable result of fetch; intercept may replace body after injecting the script.
     */
    private static final class Response {
        int code;
        String type;
        String url;
        byte[] body;
        Map<String, String> headers = new HashMap<>();
    }

    /**
     * Fails before writing a chunk that would exceed limit, so a stream of exactly limit bytes is
     * accepted. An interrupt from shutdownNow is noticed after each chunk is read.
     */
    static byte[] read(InputStream in, int limit) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) != -1) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            if (out.size() + n > limit) throw new IOException("Response too large");
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    private final MainActivity activity;
    private final WebView web;
    /**
     * Two random UUIDs joined make a 72-character secret that both bridge methods require and that
     * the injected script receives.
     */
    private final String token = UUID.randomUUID().toString() + UUID.randomUUID();
    private final String bootstrap;
    /**
     * At most four threads and 32 queued tasks; a further task is rejected, and request turns that
     * into a busy reply.
     */
    private final ExecutorService requests = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(32));
    /**
     * Incremented on each page start, so a reply computed for an earlier page sees a different
     * value and is dropped.
     */
    private volatile int generation;
    private volatile boolean closed;
    private volatile String activePage = "";

    NativeWebNetwork(MainActivity activity, WebView web) throws IOException {
        this.activity = activity;
        this.web = web;
        try (InputStream in = activity.getAssets().open("farm-network.js")) {
            // The bootstrap asset is capped at 64 KiB, and every occurrence of __FARM_TOKEN__
            // becomes token so the page script can authenticate its bridge calls.
            bootstrap = new String(read(in, 65536), StandardCharsets.UTF_8)
                    .replace("__FARM_TOKEN__", token);
        }
    }

    /**
     * Sets the page that bridge calls and failure reports are checked against, and invalidates
     * replies still in flight for the previous page.
     */
    void pageStarted(String url) {
        activePage = url;
        generation++;
    }

    /**
     * fetch checks this flag before each hop, and UI-thread callbacks check it before acting;
     * shutdownNow interrupts running tasks so read aborts at its next chunk.
     */
    void close() {
        closed = true;
        requests.shutdownNow();
    }

    private Response fetch(String requestUrl, String method, String body,
                           Map<String, String> incomingHeaders) throws Exception {
        String url = requestUrl;
        // Each pass handles one hop; a 3xx sets url and continues, so after five 3xx replies the
        // loop ends with "Too many redirects".
        for (int redirects = 0; redirects < 5; redirects++) {
            if (closed) throw new IOException("Closed");
            // Every hop, including redirect targets, must pass WebNetworkPolicy.get before a
            // connection is opened.
            if (!WebNetworkPolicy.get(url)) throw new IOException("Host rejected");
            final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(12_000);
                c.setReadTimeout(15_000);
                c.setRequestMethod(method);
                c.setUseCaches(false);
                c.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Linux; Android) AlsaZo-Android/3.0");
                // Asking for identity keeps bodies uncompressed; a server that still sends gzip is
                // decoded below, and any other encoding fails.
                c.setRequestProperty("Accept-Encoding", "identity");
                // Cookie, Referer, Origin and the allowed page headers go only to URLs that own
                // accepts; other hosts get just User-Agent and Accept-Encoding.
                if (WebNetworkPolicy.own(url)) {
                    c.setRequestProperty("Cache-Control", "no-cache");
                    final String cookie = CookieManager.getInstance().getCookie(FarmApi.ORIGIN);
                    if (cookie != null) c.setRequestProperty("Cookie", cookie);
                    c.setRequestProperty("Referer", MainActivity.START);
                    if ("POST".equals(method))
                        c.setRequestProperty("Origin", FarmApi.ORIGIN);
                    // Header names are compared in lower case, so only these five pass, whatever
                    // their case; every other header the WebView or page supplied is dropped.
                    for (Map.Entry<String, String> e : incomingHeaders.entrySet()) {
                        final String k = e.getKey().toLowerCase(Locale.ROOT);
                        if (Arrays.asList("accept", "content-type", "x-driver-csrf", "x-alsazo-csrf",
                                "x-requested-with").contains(k)) {
                            c.setRequestProperty(e.getKey(), e.getValue());
                        }
                    }
                }
                if ("POST".equals(method)) {
                    final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    c.setDoOutput(true);
                    // Fixed-length mode sends the exact byte count as Content-Length; an empty
                    // body sends zero bytes.
                    c.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(bytes);
                    }
                }
                final int code = c.getResponseCode();
                if (WebNetworkPolicy.own(url)) {
                    // Set-Cookie values are stored under the hop's own URL before redirect
                    // handling, so cookies set on a 302 reach the next hop and the WebView.
                    for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
                        if ("set-cookie".equalsIgnoreCase(e.getKey())) {
                            for (String value : e.getValue())
                                CookieManager.getInstance().setCookie(url, value);
                        }
                    }
                }
                if (code >= 300 && code < 400) {
                    if (!"GET".equals(method)) throw new IOException("POST redirect rejected");
                    final String location = c.getHeaderField("Location");
                    if (location == null) throw new IOException("Missing redirect");
                    final String next = new URL(new URL(url), location).toString();
                    if (!WebNetworkPolicy.redirect(url, next))
                        throw new IOException("Redirect rejected");
                    url = next;
                    continue;
                }

                final Response out = new Response();
                out.code = code;
                out.type = c.getContentType() == null ? "application/octet-stream" : c.getContentType();
                out.url = url;
                // The null key is the status line. Set-Cookie is withheld because it was already
                // stored, and length and encoding headers are dropped because the body is handed
                // back decoded and buffered; repeated values are joined with ", ".
                for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
                    if (e.getKey() == null) continue;
                    final String lower = e.getKey().toLowerCase(Locale.ROOT);
                    if (Arrays.asList("set-cookie", "content-length", "content-encoding",
                            "transfer-encoding", "connection").contains(lower)) continue;
                    out.headers.put(e.getKey(), String.join(", ", e.getValue()));
                }
                // This replaces any server Cache-Control for own hosts.
                if (WebNetworkPolicy.own(url)) out.headers.put("Cache-Control", "no-store");
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                if (in == null) out.body = new byte[0];
                else {
                    final String encoding = c.getContentEncoding();
                    if ("gzip".equalsIgnoreCase(encoding)) in = new GZIPInputStream(in);
                    else if (encoding != null && !"identity".equalsIgnoreCase(encoding))
                        throw new IOException("Unsupported content encoding");
                    // The 8 MiB cap applies to the decompressed bytes, because read wraps the gzip
                    // stream.
                    try (InputStream stream = in) { out.body = read(stream, 8 * 1024 * 1024); }
                }
                return out;
            } finally {
                c.disconnect();
            }
        }
        throw new IOException("Too many redirects");
    }

    WebResourceResponse intercept(WebResourceRequest request) {
        final String url = request.getUrl().toString();
        // Returning null leaves non-GET loads, and URLs the policy refuses, to the WebView itself.
        if (!"GET".equals(request.getMethod()) || !WebNetworkPolicy.get(url)) return null;
        try {
            final Response response = fetch(url, "GET", "", request.getRequestHeaders());
            // When redirects moved a main-frame load, an empty 204 answers the original request
            // and the page is reloaded at the final URL, provided that URL passes
            // WebNetworkPolicy.page.
            if (request.isForMainFrame() && !url.equals(response.url)) {
                activity.runOnUiThread(() -> {
                    if (!closed && WebNetworkPolicy.page(response.url)) web.loadUrl(response.url);
                });
                return new WebResourceResponse("text/plain", "UTF-8", 204, "No Content",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
            // Drops parameters: "text/html; charset=utf-8" gives "text/html".
            String type = response.type.split(";", 2)[0].trim();
            if (request.isForMainFrame() && WebNetworkPolicy.page(url) &&
                    "text/html".equalsIgnoreCase(type) && response.code == 200) {
                String html = new String(response.body, StandardCharsets.UTF_8);
                final String script = "<script>" + bootstrap + "</script>";
                // The match is case-insensitive but only for a bare "<head>" tag; with no match,
                // the script is placed before the whole document.
                final int head = html.toLowerCase(Locale.ROOT).indexOf("<head>");
                html = head >= 0 ? html.substring(0, head + 6) + script + html.substring(head + 6)
                        : script + html;
                response.body = html.getBytes(StandardCharsets.UTF_8);
            }
            return new WebResourceResponse(type, "UTF-8", response.code,
                    response.code < 400 ? "OK" : "Error", response.headers,
                    new ByteArrayInputStream(response.body));
        } catch (Exception e) {
            // Timeout, DNS, connect and TLS failures get the shared description; any other
            // exception, such as an oversized body or a rejected redirect, gets a fixed generic
            // message.
            final String message = e instanceof SocketTimeoutException
                        || e instanceof UnknownHostException || e instanceof ConnectException
                        || e instanceof SSLException
                    ? UpdateCheckTransport.describe(e)
                    : "Sayfa yanıtı alınamadı. Biraz sonra tekrar deneyin.";
            if (request.isForMainFrame()) {
                activity.runOnUiThread(() -> {
                    // Shown only if the failing URL still matches the current page, so a failure
                    // for a page already left is not reported.
                    if (!closed && PageFailure.belongsToPage(true, url, activePage))
                        activity.nativePageFailure(message);
                });
            }
            // Every failed intercept, main frame or not, gets an empty 503 response.
            return new WebResourceResponse("text/plain", "UTF-8", 503, "Unavailable",
                    Collections.singletonMap("Cache-Control", "no-store"),
                    new ByteArrayInputStream(new byte[0]));
        }
    }

    @JavascriptInterface
    public void stopTracking(String suppliedToken) {
        // Logout is honoured only with the bridge token and while the current page passes
        // WebNetworkPolicy.page.
        if (!closed && token.equals(suppliedToken) && WebNetworkPolicy.page(activePage)) {
            activity.runOnUiThread(activity::driverLogoutRequested);
        }
    }

    @JavascriptInterface
    public void request(String suppliedToken, final int callback, final String url,
                        final String method, final String body, final String headersJson) {
        // Read before the checks so that the reply can be compared with the page that was active
        // when the call arrived.
        final int requestGeneration = generation;
        // A call that fails any check returns with no reply, so the page callback never fires;
        // bodies are limited to 262144 characters and header JSON to 16384.
        if (closed || !token.equals(suppliedToken) || !WebNetworkPolicy.page(activePage) ||
                !WebNetworkPolicy.api(url, method) || body == null || body.length() > 262_144 ||
                headersJson == null || headersJson.length() > 16_384) return;
        try {
            requests.execute(() -> {
                final JSONObject reply = new JSONObject();
                try {
                    final Map<String, String> headers = new HashMap<>();
                    final JSONObject supplied = new JSONObject(headersJson);
                    for (Iterator<String> keys = supplied.keys(); keys.hasNext(); ) {
                        final String key = keys.next();
                        headers.put(key, supplied.getString(key));
                    }
                    // Before a logout POST, a non-empty push token is unregistered through FarmApi
                    // using the page's CSRF value; any failure there is ignored so the logout
                    // request below is still sent.
                    if ("POST".equals(method) && "/mobile/android/logout".equals(new URI(url).getPath())) {
                        try {
                            final String pushToken = activity.pushToken75();
                            if (!pushToken.isEmpty()) {
                                String logoutCsrf = "";
                                // The CSRF header name is matched in any case.
                                for (Map.Entry<String, String> e : headers.entrySet()) {
                                    if (e.getKey().equalsIgnoreCase("X-AlsaZo-CSRF"))
                                        logoutCsrf = e.getValue();
                                }
                                FarmApi.request("/mobile/work/device75",
                                        CookieManager.getInstance().getCookie(FarmApi.ORIGIN),
                                        logoutCsrf,
                                        "action=unregister&token=" +
                                                URLEncoder.encode(pushToken, "UTF-8"));
                            }
                        } catch (Exception ignored) { /* local logout still proceeds */ }
                    }
                    final Response response = fetch(url, method, body, headers);
                    // A login counts as done only for a 200 reply whose JSON status is "success".
                    // A non-JSON body throws here, and the page then receives an error reply
                    // instead of the response.
                    if ("POST".equals(method) && "/mobile/android/login".equals(new URI(url).getPath()) &&
                            response.code == 200) {
                        final JSONObject result = new JSONObject(new String(response.body, StandardCharsets.UTF_8));
                        if ("success".equals(result.optString("status"))) {
                            activity.runOnUiThread(() -> {
                                activity.loginIdentity75(result);
                                activity.driverLoginCompleted();
                            });
                        }
                    }
                    final JSONObject safeHeaders = new JSONObject();
                    for (Map.Entry<String, String> e : response.headers.entrySet())
                        safeHeaders.put(e.getKey(), e.getValue());
                    // The body is returned as a UTF-8 string; payload is embedded as an object
                    // literal in the callback script.
                    reply.put("status", response.code).put("headers", safeHeaders)
                            .put("body", new String(response.body, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    try {
                        reply.put("error", "Sunucu isteği tamamlanamadı. "
                                + UpdateCheckTransport.describe(e));
                    } catch (JSONException ignored) {}
                }
                final String payload = reply.toString();
                activity.runOnUiThread(() -> {
                    // The reply is dropped if the bridge is closed, a new page has started, or the
                    // current page fails the policy.
                    if (closed || generation != requestGeneration || !WebNetworkPolicy.page(activePage)) return;
                    web.evaluateJavascript("window.__farmNetworkReply&&" +
                            "window.__farmNetworkReply(" + callback + "," + payload + ")", null);
                });
            });
        } catch (RejectedExecutionException e) {
            // The rejection is handled on the calling thread; the busy reply has the closed and
            // generation checks but not the page check.
            activity.runOnUiThread(() -> {
                if (closed || generation != requestGeneration) return;
                web.evaluateJavascript("window.__farmNetworkReply&&" +
                        "window.__farmNetworkReply(" + callback + ",{error:'Sunucu meşgul. Biraz sonra tekrar deneyin.'})", null);
            });
        }
    }
}
