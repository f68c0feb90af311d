/*
 * Stand-in for every remote web service the app contacts (music API, account API, media and image
 * hosts, YouTube pages and Data API, Facebook Graph, Google userinfo, Twitter OAuth, Last.fm,
 * suggestions, SoundCloud, geo-IP): one JDK HttpServer on 127.0.0.1:80 and one HttpsServer on
 * 127.0.0.1:443, both dispatching by Host header, then path, then the `command` field / query.
 * Test JVMs resolve the hosts with -Djdk.net.hosts.file=stubs/hosts and trust the certificate with
 * -Djavax.net.ssl.trustStore=target/stub-keystore.jks -Djavax.net.ssl.trustStorePassword=changeit.
 *
 * Keystore (system property stubs.keystore, default target/stub-keystore.jks), created by:
 * keytool -genkeypair -noprompt -keystore target/stub-keystore.jks -storetype JKS -storepass changeit -keypass changeit -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.app.example -ext SAN=dns:api.app.example,dns:content.googleapis.com,dns:www.googleapis.com,dns:graph.facebook.com,dns:ws.audioscrobbler.com,dns:www.app.example,dns:api.twitter.com,dns:media-cache.example,dns:api.music-service.example,dns:music-service.example,dns:suggestqueries.google.com,dns:api.soundcloud.com,dns:freegeoip.net,dns:www.youtube.com,dns:cache.scripthost.example
 */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

/**
 * Answers the app's web services from the loopback address, with one HTTP listener on port 80 and
 * one HTTPS listener on port 443 keyed from a local keystore. It routes each request by Host
 * header and then by path while holding one shared lock, so every reply comes from local data
 * rather than from the real services.
 */
public final class StubServer {
    static final String[] HOSTS = {"api.app.example", "content.googleapis.com", "www.googleapis.com", "graph.facebook.com",
        "ws.audioscrobbler.com", "www.app.example", "api.twitter.com", "media-cache.example", "api.music-service.example",
        "music-service.example", "suggestqueries.google.com", "api.soundcloud.com", "freegeoip.net", "www.youtube.com", "cache.scripthost.example"};
    static final String MEDIA = "http://media-cache.example";
    static final Object LOCK = new Object();
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static boolean started;

    /** Starts both servers once per JVM (daemon threads). A busy port is reported and skipped. */
    public static synchronized void ensureStarted() {
        if (started) return;
        final Exception[] err = new Exception[1];
        Thread t = new Thread(() -> { try { start(); } catch (Exception e) { err[0] = e; } }, "stub-start");
        t.setDaemon(true); // dispatcher threads inherit it, so the server never keeps a test JVM alive
        t.start();
        try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (err[0] != null) throw new IllegalStateException("stand-in server failed to start", err[0]);
        started = true;
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("[stubserver] listening on 127.0.0.1:80 and :443");
        new CountDownLatch(1).await();
    }

    /** Remote-control state (queue, playlist, last action, volume) recorded for a user, as JSON; null for an unknown user. For tests. */
    public static String remoteState(String userId) {
        synchronized (LOCK) { Data.User u = Data.user(userId); return u == null ? null : u.remote.toString(); }
    }

    /** The push registration id a user's device last sent (UpdatePushToken); null if none. For tests. */
    public static String pushToken(String userId) {
        synchronized (LOCK) { Data.User u = Data.user(userId); return u == null ? null : u.pushToken; }
    }

