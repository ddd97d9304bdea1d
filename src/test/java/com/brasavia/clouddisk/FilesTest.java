/*
 * Drives the main screen's cloud and backup tabs end to end under Robolectric, seeding data by
 * calling the HTTP API directly and then checking what the list, menus, dialogs and toasts show.
 * The helpers api, put, mkdir and server talk to the server with the token the app saved at login,
 * while tab, rows, row, select, input and more tap views and call go so queued work settles before
 * assertions. Most tests loop over DISK so the same steps run once per disk, index 0 for cloud and
 * 1 for backup, and data from the first pass stays on the server during the second. start must run
 * first because it logs in and sets main.
 */
package com.brasavia.clouddisk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.clouddisk.activity.FileDetailActivity;
import com.brasavia.clouddisk.activity.MainActivity;
import com.brasavia.clouddisk.activity.SelectContent2Activity;
import com.brasavia.clouddisk.fragment.BackUpFragment;
import com.brasavia.clouddisk.fragment.CloudFragment;
import com.brasavia.utils.SharedPreferencesUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.ApiServer;

public class FilesTest extends AppTest {
    /**
     * Disk type names sent to the API; the index matches tab(i), so DISK[i] is the disk shown by
     * tab i.
     */
    static final String[] DISK = {"cloud", "backup"};
    /**
     * Set by start; every UI helper reads views through it, so it is null until start has run.
     */
    MainActivity main;

    /** Logs alice in on mobile data, where auto-backup (Wi-Fi only) leaves the backup disk alone. */
    void start() {
        host.network(ConnectivityManager.TYPE_MOBILE);
        main = login("alice", "secret");
    }

