package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the cloud-disk API server (https://host/api/v2/...), which can't be had here.
 * It serves every /api/v2 call of the app on 127.0.0.1 plus the URLs it hands out: chunk upload
 * targets (/moss pre-signed PUT, /swift form POST), downloads (/dl), preview pages (/view), the APK (/apk).
 * Command line: --port 8080 --data DIR --account user:pass:MOSS|OpenStack ... --group name:u1,u2 ...
 * [--version 1.0.0 --apk app.apk --notes "..." --required true]
 */
public class ApiServer implements HttpHandler {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Set<String> PUBLIC = Set.of("client/tempticket", "user/login", "user/refresh/token", "client/info", "test/client/info");
    static final SecureRandom RANDOM = new SecureRandom();

    static class ApiError extends RuntimeException {
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    final Store store;
    final Handlers api;
    volatile long chunkSize = 10L << 20;
    volatile String version, notes;
    volatile File apk;
    volatile boolean singleLogin, required;
    final Set<String> displaced = new HashSet<>(); // tokens of sessions ended by a login elsewhere
    private HttpServer http;
    private ExecutorService pool;

    private ApiServer(File dataDir) throws IOException {
        store = new Store(dataDir);
        api = new Handlers(this);
    }

    /** accounts: "user:password[:MOSS|OpenStack]" */
    public static ApiServer start(int port, File dataDir, String... accounts) throws IOException {
        ApiServer s = new ApiServer(dataDir);
        for (String a : accounts) {
            int i = a.indexOf(':'), j = a.lastIndexOf(':');
            s.store.accounts.put(a.substring(0, i), j > i ? new String[]{a.substring(i + 1, j), a.substring(j + 1)} : new String[]{a.substring(i + 1), "MOSS"});
        }
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public ApiServer addGroup(String name, String... members) {
        synchronized (store) {
            store.groups.put(name, new ArrayList<>(Arrays.asList(members)));
        }
        return this;
    }

    /** Newest client version for client/info ("1.0.0" or "android1.0.0"); null echoes the caller's version. */
    public void setClientVersion(String version, File apk, String notes) {
        this.version = version;
        this.apk = apk;
        this.notes = notes;
    }

    /** Marks the newer client version as a required update (client/info is_upgrade). */
    public void setUpgradeRequired(boolean on) {
        required = on;
    }

    /** One device per account: a new login ends the account's other sessions, whose tokens then get "4013". */
    public void setSingleLogin(boolean on) {
        singleLogin = on;
    }

    /** Locks a file or folder as an administrator would (FileInfoEntity is_lock / lock_reason). */
    public void lock(String number, String reason) {
        synchronized (store) {
            store.st.nodes.get(number).lock = reason;
        }
    }

    public void setChunkSize(long chunkSize) {
        this.chunkSize = chunkSize;
    }

    /** Makes every issued x_auth_token invalid (refresh tokens stay valid). */
    public void expireTokens() {
        synchronized (store) {
            for (Store.Session s : store.st.sessions) s.access = "";
        }
    }

    /** Files data in the user's folder ("0" = top) as a finished upload would (same name: the old one becomes a history version); returns its number. */
    public String putFile(String user, String disk, String folder, String name, byte[] data) throws IOException {
        synchronized (store) {
            String blob = "b" + store.next(), md5 = md5(data);
            Files.write(store.blob(blob).toPath(), data);
            store.placeFile(user, disk, folder, name, blob, data.length,
                    "OpenStack".equalsIgnoreCase(store.accounts.get(user)[1]) ? md5(md5.getBytes(UTF_8)) : md5);
            store.save();
            for (Store.Node n : store.children(user, disk, folder)) if (store.display(n).equals(name)) return n.number;
            return null;
        }
    }

    /** Display names of the live files and folders in the user's folder ("0" = top), with their numbers. */
    public Map<String, String> list(String user, String disk, String folder) {
        synchronized (store) {
            Map<String, String> r = new LinkedHashMap<>();
            for (Store.Node n : store.children(user, disk, folder)) r.put(store.display(n), n.number);
            return r;
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, List<String>> o = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) o.computeIfAbsent(args[i], k -> new ArrayList<>()).add(args[i + 1]);
        ApiServer s = start(Integer.parseInt(one(o, "--port", "8080")), new File(one(o, "--data", "cd-data")),
                o.getOrDefault("--account", List.of()).toArray(new String[0]));
        for (String g : o.getOrDefault("--group", List.of())) {
            int c = g.indexOf(':');
            s.addGroup(g.substring(0, c), g.substring(c + 1).split(","));
        }
        String apk = one(o, "--apk", null);
        s.setClientVersion(one(o, "--version", null), apk == null ? null : new File(apk), one(o, "--notes", null));
        s.setUpgradeRequired(Boolean.parseBoolean(one(o, "--required", "false")));
        System.out.println("API server stand-in on " + s.url());
    }

    private static String one(Map<String, List<String>> o, String k, String def) {
        return o.containsKey(k) ? o.get(k).get(0) : def;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String p = ex.getRequestURI().getPath();
            if (p.startsWith("/api/v2/")) api(ex, p.substring(8));
            else if (p.startsWith("/moss/") || p.startsWith("/swift/")) chunk(ex, p);
            else if (p.startsWith("/dl/") || p.startsWith("/view/")) file(ex, p);
            else if (p.startsWith("/apk/") && apk != null) serve(ex, apk, apk.getName());
            else send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String token = ex.getRequestHeaders().getFirst("X-auth-token");
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
        Object entity = null;
        String code = "200", msg = "ok";
        synchronized (store) {
            try {
                String user = store.user(token);
                if (user == null && !PUBLIC.contains(path)) throw displaced.contains(token)
                        ? new ApiError("4013", "您的账号已在其他设备登录") : new ApiError("401", "登录已失效，请重新登录");
                JsonObject b = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
                entity = api.handle(path, q, b, user, token, base);
            } catch (ApiError e) {
                code = e.code;
                msg = e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                code = "500";
                msg = "服务器错误：" + e;
            }
            store.save();
        }
        JsonObject env = new JsonObject();
        env.addProperty("status_code", code);
        env.addProperty("message", msg);
        env.add("entity", GSON.toJsonTree(entity));
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(env).getBytes(UTF_8));
    }

    /** A chunk upload: MOSS pre-signed PUT or Swift-style form POST (fields signed with HMAC-SHA1). */
    private void chunk(HttpExchange ex, String p) throws IOException {
        String[] seg = p.split("/");
        byte[] data = ex.getRequestBody().readAllBytes();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        boolean moss = "moss".equals(seg[1]);
        int status = 403;
        String err = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>AccessDenied</Code><Message>Request has expired or signature does not match</Message></Error>";
        synchronized (store) {
            Store.Upload up = seg.length == 4 ? store.st.uploads.get(seg[2]) : null;
            int i = up == null || !seg[3].matches("\\d+") ? Integer.MAX_VALUE : Integer.parseInt(seg[3]);
            long now = System.currentTimeMillis() / 1000;
            if (moss) {
                String exp = q.getOrDefault("expires", "");
                if (up != null && !up.done && i < up.n && exp.matches("\\d+") && Long.parseLong(exp) >= now
                        && hmac("HmacSHA256", up.token + "/" + i + "/" + exp).equals(q.get("signature")))
                    status = data.length > up.chunk ? 400 : 200;
            } else {
                Map<String, byte[]> f = multipart(data, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
                String size = str(f.get("max_file_size")), exp = str(f.get("expires"));
                data = f.get("file0");
                status = 401;
                err = "FormPost: Invalid Signature";
                if (up != null && !up.done && i < up.n && data != null && size.matches("\\d+") && exp.matches("\\d+")
                        && hmac("HmacSHA1", p + "\n\n" + size + "\n" + str(f.get("max_file_count")) + "\n" + exp).equals(str(f.get("signature")))) {
                    status = Long.parseLong(exp) < now ? 401 : data.length > Long.parseLong(size) ? 400 : 201;
                    err = status == 401 ? "FormPost: Form Expired" : "max_file_size exceeded";
                }
            }
            if (status < 300) {
                File c = store.chunk(up.token, i);
                c.getParentFile().mkdirs();
                Files.write(c.toPath(), data);
            } else if (status == 400 && moss) {
                err = "<Error><Code>EntityTooLarge</Code></Error>";
            }
        }
        if (status < 300) ex.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
        send(ex, status, "text/plain; charset=utf-8", status < 300 ? new byte[0] : err.getBytes(UTF_8));
    }

    /** /dl/{key}/{name}: the file bytes; /view/{key}: an HTML page with the text of a document. */
    private void file(HttpExchange ex, String p) throws IOException {
        String[] seg = p.split("/");
        Store.Node n;
        File f;
        String name;
        synchronized (store) {
            String num = seg.length > 2 ? api.links.get(seg[2]) : null;
            n = num == null ? null : store.st.nodes.get(num);
            f = n == null || n.blob == null ? null : store.blob(n.blob);
            name = n == null ? "" : store.display(n);
        }
        if (f == null || !f.exists()) {
            send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
        } else if ("view".equals(seg[1])) {
            String t = esc(name);
            send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t
                    + "</title></head><body><h3>" + t + "</h3><pre style=\"white-space:pre-wrap\">"
                    + esc(new String(Files.readAllBytes(f.toPath()), UTF_8)) + "</pre></body></html>").getBytes(UTF_8));
        } else {
            serve(ex, f, name);
        }
    }

    private void serve(HttpExchange ex, File f, String name) throws IOException {
        long len = f.length(), from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range.trim());
        boolean partial = m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
        if (partial) {
            if (m.group(1).isEmpty()) from = Math.max(0, len - Long.parseLong(m.group(2)));
            else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        String type = URLConnection.guessContentTypeFromName(name);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long left = to - from + 1;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(partial ? 206 : 200, left == 0 || head ? -1 : left);
        if (head) return;
        try (InputStream in = new FileInputStream(f)) {
            in.skipNBytes(from);
            OutputStream out = ex.getResponseBody();
            byte[] buf = new byte[65536];
            for (int r; left > 0 && (r = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= r) out.write(buf, 0, r);
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return q;
    }

    /** multipart/form-data parts by name */
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> out = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return out;
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            pos += delim.length - 2;
            if (pos + 2 > body.length || body[pos] == '-') break;
            int head = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), pos);
            int end = head < 0 ? -1 : indexOf(body, delim, head + 4);
            if (end < 0) break;
            Matcher nm = Pattern.compile("(?i)content-disposition:[^\\r\\n]*?\\bname=\"([^\"]*)\"").matcher(new String(body, pos, head - pos, UTF_8));
            if (nm.find()) out.put(nm.group(1), Arrays.copyOfRange(body, head + 4, end));
            pos = end + 2;
        }
        return out;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String str(byte[] b) {
        return b == null ? "" : new String(b, UTF_8);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    /** AES/CBC/PKCS5Padding, key = IV = "brasaviaclouddsk", Base64 text (the app's AESUtil). */
    static String aes(String s, boolean encrypt) throws Exception {
        byte[] k = "brasaviaclouddsk".getBytes(UTF_8);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
        return encrypt ? Base64.getEncoder().encodeToString(c.doFinal(s.getBytes(UTF_8)))
                : new String(c.doFinal(Base64.getMimeDecoder().decode(s)), UTF_8);
    }

    String hmac(String alg, String data) {
        try {
            Mac mac = Mac.getInstance(alg);
            mac.init(new SecretKeySpec(store.st.secret.getBytes(UTF_8), alg));
            return hex(mac.doFinal(data.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] md5raw(byte[] b) {
        try {
            return MessageDigest.getInstance("MD5").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] b) {
        return hex(md5raw(b));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String rand(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }
}
