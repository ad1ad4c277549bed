// Stand-in for the farm server (https://app-server.example) used by the tests and the start example; not the real server.
// Plain JDK HTTPS on 127.0.0.1:443; all state is in memory and comes from what clients sent or the releases folder.
package farmserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FarmServer {
    private record Driver(String login, String password, long userId, long vehicleId, String name) { }

    private static final List<Driver> DRIVERS = List.of(
            new Driver("ahmet", "tarla-1", 7, 31, "Ahmet Yılmaz"),
            new Driver("mehmet", "tarla-2", 8, 32, "Mehmet Kaya"));
    private static final String COOKIE = "farm_session";
    private static final int TTL = 3600;
    private static final int MAX_BODY = 200_000;
    private static final String JSON = "application/json; charset=utf-8";
    private static final String SUCCESS = "{\"status\":\"success\"}";
    private static final String PUSH = "{\"enabled\":true,\"app_id\":\"1:000000000000:android:0000000000000000\","
            + "\"api_key\":\"local-placeholder-key\",\"sender_id\":\"000000000000\",\"project_id\":\"farm-local\"}";
    private static final String RELEASES = "/indir/android/releases/";
    private static final Pattern APK_NAME = Pattern.compile("alsazo-[0-9A-Za-z._-]+\\.apk");
    private static final Pattern BOUNDARY =
            Pattern.compile("(?i)^multipart/form-data;.*boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern PART_NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
    private static final Pattern PART_FILE = Pattern.compile("(?i)[;\\s]filename=\"");
    private static final String REJOIN = "Kanal oturumu bulunamadı. Yeniden katılın.";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static FarmServer instance;

    private static final class Session {
        final String id = random(32), csrf = random(16), radioCsrf = random(16);
        final Driver driver;
        long expires = System.currentTimeMillis() + TTL * 1000L;
        Session(Driver driver) { this.driver = driver; }
    }

    private record Clip(long id, long userId, byte[] audio) { }

    private record Reply(int code, String type, byte[] body, Map<String, String> headers) {
        Reply(int code, String type, byte[] body) { this(code, type, body, new LinkedHashMap<>()); }
        Reply header(String name, String value) { headers.put(name, value); return this; }
    }

    private final HttpsServer server;
    private volatile Path releases;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, Set<String>> pushTokens = new HashMap<>();
    private final Map<Long, Map<String, String>> fixes = new HashMap<>();
    private final Map<String, Long> members = new LinkedHashMap<>(); // radio member token -> user id
    private final List<Clip> clips = new ArrayList<>();
    private final Map<String, Long> uploaded = new HashMap<>(); // "user:request_key" -> clip id
    private String holder, claimKey; // member token holding the channel and its claim key
    private long lastClipId; // id of the newest stored clip, 0 when none

    public static synchronized FarmServer start(Path releases) {
        if (instance == null) {
            try {
                instance = new FarmServer();
            } catch (Exception e) {
                throw new IllegalStateException("Çiftlik sunucusu başlatılamadı: " + e.getMessage(), e);
            }
        }
        instance.releases = releases;
        return instance;
    }

    private FarmServer() throws Exception {
        String file = System.getProperty("farm.keystore");
        if (file == null || file.isEmpty()) throw new IllegalStateException("farm.keystore ayarı eksik.");
        char[] password = System.getProperty("farm.keystore.password", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(file))) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "farm-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        // The dispatcher thread inherits the daemon flag of the thread that starts the server.
        Thread starter = new Thread(server::start, "farm-server-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    public synchronized void reset() {
        sessions.clear();
        pushTokens.clear();
        fixes.clear();
        members.clear();
        clips.clear();
        uploaded.clear();
        holder = claimKey = null;
        lastClipId = 0;
    }

    /** Push tokens device75 keeps for the user. */
    public synchronized Set<String> pushTokens(long userId) {
        return new LinkedHashSet<>(pushTokens.getOrDefault(userId, Set.of()));
    }

    /** Last update-location form of the user: lat, lng, speed, accuracy, age_ms, vehicle_id as sent; null if none. */
    public synchronized Map<String, String> lastFix(long userId) {
        Map<String, String> fix = fixes.get(userId);
        return fix == null ? null : new LinkedHashMap<>(fix);
    }

    /** User ids currently joined to the radio channel. */
    public synchronized Set<Long> radioMembers() { return new LinkedHashSet<>(members.values()); }

    /** One "userId:byteCount" entry per stored radio clip, in id order. */
    public synchronized List<String> radioMessages() {
        List<String> out = new ArrayList<>();
        for (Clip clip : clips) out.add(clip.userId() + ":" + clip.audio().length);
        return out;
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            Reply reply;
            try {
                reply = route(exchange);
            } catch (IllegalArgumentException e) {
                reply = json(400, error("Geçersiz istek."));
            } catch (Exception e) {
                reply = json(500, error("Sunucu hatası."));
            }
            Headers out = exchange.getResponseHeaders();
            reply.headers().forEach(out::add);
            out.set("Cache-Control", "no-store");
            // A request that asks to close gets the header back, so the client keeps no pooled
            // connection that this server is about to close.
            if ("close".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Connection")))
                out.set("Connection", "close");
            if (reply.type() != null) out.set("Content-Type", reply.type());
            exchange.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
            if (reply.body().length > 0) exchange.getResponseBody().write(reply.body());
        } catch (IOException ignored) {
            // The client went away; there is no one left to answer.
        }
    }

    private Reply route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        byte[] body = "POST".equals(method) ? read(exchange.getRequestBody()) : new byte[0];
        if (body == null) return json(413, error("İstek çok büyük."));
        boolean get = "GET".equals(method);
        // Release files are read outside the lock; everything else shares the synchronized state.
        if ("/indir/android/update.json.php".equals(path))
            return get ? release(query.get("channel")) : notAllowed("GET");
        if (path.startsWith(RELEASES) && get) return apk(path.substring(RELEASES.length()));
        return app(method, path, exchange.getRequestHeaders(), query, body);
    }

    private synchronized Reply app(String method, String path, Headers headers, Map<String, String> query,
            byte[] body) {
        Session session = session(headers);
        boolean get = "GET".equals(method), post = "POST".equals(method);
        switch (path) {
            case "/radio64/api":
                return radio(session, method, headers, query, body);
            case "/mobile/android/login":
                return post ? login(session, form(body)) : notAllowed("POST");
            case "/mobile/android/session-status":
                if (!get) return notAllowed("GET");
                if (session == null) return json(401, "{\"authenticated\":false}");
                return json(200, "{\"authenticated\":true," + identity(session, "") + "}");
            case "/mobile/android/logout":
            case "/mobile/android/app/update-location":
            case "/mobile/work/device75":
                if (!post) return notAllowed("POST");
                if (session == null) return json(401, failure("Oturum bulunamadı."));
                if (!session.csrf.equals(headers.getFirst("X-AlsaZo-CSRF")))
                    return json(403, failure("Güvenlik anahtarı geçersiz."));
                if (path.endsWith("/logout")) {
                    sessions.remove(session.id);
                    return json(200, SUCCESS).header("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0; Secure; HttpOnly");
                }
                return path.endsWith("/update-location") ? location(session, form(body)) : device(session, form(body));
            case "/mobile/android/go":
                if (!get) return notAllowed("GET");
                return new Reply(302, null, new byte[0]).header("Location", "/mobile/android/");
            default:
                if (!path.startsWith("/mobile/android/")) return json(404, error("Bulunamadı."));
                return get ? page(session) : notAllowed("GET");
        }
    }

    /** The live session named by any farm_session pair of the Cookie headers; each use renews its ttl. */
    private Session session(Headers headers) {
        long now = System.currentTimeMillis();
        for (String line : headers.getOrDefault("Cookie", List.of())) {
            for (String pair : line.split(";")) {
                int eq = pair.indexOf('=');
                if (eq < 0 || !pair.substring(0, eq).trim().equals(COOKIE)) continue;
                Session session = sessions.get(pair.substring(eq + 1).trim());
                if (session == null) continue;
                if (session.expires < now) { sessions.remove(session.id); continue; }
                session.expires = now + TTL * 1000L;
                return session;
            }
        }
        return null;
    }

    private Reply login(Session old, Map<String, String> form) {
        Driver driver = null;
        for (Driver d : DRIVERS)
            if (d.login().equals(form.get("username")) && d.password().equals(form.get("password"))) driver = d;
        if (driver == null) return json(200, failure("Kullanıcı adı veya şifre hatalı."));
        if (old != null) sessions.remove(old.id);
        Session session = new Session(driver);
        sessions.put(session.id, session);
        return json(200, "{\"status\":\"success\"," + identity(session, ",\"name\":" + quote(driver.name())) + "}")
                .header("Set-Cookie", COOKIE + "=" + session.id + "; Path=/; Secure; HttpOnly");
    }

    /** The user_id, vehicle_id, [name,] csrf, ttl and push members shared by login and session-status. */
    private static String identity(Session session, String name) {
        return "\"user_id\":" + session.driver.userId() + ",\"vehicle_id\":" + session.driver.vehicleId() + name
                + ",\"csrf\":" + quote(session.csrf) + ",\"ttl\":" + TTL + ",\"push\":" + PUSH;
    }

    private Reply location(Session session, Map<String, String> form) {
        Map<String, String> fix = new LinkedHashMap<>();
        for (String field : List.of("lat", "lng", "speed", "accuracy", "age_ms", "vehicle_id"))
            fix.put(field, form.getOrDefault(field, ""));
        fixes.put(session.driver.userId(), fix);
        return json(200, SUCCESS);
    }

    private Reply device(Session session, Map<String, String> form) {
        String action = form.get("action"), token = form.getOrDefault("token", "");
        long user = session.driver.userId();
        if ("device".equals(action) && !token.isEmpty())
            pushTokens.computeIfAbsent(user, k -> new LinkedHashSet<>()).add(token);
        else if ("unregister".equals(action)) pushTokens.getOrDefault(user, new LinkedHashSet<>()).remove(token);
        else return json(400, failure("Geçersiz işlem."));
        return json(200, SUCCESS);
    }

    private Reply page(Session session) {
        String html = """
                <!doctype html>
                <html lang="tr">
                <head>
                <meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
                <title>AlsaZo Sürücü</title>
                </head>
                <body>
                """ + (session == null ? """
                <h1>Sürücü girişi</h1>
                <form id="login">
                <label>Kullanıcı adı <input name="username" autocomplete="username" required></label>
                <label>Şifre <input name="password" type="password" autocomplete="current-password" required></label>
                <button type="submit">Giriş yap</button>
                </form>
                <p id="message" role="alert"></p>
                <script>
                document.getElementById('login').addEventListener('submit', function (e) {
                    e.preventDefault();
                    var message = document.getElementById('message');
                    fetch('/mobile/android/login', {method: 'POST',
                        headers: {'Content-Type': 'application/x-www-form-urlencoded'},
                        body: new URLSearchParams(new FormData(e.target)).toString()})
                        .then(function (r) { return r.json(); })
                        .then(function (j) {
                            if (j.status === 'success') location.reload();
                            else message.textContent = j.message || 'Giriş yapılamadı.';
                        }, function () { message.textContent = 'Sunucuya ulaşılamadı.'; });
                });
                </script>
                """ : """
                <h1>Hoş geldiniz, %s</h1>
                <p>Araç: <span id="vehicle">%d</span></p>
                <button id="logout" data-csrf="%s">Çıkış yap</button>
                <script>
                document.getElementById('logout').addEventListener('click', function (e) {
                    fetch('/mobile/android/logout',
                            {method: 'POST', headers: {'X-AlsaZo-CSRF': e.target.dataset.csrf}, body: ''})
                        .then(function () { location.reload(); }, function () { location.reload(); });
                });
                </script>
                """.formatted(escape(session.driver.name()), session.driver.vehicleId(), escape(session.csrf)))
                + "</body>\n</html>\n";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    private Reply release(String channel) throws Exception {
        Path dir = releases;
        Reply missing = json(404, error("Sürüm bulunamadı."));
        if (dir == null || !("stable".equals(channel) || "test".equals(channel))) return missing;
        Path manifest = dir.resolve(channel + ".properties");
        if (!Files.isRegularFile(manifest)) return missing;
        Properties p = new Properties();
        try (Reader reader = Files.newBufferedReader(manifest, UTF_8)) { p.load(reader); }
        String file = p.getProperty("file", "");
        if (!APK_NAME.matcher(file).matches() || !Files.isRegularFile(dir.resolve(file))) return missing;
        byte[] apk = Files.readAllBytes(dir.resolve(file));
        try {
            return json(200, "{\"schema\":1,\"package_name\":" + quote(p.getProperty("package_name", ""))
                    + ",\"version_code\":" + Long.parseLong(p.getProperty("version_code", "").trim())
                    + ",\"minimum_supported_code\":"
                    + Long.parseLong(p.getProperty("minimum_supported_code", "").trim())
                    + ",\"min_sdk\":" + Integer.parseInt(p.getProperty("min_sdk", "").trim())
                    + ",\"version_name\":" + quote(p.getProperty("version_name", ""))
                    + ",\"apk_url\":" + quote("https://app-server.example" + RELEASES + file)
                    + ",\"size_bytes\":" + apk.length
                    + ",\"sha256\":" + quote(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)))
                    + ",\"notes\":" + quote(p.getProperty("notes", "")) + "}");
        } catch (NumberFormatException e) {
            return missing;
        }
    }

    private Reply apk(String name) throws IOException {
        Path dir = releases;
        if (dir == null || !APK_NAME.matcher(name).matches() || !Files.isRegularFile(dir.resolve(name)))
            return json(404, error("Bulunamadı."));
        return new Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(dir.resolve(name)));
    }

    private Reply radio(Session session, String method, Headers headers, Map<String, String> query, byte[] body) {
        if (session == null) return json(401, error("Oturum bulunamadı."));
        long user = session.driver.userId();
        if ("GET".equals(method)) {
            String action = query.getOrDefault("action", "");
            if ("state".equals(action))
                return json(200, "{\"allowed\":true,\"csrf\":" + quote(session.radioCsrf) + ",\"user\":" + user + "}");
            if (!"file".equals(action)) return json(400, error("Geçersiz telsiz işlemi."));
            if (!member(headers.getFirst("X-Radio-Token"), user)) return json(401, error(REJOIN));
            for (Clip clip : clips)
                if (String.valueOf(clip.id()).equals(query.get("id"))) return new Reply(200, "audio/mp4", clip.audio());
            return json(404, error("Ses bulunamadı."));
        }
        if (!"POST".equals(method)) return notAllowed("GET, POST");
        if (!session.radioCsrf.equals(headers.getFirst("X-Radio-CSRF")))
            return json(403, error("Telsiz güvenlik anahtarı geçersiz."));
        Map<String, String> form = new HashMap<>();
        byte[] audio = null;
        Matcher boundary = BOUNDARY.matcher(headers.getOrDefault("Content-Type", List.of("")).get(0));
        if (boundary.find()) audio = multipart(body, boundary.group(boundary.group(1) != null ? 1 : 2), form);
        else form = form(body);
        String action = form.getOrDefault("action", ""), token = form.getOrDefault("token", "");
        String key = form.getOrDefault("key", ""), requestKey = form.getOrDefault("request_key", "");
        if ("join".equals(action)) {
            drop(user);
            String next = random(16);
            members.put(next, user);
            return json(200, "{\"token\":" + quote(next) + ",\"cursor\":" + lastClipId + "}");
        }
        if ("leave".equals(action)) {
            if (member(token, user)) drop(user);
            return json(200, SUCCESS);
        }
        if (!List.of("poll", "claim", "upload", "cancel").contains(action))
            return json(400, error("Geçersiz telsiz işlemi."));
        if (!member(token, user)) return json(401, error(REJOIN));
        switch (action) {
            case "poll": {
                long after = form.getOrDefault("after", "").matches("\\d{1,18}") ? Long.parseLong(form.get("after")) : 0;
                List<String> people = new ArrayList<>(), messages = new ArrayList<>();
                for (long id : new LinkedHashSet<>(members.values()))
                    people.add("{\"id\":" + id + ",\"name\":" + quote(name(id)) + "}");
                for (Clip clip : clips)
                    if (clip.id() > after) messages.add("{\"id\":" + clip.id() + ",\"user_id\":" + clip.userId()
                            + ",\"name\":" + quote(name(clip.userId())) + "}");
                return json(200, "{\"members\":[" + String.join(",", people) + "],\"talking\":" + (holder == null ? 0L
                        : members.get(holder)) + ",\"messages\":[" + String.join(",", messages) + "]}");
            }
            case "claim":
                if (holder != null && !holder.equals(token))
                    return json(409, error("Kanal şu an başka bir sürücüde."));
                holder = token;
                claimKey = random(16);
                return json(200, "{\"key\":" + quote(claimKey) + "}");
            case "cancel":
                if (token.equals(holder) && key.equals(claimKey)) holder = claimKey = null;
                return json(200, SUCCESS);
            default: { // upload
                Long done = requestKey.isEmpty() ? null : uploaded.get(user + ":" + requestKey);
                if (done != null) return json(200, "{\"status\":\"success\",\"id\":" + done + "}");
                if (!token.equals(holder) || !key.equals(claimKey))
                    return json(409, error("Konuşma sırası bulunamadı."));
                if (audio == null || audio.length == 0) return json(400, error("Ses dosyası bulunamadı."));
                Clip clip = new Clip(++lastClipId, user, audio);
                clips.add(clip);
                if (!requestKey.isEmpty()) uploaded.put(user + ":" + requestKey, clip.id());
                holder = claimKey = null;
                return json(200, "{\"status\":\"success\",\"id\":" + clip.id() + "}");
            }
        }
    }

    private boolean member(String token, long user) {
        Long owner = token == null ? null : members.get(token);
        return owner != null && owner == user;
    }

    /** Removes the user's membership; frees the channel if that membership held it (holder is always a member). */
    private void drop(long user) {
        if (holder != null && members.get(holder) == user) holder = claimKey = null;
        members.values().removeIf(owner -> owner == user);
    }

    private static String name(long user) {
        for (Driver d : DRIVERS) if (d.userId() == user) return d.name();
        return "Katılımcı";
    }

    /** Puts the plain fields into form and returns the bytes of the file part named "audio", or null. */
    private static byte[] multipart(byte[] body, String boundary, Map<String, String> form) {
        byte[] delimiter = ("--" + boundary).getBytes(ISO_8859_1), next = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(ISO_8859_1), audio = null;
        for (int at = indexOf(body, delimiter, 0); at >= 0; ) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int head = indexOf(body, blank, start), end = head < 0 ? -1 : indexOf(body, next, head + 4);
            if (end < 0) break;
            String partHeaders = new String(body, start, head - start, UTF_8);
            Matcher name = PART_NAME.matcher(partHeaders);
            byte[] value = Arrays.copyOfRange(body, head + 4, end);
            if (name.find()) {
                if (!PART_FILE.matcher(partHeaders).find()) form.put(name.group(1), new String(value, UTF_8));
                else if ("audio".equals(name.group(1))) audio = value;
            }
            at = end + 2;
        }
        return audio;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            if (out.size() + n > MAX_BODY) return null;
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> form(byte[] body) { return form(new String(body, UTF_8)); }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            out.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return out;
    }

    private static Reply json(int code, String body) { return new Reply(code, JSON, body.getBytes(UTF_8)); }

    private static Reply notAllowed(String allow) {
        return json(405, error("Bu yöntem desteklenmiyor.")).header("Allow", allow);
    }

    private static String error(String message) { return "{\"error\":" + quote(message) + "}"; }

    private static String failure(String message) {
        return "{\"status\":\"error\",\"message\":" + quote(message) + "}";
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String random(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        return HexFormat.of().formatHex(raw);
    }
}
