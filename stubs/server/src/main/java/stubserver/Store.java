package stubserver;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** State of the stand-in server: accounts and groups (from the command line), the folder trees,
 *  shares, sessions and pending uploads (state.json in the data folder), file bytes in blobs/. */
class Store {
    static final long TOTAL_SPACE = 10L << 30;

    static class Node {
        String number, owner, disk, name, ext = "", type, fileType, hash, blob, parent, date, historyOf;
        long bytes;
        boolean recycled;
        String lock; // lock reason, null when not locked
    }

    static class Share {
        String number, owner, title, type, password = "", date = "", created;
        List<String> targets = new ArrayList<>(), resources = new ArrayList<>(), hidden = new ArrayList<>();
        int views;
    }

    static class Session {
        String user, access, refresh;
    }

    static class Upload {
        String token, owner, folder, disk, name, fingerprint, storage;
        long bytes, chunk, expires;
        int n;
        boolean done;
    }

    static class State {
        long seq;
        String secret;
        Map<String, Node> nodes = new LinkedHashMap<>();
        Map<String, Share> shares = new LinkedHashMap<>();
        List<Session> sessions = new ArrayList<>();
        Map<String, Upload> uploads = new LinkedHashMap<>();
    }

    final Gson gson = new Gson();
    final File dir;
    final Map<String, String[]> accounts = new LinkedHashMap<>(); // user -> {password, storage}
    final Map<String, List<String>> groups = new LinkedHashMap<>();
    State st;

    Store(File dir) throws IOException {
        this.dir = dir;
        new File(dir, "blobs").mkdirs();
        new File(dir, "chunks").mkdirs();
        File f = new File(dir, "state.json");
        st = f.exists() ? gson.fromJson(Files.readString(f.toPath()), State.class) : new State();
        if (st.secret == null) st.secret = ApiServer.rand(16);
    }