    private static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        synchronized (LOCK) { Data.load(); }
        ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread th = new Thread(r, "stub-http"); th.setDaemon(true); return th; });
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
            http.createContext("/", StubServer::serve); http.setExecutor(pool); http.start();
        } catch (BindException e) { System.err.println("[stubserver] port 80 busy, assuming another stand-in answers: " + e); }
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", StubServer::serve); https.setExecutor(pool); https.start();
        } catch (BindException e) { System.err.println("[stubserver] port 443 busy, assuming another stand-in answers: " + e); }
    }

    private static SSLContext sslContext() throws Exception {
        File f = new File(System.getProperty("stubs.keystore", "target/stub-keystore.jks"));
        if (!f.isFile()) { // normally made by the build; fall back to the same keytool command
            if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
            StringBuilder san = new StringBuilder("SAN=");
            for (String h : HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-noprompt", "-keystore", f.getPath(),
                "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=api.app.example", "-ext", san.toString()).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed for " + f);
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(f)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- request / reply plumbing ----

    static final class Req {
        final String method, host, path, rawQuery; final Map<String, String> q, f; final Headers headers;
        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod(); headers = ex.getRequestHeaders();
            String h = headers.getFirst("Host"); h = h == null ? "" : h.toLowerCase(Locale.ROOT);
            host = h.contains(":") ? h.substring(0, h.indexOf(':')) : h;
            path = ex.getRequestURI().getRawPath(); rawQuery = ex.getRequestURI().getRawQuery();
            q = form(rawQuery);
            ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n;
            try (InputStream in = ex.getRequestBody()) { while ((n = in.read(buf)) > 0) b.write(buf, 0, n); }
            f = form(new String(b.toByteArray(), StandardCharsets.UTF_8));
        }
        String p(String n) { return f.containsKey(n) ? f.get(n) : q.get(n); }
        String header(String n) { return headers.getFirst(n); }
    }

    /** name=value&... with form decoding; a bare name maps to null. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            m.put(dec(i < 0 ? part : part.substring(0, i)), i < 0 ? null : dec(part.substring(i + 1)));
        }
        return m;
    }
    static String dec(String v) { try { return v == null ? null : URLDecoder.decode(v, "UTF-8"); } catch (Exception e) { return v; } }
    static String enc(String v) { try { return URLEncoder.encode(v, "UTF-8"); } catch (UnsupportedEncodingException e) { throw new RuntimeException(e); } }

    static final class Reply {
        int status = 200; String type; byte[] body; String location;
        static Reply of(int status, String type, byte[] body) { Reply r = new Reply(); r.status = status; r.type = type; r.body = body; return r; }
        static Reply text(String s) { return text(200, s); }
        static Reply text(int st, String s) { return of(st, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        static Reply json(JsonElement e) { return json(200, e); }
        static Reply json(int st, JsonElement e) { return of(st, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8)); }
        static Reply html(String s) { return of(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        static Reply redirect(String url) { Reply r = of(302, "text/plain", new byte[0]); r.location = url; return r; }
    }
    static Reply notFound(Req r) { return Reply.text(404, "stand-in: nothing at " + r.host + r.path); }

    private static void serve(HttpExchange ex) {
        Reply r;
        try {
            Req req = new Req(ex);
            synchronized (LOCK) { r = route(req); }
        } catch (Throwable t) { t.printStackTrace(); r = Reply.text(500, "stand-in error: " + t); }
        try {
            ex.getResponseHeaders().set("Content-Type", r.type);
            if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(r.status, head ? -1 : (r.body.length == 0 ? -1 : r.body.length));
            if (!head && r.body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(r.body); }
        } catch (IOException ignored) {
        } finally { ex.close(); }
    }

    static Reply route(Req r) throws Exception {
        String p = r.path;
        switch (r.host) {
            case "api.music-service.example": return p.equalsIgnoreCase("/Auths/API.aspx") ? Api.command(r) : notFound(r);
            case "api.app.example": return p.equalsIgnoreCase("/Auths/oauthapi.aspx") ? Api.auth(r) : notFound(r);
            case "media-cache.example": return p.equalsIgnoreCase("/API.aspx") ? Ext.webApp(r) : media(r);
            case "music-service.example": return p.equalsIgnoreCase("/YTAPIKeyAndroid.aspx") ? Reply.text(Ext.YT_KEY) : notFound(r);
            case "cache.scripthost.example": return p.equalsIgnoreCase("/sigJS.aspx") ? Reply.of(200, "application/javascript", Ext.SIG_JS.getBytes(StandardCharsets.UTF_8)) : notFound(r);
            case "www.youtube.com": return p.equals("/watch") ? Ext.watch(r) : notFound(r);
            case "content.googleapis.com": return Ext.youtubeApi(r);
            case "www.googleapis.com": return Ext.google(r);
            case "graph.facebook.com": return Ext.facebook(r);
            case "api.twitter.com": return Ext.twitter(r);
            case "ws.audioscrobbler.com": return Ext.lastfm(r);
            case "suggestqueries.google.com": return Ext.suggest(r);
            case "api.soundcloud.com": return Ext.soundcloud(r);
            // The geo-IP reply is the same fixed New York location for every caller and ignores
            // the query, unlike the public geo-IP service, which reports the location of the
            // requesting address.
            case "freegeoip.net": return p.startsWith("/json") ? Reply.json(Api.o("ip", "127.0.0.1", "country_code", "US", "country_name", "United States",
                "region_code", "NY", "city", "New York", "time_zone", "America/New_York", "latitude", 40.71, "longitude", -74.0)) : notFound(r);
            case "www.app.example": return p.startsWith("/Uploads/") ? png(p) : notFound(r);
            default: return Reply.text(421, "stand-in: unknown host " + r.host);
        }
    }

    // ---- media: audio and pictures the replies name ----

    static String songAudio(Data.Song s) { return MEDIA + "/media/" + s.videoID + ".mp3?v=" + s.videoID; }
    static String cloudAudio(Data.Cloud c) { return MEDIA + "/cloud/" + c.sourceID + ext(c.filename) + "?id=" + c.sourceID; }
    static String img(String name) { return MEDIA + "/img/" + name + ".png?v=1"; }
    private static String ext(String f) { int i = f.lastIndexOf('.'); return i < 0 ? ".mp3" : f.substring(i); }

    /** The secret a signed video's media URL must carry as `signature`; the watch page carries it scrambled as `s`. */
    static String secret(String videoID) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(("stand-in-signature:" + videoID).getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02X", x));
            return b.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    private static Reply media(Req r) {
        String p = r.path;
        if (p.startsWith("/img/") && p.endsWith(".png")) return png(p);
        if (p.startsWith("/tickets/")) return Reply.html("<html><body><h1>Tickets</h1><p>Stand-in ticket page for " + p.substring(9) + "</p></body></html>");
        String name = p.substring(p.lastIndexOf('/') + 1), id = name.contains(".") ? name.substring(0, name.indexOf('.')) : name, ext = ext(name);
        if (p.startsWith("/cloud/")) {
            for (Data.Cloud c : Data.cloud) if (c.sourceID.equals(id)) return audio(ext, id);
            return notFound(r);
        }
        if (!p.startsWith("/media/")) return notFound(r);
        Data.Song s = Data.songById.get(id);
        if (s == null) return notFound(r);
        if (ext.equals(".mp3")) return audio(ext, id);
        String itag = r.q.get("itag");
        boolean ok = ext.equals(".mp4") && "18".equals(itag)
            || !s.legacy && ext.equals(".m4a") && ("139".equals(itag) || "140".equals(itag) || ("141".equals(itag) && s.hd));
        if (!ok) return notFound(r);
        if (s.signed && !secret(id).equals(r.q.get("signature"))) return Reply.text(403, "stand-in: missing or wrong signature");
        return audio(ext, id);
    }

    /** Generated audio bytes (> 100 KB) behind a plausible MP3 (ID3 + frame headers) or MP4/M4A (ftyp + mdat) header. */
    static Reply audio(String ext, String key) {
        int n = 110000 + (key.hashCode() & 0x3fff);
        byte[] b = new byte[n];
        new Random(key.hashCode()).nextBytes(b);
        String type;
        if (ext.equals(".mp3")) {
            type = "audio/mpeg";
            System.arraycopy(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0}, 0, b, 0, 10);
            for (int i = 10; i + 4 < n; i += 417) { b[i] = (byte) 0xFF; b[i + 1] = (byte) 0xFB; b[i + 2] = (byte) 0x90; b[i + 3] = 0x64; }
        } else {
            boolean m4a = !ext.equals(".mp4");
            type = m4a ? "audio/mp4" : "video/mp4";
            byte[] brand = (m4a ? "M4A " : "isom").getBytes(StandardCharsets.US_ASCII);
            byte[] head = new byte[32];
            head[3] = 24; System.arraycopy("ftyp".getBytes(StandardCharsets.US_ASCII), 0, head, 4, 4); System.arraycopy(brand, 0, head, 8, 4);
            System.arraycopy(brand, 0, head, 16, 4); System.arraycopy("mp42".getBytes(StandardCharsets.US_ASCII), 0, head, 20, 4);
            int mdat = n - 24; head[24] = (byte) (mdat >>> 24); head[25] = (byte) (mdat >>> 16); head[26] = (byte) (mdat >>> 8); head[27] = (byte) mdat;
            System.arraycopy("mdat".getBytes(StandardCharsets.US_ASCII), 0, head, 28, 4);
            System.arraycopy(head, 0, b, 0, 32);
        }
        return Reply.of(200, type, b);
    }

    private static final Map<String, byte[]> PNGS = new ConcurrentHashMap<>();
    /** A small plain PNG whose colour depends on the path. */
    static Reply png(String key) {
        byte[] b = PNGS.computeIfAbsent(key, k -> {
            BufferedImage im = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            int c = k.hashCode() & 0xffffff, c2 = ~c & 0xffffff;
            for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) im.setRGB(x, y, (x + y) / 8 % 2 == 0 ? c : c2);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            try { ImageIO.write(im, "png", o); } catch (IOException e) { throw new UncheckedIOException(e); }
            return o.toByteArray();
        });
        return Reply.of(200, "image/png", b);
    }
}