    /** Calls the stand-in's API as another client of the logged-in user would. */
    JsonElement api(String method, String path, String body) throws Exception {
        // The URL is the server base plus the v2 API prefix and the path, which may already carry
        // a query string, as put and server pass one.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/v2/" + path).openConnection();
        c.setRequestMethod(method);
        // Uses the token the app stored at login, so these calls act as the same user and only
        // work after start.
        c.setRequestProperty("X-auth-token", SharedPreferencesUtils.getToken());
        // A null body opens no output stream, so GET requests send nothing; with a body,
        // setDoOutput must come before getOutputStream.
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        // HttpURLConnection.getInputStream throws an IOException for HTTP error codes, so a
        // failing request ends the test here rather than reaching the status check.
        JsonObject r = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), UTF_8)).getAsJsonObject();
        // The JSON envelope carries its own status_code as a string; anything but "200" fails the
        // test with the server's message as the assertion text.
        assertEquals(r.get("message").getAsString(), "200", r.get("status_code").getAsString());
        // Only the entity part is returned; it is an object or an array depending on the endpoint,
        // and callers convert it themselves.
        return r.get("entity");
    }

    /** Uploads a file of the given size: upload address, one chunk PUT, complete. */
    void put(String disk, String folder, String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Bytes come from the name's hash plus the index, so different names get different
        // contents; the cast keeps the low 8 bits, e.g. a hash of 300 gives 44 for byte 0.
        for (int i = 0; i < size; i++) data[i] = (byte) (name.hashCode() + i);
        // Step one asks for an upload address for this size and name; the name is URL-encoded so
        // spaces or non-ASCII characters survive the query string.
        JsonObject up = api("GET", "file/" + folder + "?disk_type=" + disk + "&byte=" + size + "&file_name=" + URLEncoder.encode(name, "UTF-8"), null).getAsJsonObject();
        // The PUT target is the value of the first entry in the first group of upload_params, and
        // the whole file goes up in this one request.
        HttpURLConnection c = (HttpURLConnection) new URL(up.getAsJsonArray("upload_params").get(0).getAsJsonArray()
                .get(0).getAsJsonObject().get("value").getAsString()).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        // try-with-resources closes the stream, which ends the request body before the response
        // code is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        // This 200 is the raw HTTP status of the chunk PUT, not the JSON status_code that api
        // checks.
        assertEquals(200, c.getResponseCode());
        // Step three posts the upload token from step one to complete the file.
        api("POST", "file/complete", "{\"upload_token\":\"" + up.get("upload_token").getAsString() + "\"}");
    }

    /** Creates folders and returns the number of the first. */
    String mkdir(String disk, String parent, String... names) throws Exception {
        JsonArray list = new JsonArray();
        // All names go in one request under the same parent and disk; parent "0" is the root
        // throughout these tests.
        for (String n : names) list.add(n);
        JsonObject b = new JsonObject();
        b.addProperty("number", parent);
        b.addProperty("disk_type", disk);
        b.add("paramslist", list);
        // Only the first created folder's number comes back, so callers needing another folder's
        // number create it in its own call or reach it by name through the UI.
        return api("POST", "folder/tree", b.toString()).getAsJsonArray().get(0).getAsJsonObject().get("number").getAsString();
    }

    /** Folder names and file names in a folder as the server holds them now (newest first). */
    List<String> server(String disk, String folder) throws Exception {
        List<String> out = new ArrayList<>();
        // One folder/content request with no sort or paging parameters, so the order is whatever
        // the server returns by default.
        for (JsonElement e : api("GET", "folder/content/" + folder + "?disk_type=" + disk, null).getAsJsonObject().getAsJsonArray("datas")) {
            JsonObject o = e.getAsJsonObject();
            // Files get their extension put back on the name and folders do not, so a file report
            // with ext txt gives report.txt and a folder docs stays docs, which matches how rows
            // show names.
            out.add(o.get("name").getAsString() + ("file".equals(o.get("type").getAsString()) ? "." + o.get("file_ext").getAsString() : ""));
        }
        return out;
    }

    /** Taps the cloud (0) or backup (1) tab, which reloads its list, and returns its fragment. */
    Fragment tab(int i) {
        // Both tab buttons live in the activity, not in a fragment; the click reloads the list and
        // go lets that load finish.
        main.findViewById(i == 0 ? R.id.llCloud : R.id.llBackup).performClick();
        go();
        // Picks the attached fragment of the wanted class, since fragments of both tabs can be in
        // the manager at once.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if ((i == 0 ? CloudFragment.class : BackUpFragment.class).isInstance(f)) return f;
        throw new AssertionError("no fragment");
    }

    void go() {
        // Hands control to host.run with 800 so pending requests and their UI updates finish;
        // every tap or refresh in the tests is followed by this before any assertion.
        host.run(800);
    }

    /**
     * The generic return lets callers assign straight to the view type they expect; a wrong type
     * fails with a ClassCastException at that assignment.
     */
    static <T extends View> T v(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    /**
     * Any TextView works, EditText included, which is how the rename test reads etDialogInput.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lays the list (rvCloudDisk) out and returns its rows, as "name|size|icon" when full; every row shows a date. */
    static List<String> rows(View root, boolean full) {
        RecyclerView rv = root.findViewById(R.id.rvCloudDisk);
        // Measuring at 800 by 20000 pixels with EXACTLY specs and laying out makes the
        // RecyclerView bind rows over the whole tall area, so child views exist for every item
        // that fits; the result lists laid-out rows, not adapter items.
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 20000);
        List<String> out = new ArrayList<>();
        // Children come in on-screen order, which every list assertion relies on.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View r = rv.getChildAt(i);
            String s = text(r, R.id.tvFolderName);
            if (full) {
                // The date value depends on when the server stored the item, so only its format is
                // checked.
                assertTrue(text(r, R.id.tvCreateTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
                // The icon is told apart by the resource it was loaded from: the shadow records
                // the id, its entry name is looked up, and content_ and _icon are dropped, so
                // content_video_icon becomes video.
                s += "|" + text(r, R.id.tvFileSize) + "|" + r.getResources().getResourceEntryName(shadowOf(((ImageView)
                        r.findViewById(R.id.ivFolderType)).getDrawable()).getCreatedFromResId()).replace("content_", "").replace("_icon", "");
            }
            // Folders show an empty size, which gives entries such as docs||folder.
            out.add(s);
        }
        return out;
    }

    static List<String> names(Fragment f) {
        return rows(f.getView(), false);
    }

    /**
     * Returns the child at the name's position in the freshly laid-out rows; an unknown name gives
     * index -1, getChildAt returns null and the caller fails on it.
     */
    static View row(View root, String name) {
        List<String> names = rows(root, false);
        return ((RecyclerView) root.findViewById(R.id.rvCloudDisk)).getChildAt(names.indexOf(name));
    }

    static void select(Fragment f, String... names) {
        // Clicks the row's selection area, not the row, because a row click opens a folder; the
        // row is looked up again per name since rows lays the list out anew.
        for (String n : names) row(f.getView(), n).findViewById(R.id.rlSelect).performClick();
    }

    /** Types into the input dialog on top and confirms. */
    void input(String s) {
        // Works on whichever dialog was shown last, so the dialog to type into must have been
        // opened just before.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etDialogInput)).setText(s);
        // Confirms with the right-hand button, then go lets the resulting request finish.
        d.findViewById(R.id.tvDialogRight).performClick();
        go();
    }

    /** File menu More, then a row of the bottom menu. */
    void more(int id) {
        // More sits in the activity's file menu bar (fmv), which is shown while items are
        // selected.
        main.findViewById(R.id.fmv).findViewById(R.id.llMore).performClick();
        // The bottom menu is now the newest dialog; id picks its row, such as tvMove, tvCopy or
        // tvDetail.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        go();
    }

    static String toast() {
        // Only the newest toast; tests that must not see an older message call ShadowToast.reset
        // first.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void browseOpenBackAndRefresh() throws Exception {
        start();
        for (int i = 0; i < 2; i++) {
            // Seeding runs after start and before tab(i), so the load triggered by the tab sees
            // it.
            String docs = mkdir(DISK[i], "0", "docs");
            put(DISK[i], "0", "a.txt", 2048);
            put(DISK[i], docs, "b.jpg", 100);
            // 1536 << 10 is 1,572,864 bytes, which the row shows as 1.50MB; 2048 shows as 2.00KB
            // and 100 as 100B.
            put(DISK[i], docs, "c.mp4", 1536 << 10);
            Fragment f = tab(i);
            assertEquals(List.of("docs||folder", "a.txt|2.00KB|txt"), rows(f.getView(), true));
            // At the root the back control is hidden; it appears once a folder is opened.
            assertEquals(View.GONE, v(f, R.id.rlBack).getVisibility());
            row(f.getView(), "docs").performClick();
            go();
            assertEquals(List.of("c.mp4|1.50MB|video", "b.jpg|100B|picture"), rows(f.getView(), true));
            assertEquals(View.VISIBLE, v(f, R.id.rlBack).getVisibility());
            // The cloud pass goes up with the on-screen back control and the backup pass with the
            // system back key, so both ways are covered.
            if (i == 0) v(f, R.id.rlBack).performClick();
            else main.onBackPressed();
            go();
            assertEquals(List.of("docs", "a.txt"), names(f));
            // Added after the list loaded, so it shows only once the pull refresh below reloads
            // from the server.
            put(DISK[i], "0", "d.mp3", 10);
            ((BaseHeaderView) v(f, R.id.header)).startRefresh();
            go();
            // The new file comes before the older a.txt but still after the folder.
            assertEquals(List.of("docs||folder", "d.mp3|10B|music", "a.txt|2.00KB|txt"), rows(f.getView(), true));
        }
    }

    @Test
    public void footerLoadsNextPageUntilAShortOne() throws Exception {
        start();
        Fragment f = tab(0);
        // An empty root shows the no-data panel with its empty-disk message.
        assertEquals("这里是空的，快来上传文件吧～", text(f.getView(), R.id.tvNoData));
        assertEquals(View.VISIBLE, v(f, R.id.rlNoData).getVisibility());
        String[] names = new String[51];
        // Names f100 to f150, fifty-one folders made in one request, one more than the 50 the
        // first page holds.
        for (int k = 0; k < names.length; k++) names[k] = "f" + (100 + k);
        mkdir("cloud", "0", names);
        ((BaseHeaderView) v(f, R.id.header)).startRefresh();
        go();
        RecyclerView rv = v(f, R.id.rvCloudDisk);
        // The first page holds 50 items and the footer stays visible for more.
        assertEquals(50, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, v(f, R.id.footer).getVisibility());
        // The next page holds one item; a page shorter than 50 hides the footer.
        v(f, R.id.footer).performClick();
        go();
        assertEquals(51, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, v(f, R.id.footer).getVisibility());
        // The 51st row is f100, created first and so listed last.
        assertEquals("f100", rows(f.getView(), false).get(50));
    }

    @Test
    public void nextPageInsideAFolderAndBackAfterTheTabIsTappedAgain() throws Exception {
        start();
        // 57 folders fill one page of 50 and a second page of 7.
        String[] names = new String[57];
        for (int k = 0; k < names.length; k++) names[k] = "f" + (100 + k);
        for (int i = 0; i < 2; i++) {
            // The inner mkdir creates Rezepte and Reisen and returns Rezepte's number, so the 57
            // folders go inside Rezepte.
            mkdir(DISK[i], mkdir(DISK[i], "0", "Rezepte", "Reisen"), names);
            Fragment f = tab(i);
            row(f.getView(), "Rezepte").performClick();
            go();
            v(f, R.id.footer).performClick();
            go();
            assertEquals(57, ((RecyclerView) v(f, R.id.rvCloudDisk)).getAdapter().getItemCount());
            // Tapping the tab again reloads at the root; after opening Reisen, back must lead to
            // the two root folders rather than to the paged Rezepte list.
            f = tab(i);
            row(f.getView(), "Reisen").performClick();
            go();
            v(f, R.id.rlBack).performClick();
            go();
            assertEquals(2, names(f).size());
        }
    }

    @Test
    public void filterByCategory() throws Exception {
        start();
        // Category buttons in order; the last one, llAll, lists everything again.
        int[] ids = {R.id.llPicture, R.id.llDoc, R.id.llVideo, R.id.llMusic, R.id.llOther, R.id.llAll};
        // Each entry is the tvFileType label followed by the listed names: categories span the
        // whole disk, so b.jpg and d.mp3 from docs appear, while the all view shows the root.
        String[] expect = {"图片[b.jpg]", "文档[a.txt]", "视频[c.mp4]", "音乐[d.mp3]", "其他[e.zip]", "全部[docs, e.zip, c.mp4, a.txt]"};
        for (int i = 0; i < 2; i++) {
            String docs = mkdir(DISK[i], "0", "docs");
            put(DISK[i], "0", "a.txt", 10);
            put(DISK[i], docs, "b.jpg", 10);
            put(DISK[i], "0", "c.mp4", 10);
            put(DISK[i], docs, "d.mp3", 10);
            put(DISK[i], "0", "e.zip", 10);
            Fragment f = tab(i);
            // docs is opened first to show that a category ignores the folder being shown.
            row(f.getView(), "docs").performClick();
            go();
            for (int k = 0; k < ids.length; k++) {
                v(f, ids[k]).performClick();
                go();
                assertEquals(expect[k], text(f.getView(), R.id.tvFileType) + names(f));
            }
        }
    }

    @Test
    public void searchByNameAndEmptyListsAllAgain() throws Exception {
        start();
        for (int i = 0; i < 2; i++) {
            String docs = mkdir(DISK[i], "0", "docs");
            put(DISK[i], docs, "report.txt", 10);
            put(DISK[i], "0", "rep.jpg", 10);
            put(DISK[i], "0", "x.txt", 10);
            Fragment f = tab(i);
            EditText et = v(f, R.id.etSearch);
            // The search box hint differs per disk.
            assertEquals(i == 0 ? "搜索云盘文件" : "搜索备份文件", et.getHint().toString());
            et.setText("rep");
            // Both the keyboard search action and the rlSearch button start a search.
            et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            go();
            // Matching is on part of the name and reaches into folders: report.txt sits in docs.
            assertEquals(List.of("rep.jpg", "report.txt"), names(f));
            et.setText("zzz");
            v(f, R.id.rlSearch).performClick();
            go();
            // No match shows the no-data panel with the search message instead of the empty-disk
            // one.
            assertEquals(View.VISIBLE, v(f, R.id.rlNoData).getVisibility());
            assertEquals("未搜索到相关内容", text(f.getView(), R.id.tvNoData));
            et.setText("");
            v(f, R.id.rlSearch).performClick();
            go();
            // An empty query lists the root again rather than searching.
            assertEquals(List.of("docs", "x.txt", "rep.jpg"), names(f));
            // a cleared box and a pull lists the folder again too (S-18)
            et.setText("rep");
            v(f, R.id.rlSearch).performClick();
            go();
            et.setText("");
            ((BaseHeaderView) v(f, R.id.header)).startRefresh();
            go();
            assertEquals(List.of("docs", "x.txt", "rep.jpg"), names(f));
        }
    }

    @Test
    public void sortIsKeptAndUsedByTheNextLoad() throws Exception {
        start();
        put("cloud", "0", "b.txt", 300);
        put("cloud", "0", "a.jpg", 100);
        put("cloud", "0", "c.mp3", 200);
        put("backup", "0", "y.txt", 10);
        put("backup", "0", "x.txt", 10);
        Fragment f = tab(0);
        // With no sort chosen the list runs newest first: c.mp3 was uploaded last.
        assertEquals(List.of("c.mp3", "a.jpg", "b.txt"), names(f));
        // Each option is tapped twice: the first tap gives ascending and the second descending, as
        // the stored orderType and orderBy in expect show.
        int[] ids = {R.id.llFileTime, R.id.llFileTime, R.id.llFileLength, R.id.llFileLength, R.id.llFileType, R.id.llFileType, R.id.llFileName, R.id.llFileName};
        String[] expect = {"update_date asc [b.txt, a.jpg, c.mp3]", "update_date desc [c.mp3, a.jpg, b.txt]", "bytes asc [a.jpg, c.mp3, b.txt]",
                "bytes desc [b.txt, c.mp3, a.jpg]", "type asc [b.txt, a.jpg, c.mp3]", "type desc [c.mp3, a.jpg, b.txt]",
                "name asc [a.jpg, b.txt, c.mp3]", "name desc [c.mp3, b.txt, a.jpg]"};
        for (int k = 0; k < ids.length; k++) {
            v(f, R.id.rlOrderBy).performClick();
            // The sort menu is a PopupWindow, found as the application's latest popup rather than
            // as a dialog.
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(ids[k]).performClick();
            go();
            // The chosen field and direction are kept in shared preferences and the reload uses
            // them.
            assertEquals(expect[k], SharedPreferencesUtils.getOrderType() + " " + SharedPreferencesUtils.getOrderBy() + " " + names(f));
        }
        f = tab(1);
        // y.txt comes before the newer x.txt, so the backup tab loads with the stored name desc;
        // one more tap on name flips it to ascending.
        assertEquals(List.of("y.txt", "x.txt"), names(f));
        v(f, R.id.rlOrderBy).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.llFileName).performClick();
        go();
        assertEquals(List.of("x.txt", "y.txt"), names(f));
    }

    @Test
    public void createFolderRefusesAnEmptyName() throws Exception {
        start();
        for (int i = 0; i < 2; i++) {
            Fragment f = tab(i);
            v(f, R.id.rlAddFolder).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            // The title lives in the dialog's window, so it is read from its decor view.
            assertEquals("新建文件夹", text(d.getWindow().getDecorView(), R.id.tvDialogTitle));
            // A name of only spaces counts as empty: a toast shows, the dialog stays open and the
            // server root stays empty.
            input("  ");
            assertEquals("名称不能为空", toast());
            assertTrue(d.isShowing());
            assertEquals(List.of(), server(DISK[i], "0"));
            // The same dialog takes a second try; a valid name closes it and creates the folder.
            input("照片");
            assertFalse(d.isShowing());
            assertEquals(List.of("照片"), server(DISK[i], "0"));
            assertEquals(List.of("照片"), names(f));
            row(f.getView(), "照片").performClick();
            go();
            // Inside the new folder the new child is created under that folder, so the root still
            // holds only one folder.
            v(f, R.id.rlAddFolder).performClick();
            input("2024");
            assertEquals(List.of("2024"), names(f));
            assertEquals(List.of("照片"), server(DISK[i], "0"));
        }
    }

    @Test
    public void selectRowsAllAndCancel() throws Exception {
        start();
        for (int i = 0; i < 2; i++) {
            mkdir(DISK[i], "0", "docs");
            put(DISK[i], "0", "a.txt", 10);
            put(DISK[i], "0", "b.txt", 10);
            Fragment f = tab(i);
            select(f, "a.txt");
            // The counter reports one selected item, and the select bar, file menu and rename
            // entry all appear.
            assertEquals("已选中1个文件", text(main.getWindow().getDecorView(), R.id.tvSelectDesc));
            assertEquals(View.VISIBLE, main.findViewById(R.id.llSelect).getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.fmv).getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.llRename).getVisibility());
            assertTrue(row(f.getView(), "a.txt").findViewById(R.id.ivSelect).isSelected());
            // the selection carries over a reload of the first page
            ((BaseHeaderView) v(f, R.id.header)).startRefresh();
            go();
            assertTrue(row(f.getView(), "a.txt").findViewById(R.id.ivSelect).isSelected());
            // Select all marks all three rows; tapping docs then unmarks it, leaving two.
            main.findViewById(R.id.tvSelectAll).performClick();
            assertEquals("已选中3个文件", text(main.getWindow().getDecorView(), R.id.tvSelectDesc));
            select(f, "docs");
            assertEquals("已选中2个文件", text(main.getWindow().getDecorView(), R.id.tvSelectDesc));
            // Cancel hides both bars and clears the mark on every row.
            main.findViewById(R.id.tvCancel).performClick();
            assertEquals(View.GONE, main.findViewById(R.id.llSelect).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.fmv).getVisibility());
            assertFalse(row(f.getView(), "b.txt").findViewById(R.id.ivSelect).isSelected());
        }
    }

    @Test
    public void renameOneItemOnly() throws Exception {
        start();
        for (int i = 0; i < 2; i++) {
            put(DISK[i], "0", "a.txt", 10);
            put(DISK[i], "0", "b.txt", 10);
            Fragment f = tab(i);
            // Clears older toasts so the next check sees only the one this pass raises.
            ShadowToast.reset();
            select(f, "a.txt", "b.txt");
            main.findViewById(R.id.llRename).performClick();
            // Two selected items refuse rename with a toast.
            assertEquals("仅支持单文件操作", toast());
            main.findViewById(R.id.tvCancel).performClick();
            select(f, "b.txt");
            main.findViewById(R.id.llRename).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            // The input is filled with the name without its extension, and the renamed item keeps
            // .txt.
            assertEquals("b", text(d.getWindow().getDecorView(), R.id.etDialogInput));
            input("plan");
            assertEquals("重命名成功", toast());
            assertEquals(List.of("plan.txt", "a.txt"), server(DISK[i], "0"));
            assertEquals(List.of("plan.txt", "a.txt"), names(f));
            assertEquals(View.GONE, main.findViewById(R.id.llSelect).getVisibility());
        }
    }

    @Test
    public void deleteToRecycleBinAfterConfirm() throws Exception {
        start();
        for (int i = 0; i < 2; i++) {
            mkdir(DISK[i], "0", "docs");
            put(DISK[i], "0", "a.txt", 10);
            Fragment f = tab(i);
            select(f, "a.txt");
            main.findViewById(R.id.llDelete).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals("确定要删除吗？", text(d.getWindow().getDecorView(), R.id.tvDialogMsg));
            // The left button cancels, so the server list is unchanged.
            d.findViewById(R.id.tvDialogLeft).performClick();
            go();
            assertEquals(List.of("docs", "a.txt"), server(DISK[i], "0"));
            // The item is still selected after the cancel, so delete can be tapped again straight
            // away.
            main.findViewById(R.id.llDelete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogRight).performClick();
            go();
            assertEquals("放入回收站成功", toast());
            assertEquals(List.of("docs"), server(DISK[i], "0"));
            assertEquals(List.of("docs"), names(f));
            // The recycle bin is shared by both disks, so it holds one a.txt after the cloud pass
            // and two after the backup pass.
            assertEquals(Collections.nCopies(i + 1, "a.txt"), server("recycle", "0"));
        }
    }

    @Test
    public void moveAndCopyThroughTheDestinationPickers() throws Exception {
        start();
        put("cloud", "0", "a.txt", 10);
        put("cloud", "0", "b.txt", 10);
        // mkdir returns each folder's number, used below to list those folders on the server.
        String dest = mkdir("cloud", "0", "dest");
        String keep = mkdir("backup", "0", "keep");
        mkdir("backup", "0", "other");
        // move a cloud file into a folder of the backup disk
        Fragment f = tab(0);
        select(f, "a.txt");
        more(R.id.tvMove);
        // Move opens the destination picker activity on top of main.
        assertTrue(host.top() instanceof SelectContent2Activity);
        host.top().findViewById(R.id.rlMyBackupDisk).performClick();
        go();
        Activity level = host.top();
        assertEquals("移动路径移动", text(level.getWindow().getDecorView(), R.id.tvContent) + text(level.getWindow().getDecorView(), R.id.tvUpload));
        // The picker lists only the folders at the backup root, newest first.
        assertEquals(List.of("other", "keep"), rows(level.getWindow().getDecorView(), false));
        row(level.getWindow().getDecorView(), "keep").performClick();
        go();
        // Opening a folder in the picker puts a new picker activity on top.
        assertNotSame(level, host.top());
        // Confirming inside keep moves the file there.
        host.top().findViewById(R.id.tvUpload).performClick();
        go();
        assertEquals("移动成功", toast());
        // Success closes every picker level and returns to main.
        assertSame(main, host.top());
        assertEquals(List.of("a.txt"), server("backup", keep));
        assertEquals(List.of("dest", "b.txt"), names(f));
        // copy a backup folder to the cloud root after opening "dest" in the picker and going back (S-06)
        f = tab(1);
        select(f, "keep");
        more(R.id.tvCopy);
        host.top().findViewById(R.id.rlMyCloudDisk).performClick();
        go();
        level = host.top();
        row(level.getWindow().getDecorView(), "dest").performClick();
        go();
        // Back from the dest level returns to the root level, so confirming there copies to the
        // cloud root, not into dest.
        host.top().findViewById(R.id.rlBack).performClick();
        go();
        assertSame(level, host.top());
        level.findViewById(R.id.tvUpload).performClick();
        go();
        assertEquals("复制成功", toast());
        assertSame(main, host.top());
        // The copy lands at the cloud root, dest stays empty and the original keep remains on the
        // backup disk.
        assertEquals(List.of("keep", "dest", "b.txt"), server("cloud", "0"));
        assertEquals(List.of(), server("cloud", dest));
        assertEquals(List.of("other", "keep"), server("backup", "0"));
        // a move started on the backup tab takes the item off its list at once
        f = tab(1);
        select(f, "other");
        more(R.id.tvMove);
        host.top().findViewById(R.id.rlMyCloudDisk).performClick();
        go();
        host.top().findViewById(R.id.tvUpload).performClick();
        go();
        // The moved folder leaves the backup list without a manual reload.
        assertEquals(List.of("keep"), names(f));
    }

    String detail() {
        // Reads the detail screen on top as name|size|type|location, plus the count line when
        // shown, checks the date format, then presses back so the caller is on main again.
        Activity d = host.top();
        View r = d.getWindow().getDecorView();
        assertTrue(text(r, R.id.tvDate).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        String s = text(r, R.id.tvFolderName) + "|" + text(r, R.id.tvFileSize) + "|" + text(r, R.id.tvFileType) + "|" + text(r, R.id.tvPosition)
                + (r.findViewById(R.id.llFileCount).getVisibility() == View.VISIBLE ? "|" + text(r, R.id.tvFileCount) : "");
        d.findViewById(R.id.llBack).performClick();
        go();
        return s;
    }

    @Test
    public void detailsOfOneUnlockedItem() throws Exception {
        start();
        put("cloud", "0", "a.txt", 2048);
        String docs = mkdir("backup", "0", "docs");
        mkdir("backup", docs, "sub");
        put("backup", docs, "b.jpg", 1024);
        put("backup", docs, "c.mp4", 1024);
        // The new folder's number is passed to server.lock together with a reason string.
        server.lock(mkdir("backup", "0", "locked"), "违规");
        Fragment f = tab(0);
        select(f, "a.txt");
        more(R.id.tvDetail);
        assertTrue(host.top() instanceof FileDetailActivity);
        // A cloud file's location is the cloud disk label alone.
        assertEquals("a.txt|2.00KB|文档|我的云盘", detail());
        f = tab(1);
        select(f, "docs");
        more(R.id.tvDetail);
        // A folder's size sums its files, 1024 + 1024 giving 2.00KB, and only folders show the
        // count line, here two files and the sub folder.
        assertEquals("docs|2.00KB|文件夹|我的备份盘|共包含2个文件，1个文件夹", detail());
        // Locked items show a lock icon on their row.
        assertEquals(View.VISIBLE, row(f.getView(), "locked").findViewById(R.id.ivLocked).getVisibility());
        select(f, "locked");
        more(R.id.tvDetail);
        // Details are refused for a locked item: a toast, main stays on top and the selection is
        // cleared.
        assertEquals("文件被锁定不可查看详情", toast());
        assertSame(main, host.top());
        assertEquals(View.GONE, main.findViewById(R.id.llSelect).getVisibility());
        select(f, "docs", "locked");
        // Two selected items are refused with the single-item toast, even though one of them is
        // locked.
        more(R.id.tvDetail);
        assertEquals("仅支持单文件操作", toast());
        assertSame(main, host.top());
        main.findViewById(R.id.tvCancel).performClick();
        row(f.getView(), "docs").performClick();
        go();
        select(f, "b.jpg");
        more(R.id.tvDetail);
        // For an item in a folder the location is the disk label followed by /docs.
        assertEquals("b.jpg|1.00KB|图片|我的备份盘/docs", detail());
    }

    @Test
    public void aNextPageThatFailedToLoadIsAskedForAgain() throws Exception {
        start();
        String[] names = new String[51];
        for (int k = 0; k < names.length; k++) names[k] = "f" + (100 + k);
        for (int i = 0; i < 2; i++) {
            mkdir(DISK[i], "0", names);
            Fragment f = tab(i);
            RecyclerView rv = v(f, R.id.rvCloudDisk);
            // Calls go up to 20 times until the first page of 50 has arrived.
            for (int k = 0; k < 20 && rv.getAdapter().getItemCount() != 50; k++) go();
            assertEquals(50, rv.getAdapter().getItemCount());
            int port = server.port();
            server.stop(); // the network goes away
            // This footer tap fails; the same page must still be pending so the next tap asks for
            // it again.
            v(f, R.id.footer).performClick();
            go();
            // Restarts the server on the old port, so the app reaches it at the same address.
            online(port);
            v(f, R.id.footer).performClick();
            go();
            // The repeated tap now loads the 51st item.
            assertEquals(51, rv.getAdapter().getItemCount());
        }
    }

    @Test
    public void fileMenuDoesNothingOnceAFailedReloadEmptiedTheList() throws Exception {
        start();
        for (int i = 0; i < 2; i++) put(DISK[i], "0", "a.txt", 10);
        for (int i = 0; i < 2; i++) {
            Fragment f = tab(i);
            select(f, "a.txt");
            int port = server.port();
            server.stop(); // the network goes away
            // Switching away and back with the server down makes the reload fail and empties the
            // list, while the file menu stays shown from the earlier selection.
            tab(1 - i);
            f = tab(i);
            assertEquals(0, names(f).size());
            assertEquals(View.VISIBLE, main.findViewById(R.id.fmv).getVisibility());
            // Rename, details and, on the backup disk, history version are tapped on an empty
            // list; none may open another activity, so main stays on top.
            main.findViewById(R.id.fmv).findViewById(R.id.llRename).performClick();
            more(R.id.tvDetail);
            if (i == 1) more(R.id.tvHistoryVersion);
            assertSame(main, host.top());
            // The server comes back before the next pass so its seeding and tab load work.
            online(port);
        }
    }

    /** Brings the server back on its port with the data it had. */
    void online(int port) throws Exception {
        // The same data folder under tmp and the same accounts are passed again, so items stored
        // before the stop are served again; server is reassigned so later helpers use the new
        // instance.
        server = ApiServer.start(port, new File(tmp.getRoot(), "server"), "alice:secret:MOSS", "bob:secret:OpenStack");
        // The group is set up again on the restarted server.
        server.addGroup("team", "alice", "bob");
    }
}