    void save() throws IOException {
        File tmp = new File(dir, "state.json.tmp");
        Files.write(tmp.toPath(), gson.toJson(st).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), new File(dir, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    String next() {
        return String.valueOf(++st.seq);
    }

    File blob(String id) {
        return new File(dir, "blobs/" + id);
    }

    File chunk(String token, int i) {
        return new File(dir, "chunks/" + token + "/" + i);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    String user(String token) {
        for (Session s : st.sessions) if (token != null && !token.isEmpty() && token.equals(s.access) && accounts.containsKey(s.user)) return s.user;
        return null;
    }

    static String fileType(String ext) {
        String e = "." + ext.toLowerCase() + ".";
        if (".mp4.rmvb.avi.3gp.rm.mkv.flv.mov.wmv.mpg.mpeg.m4v.webm.".contains(e)) return "video";
        if (".mp3.wav.acc.aac.wma.flac.ogg.amr.m4a.".contains(e)) return "music";
        if (".jpg.jpeg.png.gif.bmp.webp.heic.".contains(e)) return "image";
        if (".txt.pdf.doc.docx.xls.xlsx.ppt.pptx.wps.rtf.md.csv.log.json.xml.html.htm.".contains(e)) return "document";
        return "other";
    }

    String display(Node n) {
        return "folder".equals(n.type) ? n.name : n.name + "." + n.ext;
    }

    boolean alive(Node n) {
        return n != null && !n.recycled && n.historyOf == null && ("0".equals(n.parent) || alive(st.nodes.get(n.parent)));
    }

    /** A node of this user (any state). */
    Node node(String user, String number) {
        Node n = st.nodes.get(number);
        if (n == null || !n.owner.equals(user)) throw new ApiServer.ApiError("404", "文件不存在");
        return n;
    }

    /** Checks that number is "0" or a live folder of this user on this disk. */
    void folder(String user, String disk, String number) {
        if ("0".equals(number)) return;
        Node n = st.nodes.get(number);
        if (n == null || !n.owner.equals(user) || !alive(n) || !"folder".equals(n.type) || !n.disk.equals(disk))
            throw new ApiServer.ApiError("404", "目标文件夹不存在");
    }

    List<Node> children(String owner, String disk, String parent) {
        List<Node> out = new ArrayList<>();
        for (Node n : st.nodes.values())
            if (owner.equals(n.owner) && disk.equals(n.disk) && parent.equals(n.parent) && !n.recycled && n.historyOf == null) out.add(n);
        return out;
    }

    /** The node, everything under it and the history versions of those files. */
    List<Node> subtree(Node root) {
        List<Node> out = new ArrayList<>();
        out.add(root);
        for (int i = 0; i < out.size(); i++) {
            String num = out.get(i).number;
            for (Node n : st.nodes.values()) if (num.equals(n.parent) || num.equals(n.historyOf)) out.add(n);
        }
        return out;
    }

    boolean isUnder(String number, String ancestor) {
        for (Node a = st.nodes.get(number); a != null; a = st.nodes.get(a.parent))
            if (a.number.equals(ancestor)) return true;
        return false;
    }

    Node add(String owner, String disk, String parent, String name, String type) {
        Node n = new Node();
        n.number = next();
        n.owner = owner;
        n.disk = disk;
        n.parent = parent;
        n.type = type;
        n.date = now();
        n.name = name;
        n.fileType = "folder";
        if ("file".equals(type)) {
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                n.name = name.substring(0, dot);
                n.ext = name.substring(dot + 1);
            }
            n.fileType = fileType(n.ext);
        }
        st.nodes.put(n.number, n);
        return n;
    }

    /** Puts a file into a folder; a live file of the same name there becomes a history version. */
    void placeFile(String owner, String disk, String folder, String fullName, String blob, long bytes, String hash) {
        Node n = null;
        for (Node c : children(owner, disk, folder))
            if ("file".equals(c.type) && display(c).equals(fullName)) n = c;
        if (n != null) {
            Node old = gson.fromJson(gson.toJson(n), Node.class);
            old.number = next();
            old.parent = null;
            old.historyOf = n.number;
            st.nodes.put(old.number, old);
            n.date = now();
        } else {
            n = add(owner, disk, folder, fullName, "file");
        }
        n.blob = blob;
        n.bytes = bytes;
        n.hash = hash;
    }

    Node copy(Node src, String owner, String disk, String parent) {
        List<Node> kids = "folder".equals(src.type) ? children(src.owner, src.disk, src.number) : new ArrayList<>();
        Node c = gson.fromJson(gson.toJson(src), Node.class);
        c.number = next();
        c.owner = owner;
        c.disk = disk;
        c.parent = parent;
        c.recycled = false;
        c.date = now();
        st.nodes.put(c.number, c);
        for (Node ch : kids) copy(ch, owner, disk, c.number);
        return c;
    }

    void delete(Node root) {
        List<Node> sub = subtree(root);
        for (Node n : sub) st.nodes.remove(n.number);
        for (Node n : sub) {
            boolean used = n.blob == null;
            for (Node x : st.nodes.values()) used |= n.blob != null && n.blob.equals(x.blob);
            if (!used) blob(n.blob).delete();
        }
    }

    long used(String user) {
        long sum = 0;
        for (Node n : st.nodes.values()) if (user.equals(n.owner) && "file".equals(n.type)) sum += n.bytes;
        return sum;
    }

    /** FileInfoEntity */
    Map<String, Object> info(Node n) {
        int shares = 0;
        for (Share s : st.shares.values()) if (s.resources.contains(n.number)) shares++;
        boolean history = false;
        for (Node x : st.nodes.values()) history |= n.number.equals(x.historyOf);
        return ApiServer.m("number", n.number, "disk_type", n.disk, "name", n.name, "type", n.type,
                "file_type", n.fileType, "file_ext", n.ext, "bytes", String.valueOf(n.bytes), "hash", n.hash,
                "transcode_status", "", "is_lock", n.lock != null, "lock_reason", n.lock == null ? "" : n.lock, "is_star", "false", "share_count", shares,
                "last_update_date", n.date, "parent_number", n.parent, "is_history", history);
    }
}
