package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import stubserver.ApiServer.ApiError;
import stubserver.Store.Node;
import stubserver.Store.Share;
import stubserver.Store.Upload;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.ApiServer.m;

/** The /api/v2 endpoints of the stand-in server (see ApiServer). */
class Handlers {
    private static final String[] ROUTES = {"folder/content/", "fileOrFolder/info/", "file/histories/", "preview/", "file/swift/", "file/"};
    final ApiServer srv;
    final Store store;
    final Map<String, Long> tickets = new HashMap<>();
    final Map<String, String> links = new HashMap<>(); // download / preview key -> node number

    Handlers(ApiServer srv) {
        this.srv = srv;
        this.store = srv.store;
    }

    Object handle(String path, Map<String, String> q, JsonObject b, String user, String token, String base) throws Exception {
        String arg = null;
        if (!path.equals("file/complete") && !path.equals("file/swift/batch/delete"))
            for (String r : ROUTES)
                if (path.startsWith(r)) {
                    arg = path.substring(r.length());
                    path = r + "*";
                    break;
                }
        Store.State st = store.st;
        List<Object> out = new ArrayList<>();
        switch (path) {
            case "client/tempticket": {
                long now = System.currentTimeMillis();
                tickets.values().removeIf(t -> t < now);
                String t = ApiServer.rand(16);
                tickets.put(t, now + 300_000);
                return m("tempticket", t);
            }
            case "user/login": {
                String t = q.getOrDefault("tempticket", ""), me = s(b, "msg_encrypt");
                Long exp = tickets.remove(t);
                if (exp == null || exp < System.currentTimeMillis()) throw err("400", "临时凭证无效，请重试");
                if (!ApiServer.md5(("YOUR_SIGN_SECRET" + "msg_encrypt=" + me + "&tempticket=" + t).getBytes(UTF_8)).equalsIgnoreCase(q.getOrDefault("sign", "")))
                    throw err("400", "签名错误");
                JsonObject j;
                try {
                    j = JsonParser.parseString(ApiServer.aes(me, false).substring(16)).getAsJsonObject();
                } catch (Exception e) {
                    throw err("400", "登录信息无法解密");
                }
                String u = s(j, "username"), type = s(j, "type");
                if (!type.equals("nusoap") && !type.equals("account")) throw err("400", "不支持的登录类型");
                String[] acc = store.accounts.get(u);
                if (acc == null || !acc[0].equals(s(j, "password"))) throw err("403", "用户名或密码错误");
                if (srv.singleLogin) st.sessions.removeIf(s -> u.equals(s.user) && srv.displaced.add(s.access));
                return tokens(u);
            }
            case "user/refresh/token": {
                String r = s(b, "refresh_token");
                for (Store.Session s : st.sessions)
                    if (!r.isEmpty() && r.equals(s.refresh) && store.accounts.containsKey(s.user)) {
                        st.sessions.remove(s);
                        return tokens(s.user);
                    }
                throw err("4012", "登录已过期，请重新登录");
            }
            case "logout":
                st.sessions.removeIf(s -> token.equals(s.access));
                return null;
            case "client/info":
            case "test/client/info": {
                String v = srv.version, cur = v == null ? s(b, "client_version") : v.startsWith("android") ? v : "android" + v;
                File apk = srv.apk;
                String pkg = ApiServer.GSON.toJson(m("app_download", apk == null ? null : base + "/apk/" + enc(apk.getName()),
                        "update_log", srv.notes == null ? "" : srv.notes));
                for (int i = 0; i < 3; i++) pkg = Base64.getEncoder().encodeToString(pkg.getBytes(UTF_8));
                return m("current_version", cur, "is_upgrade", v != null && srv.required, "client_package", pkg);
            }
            case "info":
                return m("chunk_size", srv.chunkSize);
            case "userinfo":
                return m("name", user, "used_space", String.valueOf(store.used(user)), "total_space", String.valueOf(Store.TOTAL_SPACE));
            case "folder/content/*": {
                String disk = q.getOrDefault("disk_type", "cloud"), cat = q.getOrDefault("category", "all");
                List<Node> list = new ArrayList<>();
                if ("recycle".equals(disk)) {
                    for (Node n : st.nodes.values()) if (user.equals(n.owner) && n.recycled) list.add(n);
                } else {
                    store.folder(user, disk(disk), arg);
                    list = store.children(user, disk, arg);
                }
                list.removeIf(n -> !keep(n, cat));
                return page(list, q);
            }
            case "resource/search": {
                String disk = disk(q.get("disk_type")), cat = q.getOrDefault("category", "all");
                String kw = q.getOrDefault("searchName", "").toLowerCase();
                List<Node> list = new ArrayList<>();
                for (Node n : st.nodes.values())
                    if (user.equals(n.owner) && disk.equals(n.disk) && store.alive(n) && keep(n, cat) && store.display(n).toLowerCase().contains(kw)) list.add(n);
                return page(list, q);
            }
            case "folder/tree": {
                String disk = disk(s(b, "disk_type")), parent = s(b, "number").isEmpty() ? "0" : s(b, "number");
                store.folder(user, disk, parent);
                for (String name : list(b, "paramslist")) {
                    String nm = name.trim();
                    if (nm.isEmpty() || nm.contains("/")) throw err("400", "文件夹名称不合法");
                    Node f = null;
                    for (Node c : store.children(user, disk, parent)) if ("folder".equals(c.type) && c.name.equals(nm)) f = c;
                    if (f == null) f = store.add(user, disk, parent, nm, "folder");
                    out.add(m("number", f.number, "name", f.name));
                }
                if (out.isEmpty()) throw err("400", "缺少文件夹名称");
                return out;
            }
            case "operationFileOrFolder": {
                String action = s(b, "action"), dest = s(b, "number"), disk = s(b, "disk_type");
                List<Node> items = new ArrayList<>();
                for (JsonElement e : arr(b, "files_list")) items.add(store.node(user, s(e.getAsJsonObject(), "number")));
                if (action.equals("move") || action.equals("copy")) {
                    store.folder(user, disk(disk), dest);
                    for (Node n : items) {
                        if (!store.alive(n)) throw err("404", "文件不存在");
                        if (store.isUnder(dest, n.number)) throw err("400", "不能移动或复制到自身或其子文件夹");
                    }
                }
                for (Node n : items)
                    switch (action) {
                        case "recycle":
                            if (!store.alive(n)) throw err("404", "文件不存在");
                            n.recycled = true;
                            break;
                        case "restore":
                            if (!n.recycled) throw err("404", "回收站中没有该文件");
                            n.recycled = false;
                            if (!"0".equals(n.parent) && !store.alive(st.nodes.get(n.parent))) n.parent = "0";
                            break;
                        case "delete":
                            store.delete(n);
                            break;
                        case "move":
                            n.parent = dest;
                            for (Node x : store.subtree(n)) x.disk = disk;
                            break;
                        case "copy":
                            store.copy(n, user, disk, dest);
                            break;
                        default:
                            throw err("400", "不支持的操作：" + action);
                    }
                return null;
            }
            case "rename": {
                Node n = store.node(user, s(b, "number"));
                String name = s(b, "name").trim();
                if (name.isEmpty() || name.contains("/")) throw err("400", "名称不合法");
                n.name = name;
                n.date = Store.now();
                return null;
            }
            case "fileOrFolder/info/*": {
                Node n = store.node(user, arg);
                String parent = n.historyOf != null ? st.nodes.get(n.historyOf).parent : n.parent;
                StringBuilder path2 = new StringBuilder();
                for (Node a = st.nodes.get(parent); a != null; a = st.nodes.get(a.parent)) path2.insert(0, "/" + a.name);
                long files = 0, folders = 0, size = 0;
                for (Node x : store.subtree(n))
                    if (x != n && x.historyOf == null && !x.recycled) {
                        if ("folder".equals(x.type)) folders++;
                        else {
                            files++;
                            size += x.bytes;
                        }
                    }
                return m("name", n.name, "type", n.type, "file_type", n.fileType, "file_ext", n.ext, "bytes", String.valueOf(n.bytes),
                        "disk_type", n.disk, "last_update_date", n.date, "parent_number", parent, "parent_path_name", path2.toString(),
                        "folder_count", String.valueOf(folders), "folder_file_count", String.valueOf(files), "folder_size", String.valueOf(size));
            }
            case "file/histories/*": {
                store.node(user, arg);
                for (Node x : st.nodes.values())
                    if (arg.equals(x.historyOf))
                        out.add(0, m("number", x.number, "name", x.name, "type", "file", "file_type", x.fileType, "file_ext", x.ext,
                                "bytes", String.valueOf(x.bytes), "last_update_date", x.date));
                return out;
            }
            case "download": {
                List<Node> files = new ArrayList<>();
                for (String num : list(b, "files_list")) files.add(store.node(user, num));
                return urls(base, files);
            }
            case "preview/*":
                return preview(base, store.node(user, arg));
            case "file/*":
                return uploadAddress(arg, q, user, base);
            case "file/complete":
                return complete(upload(user, s(b, "upload_token")));
            case "file/swift/*": {
                Upload up = upload(user, arg);
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                for (int i = 0; i < up.n; i++) {
                    File c = store.chunk(up.token, i);
                    if (c.exists())
                        out.add(m("PartNumber", i + 1, "LastModified", df.format(new Date(c.lastModified())),
                                "ETag", ApiServer.md5(Files.readAllBytes(c.toPath())), "Size", c.length(), "Name", up.token + "/" + i));
                }
                return out;
            }
            case "file/swift/batch/delete":
                for (JsonElement e : arr(b, "paramslist")) {
                    JsonObject o = e.getAsJsonObject();
                    store.chunk(upload(user, s(o, "upload_token")).token, Integer.parseInt(s(o, "cloud_file_key_num"))).delete();
                }
                return null;
            case "share/create": {
                Share sh = new Share();
                sh.type = s(b, "share_type");
                if (!List.of("user", "group", "link").contains(sh.type)) throw err("400", "分享类型错误");
                sh.resources = list(b, "resource_list");
                if (sh.resources.isEmpty()) throw err("400", "请选择要分享的文件");
                for (String r : sh.resources) if (!store.alive(store.node(user, r))) throw err("404", "文件不存在");
                sh.number = ApiServer.rand(8);
                sh.owner = user;
                sh.created = Store.now();
                sh.title = s(b, "share_title").isEmpty() ? store.display(st.nodes.get(sh.resources.get(0))) : s(b, "share_title");
                constrain(sh, b);
                st.shares.put(sh.number, sh);
                return m("share_number", sh.number, "share_url", base + "/s/" + sh.number);
            }
            case "share/list": {
                Set<String> types = Set.of(q.getOrDefault("share_type", "user|group|link").split("\\|"));
                for (Share sh : shares())
                    if (sh.owner.equals(user) && types.contains(sh.type))
                        out.add(m("share_number", sh.number, "share_url", base + "/s/" + sh.number, "share_title", sh.title,
                                "share_type", sh.type, "share_creater_name", sh.owner, "share_created_date", sh.created,
                                "share_sharers", sharers(sh), "share_constraint",
                                m("password", sh.password.isEmpty() ? List.of() : List.of(sh.password))));
                return page(out, q);
            }
            case "share/info": {
                Share sh = st.shares.get(q.getOrDefault("share_number", ""));
                if (sh == null || !sh.owner.equals(user)) throw err("404", "分享不存在");
                return m("share_number", sh.number, "share_url", base + "/s/" + sh.number, "share_title", sh.title, "share_type", sh.type,
                        "share_creater_name", sh.owner, "share_created_date", sh.created, "share_sharers", sharers(sh),
                        "share_constraint", m("password", sh.password, "date", sh.date));
            }
            case "share/edit": {
                Share sh = st.shares.get(s(b, "share_number"));
                if (sh == null || !sh.owner.equals(user)) throw err("404", "分享不存在");
                constrain(sh, b);
                return null;
            }
            case "share/delete":
                for (String num : list(b, "share_list")) {
                    Share sh = st.shares.get(num);
                    if (sh == null) continue;
                    if (sh.owner.equals(user)) st.shares.remove(num);
                    else if (target(sh, user) != null) sh.hidden.add(user);
                    else throw err("403", "无权删除该分享");
                }
                return null;
            case "share/resource/list": {
                Share sh = access(user, q.getOrDefault("share_number", ""), q.get("share_password"));
                for (Node n : items(sh, q.get("share_resource_number"))) out.add(store.info(n));
                return out;
            }
            case "share/user/list": {
                for (Share sh : shares()) {
                    String t = target(sh, user);
                    if (t != null && !sh.owner.equals(user) && !sh.hidden.contains(user))
                        out.add(m("share_number", sh.number, "share_url", base + "/s/" + sh.number, "share_title", sh.title,
                                "share_type", sh.type, "share_creater_name", sh.owner, "share_created_date", sh.created,
                                "share_sharers", m("sharer_name", t, "sharer_number", t, "sharer_type", sh.type)));
                }
                return page(out, q);
            }
            case "share/target/info": {
                Share sh = access(user, s(b, "share_number"), password(b));
                sh.views++;
                return m("share_number", sh.number, "share_url", base + "/s/" + sh.number, "share_title", sh.title, "share_description", "",
                        "share_view_count", String.valueOf(sh.views), "share_type", sh.type, "share_created_date", sh.created,
                        "share_creater_number", sh.owner, "share_creater_name", sh.owner,
                        "share_constraint", m("password", sh.password, "date", sh.date, "ip", List.of(), "host", List.of()),
                        "share_tags_list", List.of());
            }
            case "share/target/resource/list": {
                Share sh = access(user, s(b, "share_number"), password(b));
                for (Node n : items(sh, s(b, "share_resource_number"))) out.add(store.info(n));
                return out;
            }
            case "share/download": {
                Share sh = access(user, s(b, "share_number"), password(b));
                List<Node> files = new ArrayList<>();
                for (String num : list(b, "share_resources_list")) files.add(inShare(sh, num));
                return urls(base, files);
            }
            case "share/preview": {
                Share sh = access(user, s(b, "share_number"), password(b));
                return preview(base, inShare(sh, s(b, "share_resource_number")));
            }
            case "share/saveResource": {
                Share sh = access(user, s(b, "share_number"), s(b, "share_password"));
                String disk = disk(s(b, "disk_type")), dest = s(b, "target_number");
                store.folder(user, disk, dest);
                List<Node> src = new ArrayList<>();
                for (JsonElement e : arr(b, "paramslist")) src.add(inShare(sh, s(e.getAsJsonObject(), "share_resource_number")));
                for (Node n : src) store.copy(n, user, disk, dest);
                return null;
            }
            case "groups":
                for (Map.Entry<String, List<String>> g : store.groups.entrySet())
                    if (g.getValue().contains(user) && g.getKey().toLowerCase().contains(q.getOrDefault("group_name", "").toLowerCase()))
                        out.add(m("group_number", g.getKey(), "group_name", g.getKey(), "group_owner_number", g.getValue().get(0),
                                "group_owner_name", g.getValue().get(0), "group_memeber_count", String.valueOf(g.getValue().size())));
                return m("total", String.valueOf(out.size()), "datas", out);
            case "userSearch": {
                String kw = q.getOrDefault("username", "").toLowerCase();
                for (String u : store.accounts.keySet())
                    if (!u.equals(user) && u.toLowerCase().contains(kw)) out.add(m("user_number", u, "name", u));
                return out;
            }
            default:
                throw err("404", "接口不存在：" + path);
        }
    }

    private Object tokens(String user) throws Exception {
        Store.Session s = new Store.Session();
        s.user = user;
        s.access = ApiServer.rand(16);
        s.refresh = ApiServer.rand(16);
        store.st.sessions.add(s);
        String json = ApiServer.GSON.toJson(m("x_auth_token", s.access, "refresh_token", s.refresh, "storage", store.accounts.get(user)[1]));
        return m("msg_encrypt", ApiServer.aes(ApiServer.rand(8) + json, true));
    }

    /** GET file/{folder}: instant upload ("201") or an upload session with one address per chunk. */
    private Object uploadAddress(String folder, Map<String, String> q, String user, String base) {
        String disk = disk(q.get("disk_type")), name = q.getOrDefault("file_name", "");
        // the app URL-encodes the name and the request builder encodes it again
        if (name.contains("%") || name.contains("+")) name = URLDecoder.decode(name, UTF_8);
        store.folder(user, disk, folder);
        if (name.trim().isEmpty() || name.contains("/")) throw err("400", "文件名不合法");
        long bytes = Long.parseLong(q.getOrDefault("byte", "-1"));
        if (bytes < 0) throw err("400", "文件大小错误");
        if (store.used(user) + bytes > Store.TOTAL_SPACE) throw err("400", "空间不足");
        String fp = q.getOrDefault("fingerprint", "").toLowerCase();
        Node same = null;
        for (Node n : store.st.nodes.values())
            if (!fp.isEmpty() && "file".equals(n.type) && fp.equalsIgnoreCase(n.hash) && n.bytes == bytes && store.blob(n.blob).exists()) same = n;
        if (same != null) {
            store.placeFile(user, disk, folder, name, same.blob, bytes, same.hash);
            throw err("201", "秒传成功");
        }
        Upload up = new Upload();
        up.token = ApiServer.rand(16);
        up.owner = user;
        up.folder = folder;
        up.disk = disk;
        up.name = name;
        up.bytes = bytes;
        up.fingerprint = fp;
        up.storage = store.accounts.get(user)[1];
        up.chunk = srv.chunkSize;
        up.n = (int) Math.max(1, (bytes + up.chunk - 1) / up.chunk);
        up.expires = System.currentTimeMillis() / 1000 + 2 * 3600;
        store.st.uploads.put(up.token, up);
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < up.n; i++) {
            if ("OpenStack".equalsIgnoreCase(up.storage)) {
                String p = "/swift/" + up.token + "/" + i;
                params.add(List.of(kv("url", base + p), kv("max_file_size", String.valueOf(up.chunk)), kv("max_file_count", "1"),
                        kv("expires", String.valueOf(up.expires)),
                        kv("signature", srv.hmac("HmacSHA1", p + "\n\n" + up.chunk + "\n1\n" + up.expires))));
            } else {
                params.add(List.of(kv("url", base + "/moss/" + up.token + "/" + i + "?expires=" + up.expires + "&signature="
                                + srv.hmac("HmacSHA256", up.token + "/" + i + "/" + up.expires)),
                        kv("Authorization", ""), kv("Date", df.format(new Date()))));
            }
        }
        return m("upload_token", up.token, "upload_chunk_size", String.valueOf(up.chunk), "upload_params", params);
    }

    /** POST file/complete: joins the chunks, checks size and fingerprint (API.md 5.1), files the result. */
    private Object complete(Upload up) throws Exception {
        if (up.done) throw err("203", "文件已上传完成");
        store.folder(up.owner, up.disk, up.folder);
        String blob = "b" + store.next();
        File out = store.blob(blob);
        MessageDigest multi = MessageDigest.getInstance("MD5");
        StringBuilder hexes = new StringBuilder();
        long total = 0;
        try (OutputStream os = new FileOutputStream(out)) {
            for (int i = 0; i < up.n && total >= 0; i++) {
                File c = store.chunk(up.token, i);
                if (!c.exists()) {
                    total = -1;
                    break;
                }
                byte[] d = Files.readAllBytes(c.toPath()), md = ApiServer.md5raw(d);
                os.write(d);
                multi.update(md);
                hexes.append(ApiServer.hex(md));
                total += d.length;
            }
        }
        String fp = "OpenStack".equalsIgnoreCase(up.storage) ? ApiServer.md5(hexes.toString().getBytes(UTF_8))
                : up.n > 1 ? ApiServer.hex(multi.digest()) + "-" + up.n : hexes.toString();
        String problem = total != up.bytes ? "430" : !up.fingerprint.isEmpty() && !up.fingerprint.equalsIgnoreCase(fp) ? "400" : null;
        for (int i = 0; i < up.n; i++) store.chunk(up.token, i).delete();
        store.chunk(up.token, 0).getParentFile().delete();
        if (problem != null) {
            out.delete();
            store.st.uploads.remove(up.token);
            throw err(problem, problem.equals("430") ? "文件分块不完整，请重新上传" : "文件校验失败");
        }
        store.placeFile(up.owner, up.disk, up.folder, up.name, blob, total, fp);
        up.done = true;
        return null;
    }

    private Upload upload(String user, String token) {
        Upload up = store.st.uploads.get(token);
        if (up == null || !up.owner.equals(user)) throw err("404", "上传任务不存在");
        return up;
    }

    private Map<String, Object> page(List<?> all, Map<String, String> q) {
        List<?> list = all;
        if (!all.isEmpty() && all.get(0) instanceof Node) {
            @SuppressWarnings("unchecked") List<Node> nodes = (List<Node>) all;
            Comparator<Node> c;
            switch (q.getOrDefault("order_field", "update_date")) {
                case "name": c = Comparator.comparing(n -> store.display(n).toLowerCase()); break;
                case "bytes": c = Comparator.comparingLong(n -> n.bytes); break;
                case "type": c = Comparator.comparing(n -> n.fileType + "." + n.ext.toLowerCase()); break;
                default: c = Comparator.comparing(n -> n.date);
            }
            c = c.thenComparingLong(n -> Long.parseLong(n.number));
            if (!"asc".equals(q.get("order_method"))) c = c.reversed();
            nodes.sort(Comparator.comparing((Node n) -> !"folder".equals(n.type)).thenComparing(c));
        }
        String o = q.get("offset"), l = q.get("limit");
        int from = o == null || o.isEmpty() ? 0 : Math.min(all.size(), Integer.parseInt(o));
        int to = l == null || l.isEmpty() ? all.size() : Math.min(all.size(), from + Integer.parseInt(l));
        List<Object> datas = new ArrayList<>();
        for (Object x : list.subList(from, to)) datas.add(x instanceof Node ? store.info((Node) x) : x);
        return m("total", String.valueOf(all.size()), "datas", datas);
    }

    private static boolean keep(Node n, String cat) {
        return "all".equals(cat) || ("file".equals(cat) ? "file".equals(n.type) : cat.equals(n.fileType));
    }

    private Map<String, Object> urls(String base, List<Node> files) {
        Map<String, Object> r = m();
        for (Node n : files) {
            if (!"file".equals(n.type)) throw err("400", "文件夹不能下载");
            r.put(n.number, base + "/dl/" + link(n) + "/" + enc(store.display(n)));
        }
        return r;
    }

    private Object preview(String base, Node n) throws Exception {
        if (!"file".equals(n.type)) throw err("400", "文件夹不能预览");
        boolean text = "document".equals(n.fileType) && !"pdf".equalsIgnoreCase(n.ext) && store.blob(n.blob).length() <= 4 << 20;
        if (text) try (InputStream in = new FileInputStream(store.blob(n.blob))) {
            for (byte x : in.readNBytes(8192)) text &= x != 0;
        }
        return m("is_preview", text, "category", n.fileType, "preview_path", text ? base + "/view/" + link(n) : "");
    }

    private String link(Node n) {
        String key = ApiServer.rand(12);
        links.put(key, n.number);
        return key;
    }

    private void constrain(Share sh, JsonObject b) {
        List<String> t = list(b, "sharer_target_number");
        for (String x : t)
            if (sh.type.equals("user") ? !store.accounts.containsKey(x) : sh.type.equals("group") && !store.groups.containsKey(x))
                throw err("404", "分享对象不存在：" + x);
        if (!sh.type.equals("link") && t.isEmpty()) throw err("400", "请选择分享对象");
        sh.targets = sh.type.equals("link") ? new ArrayList<>() : t;
        JsonObject c = obj(b, "share_constraint");
        sh.password = s(c, "password");
        sh.date = s(c, "date");
        if (!sh.date.isEmpty() && !sh.date.matches("\\d{4}-\\d{2}-\\d{2}")) throw err("400", "有效期格式错误");
    }

    private List<Share> shares() {
        List<Share> r = new ArrayList<>(store.st.shares.values());
        Collections.reverse(r);
        return r;
    }

    private List<Object> sharers(Share sh) {
        List<Object> r = new ArrayList<>();
        for (String t : sh.targets) r.add(m("sharer_number", t, "sharer_name", t, "sharer_type", sh.type));
        return r;
    }

    /** The user or group through which the user receives a user/group share, else null. */
    private String target(Share sh, String user) {
        for (String t : sh.targets)
            if (sh.type.equals("user") ? t.equals(user) : sh.type.equals("group") && store.groups.getOrDefault(t, List.of()).contains(user)) return t;
        return null;
    }

    private Share access(String user, String number, String password) {
        Share sh = store.st.shares.get(number);
        if (sh == null) throw err("404", "分享不存在或已取消");
        if (sh.owner.equals(user)) return sh;
        if (target(sh, user) == null && !(sh.type.equals("link") && (sh.password.isEmpty() || sh.password.equals(password))))
            throw err("403", "无权访问该分享");
        if (!sh.date.isEmpty() && new SimpleDateFormat("yyyy-MM-dd").format(new Date()).compareTo(sh.date) > 0)
            throw err("403", "分享已过期");
        return sh;
    }

    /** Top-level resources of the share ("") or the children of a folder inside it. */
    private List<Node> items(Share sh, String number) {
        List<Node> r = new ArrayList<>();
        if (number == null || number.isEmpty()) {
            for (String x : sh.resources) {
                Node n = store.st.nodes.get(x);
                if (store.alive(n) && n.owner.equals(sh.owner)) r.add(n);
            }
            return r;
        }
        Node f = inShare(sh, number);
        if (!"folder".equals(f.type)) throw err("400", "不是文件夹");
        return store.children(f.owner, f.disk, f.number);
    }

    private Node inShare(Share sh, String number) {
        Node n = store.st.nodes.get(number);
        if (store.alive(n) && n.owner.equals(sh.owner))
            for (Node a = n; a != null; a = store.st.nodes.get(a.parent)) if (sh.resources.contains(a.number)) return n;
        throw err("404", "分享中没有该文件");
    }

    private static String password(JsonObject b) {
        return s(obj(b, "share_constraint"), "password");
    }

    private static String disk(String d) {
        if ("cloud".equals(d) || "backup".equals(d)) return d;
        throw err("400", "disk_type 错误：" + d);
    }

    private static Map<String, Object> kv(String k, String v) {
        return m("key", k, "value", v);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20");
    }

    static ApiError err(String code, String message) {
        return new ApiError(code, message);
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static List<String> list(JsonObject o, String k) {
        List<String> r = new ArrayList<>();
        for (JsonElement e : arr(o, k)) r.add(e.getAsString());
        return r;
    }
}
