/*
 * Checks that tapping a file opens the viewer for its type from each list that shows files. Those
 * lists are the cloud tab, the download list, both share screens and the backup tab's history
 * versions, and the test also checks the messages for files that cannot be shown. Files reach the
 * test server through put() and share(). Lists are read with the static helpers fragment(),
 * find(), row() and at(), and open() taps a row and reports the screen it opened.
 * assertOpensByType() runs the same image, video, music, PDF and document check on any list,
 * closing each viewer with back() before the next.
 */
package com.brasavia.clouddisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.Config;
import com.brasavia.clouddisk.activity.FilePreviewActivity;
import com.brasavia.clouddisk.activity.HistoryVersionActivity;
import com.brasavia.clouddisk.activity.MainActivity;
import com.brasavia.clouddisk.activity.MyShareFileActivity;
import com.brasavia.clouddisk.activity.PDFPreviewActivity;
import com.brasavia.clouddisk.activity.ShareToMeFileActivity;
import com.brasavia.clouddisk.activity.TransmissionListActivity;
import com.brasavia.clouddisk.activity.VideoPlayerActivity;
import com.brasavia.clouddisk.fragment.BackUpFragment;
import com.brasavia.clouddisk.fragment.CloudFragment;
import com.brasavia.clouddisk.fragment.TransDownloadFragment;
import com.brasavia.db.DBService;
import com.brasavia.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import cc.shinichi.library.ImagePreview;
import cc.shinichi.library.view.ImagePreviewActivity;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PreviewTest extends AppTest {
    /**
     * A minimal PDF body, encoded byte for byte as ISO-8859-1, used for every name ending in .pdf.
     */
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj << /Type /Pages /Count 1 >> endobj\n2 0 obj << /Type /Page >> endobj\n%%EOF\n"
            .getBytes(StandardCharsets.ISO_8859_1);

    /**
     * Uploads to alice's root folder and returns the server's file number; for .pdf names the text
     * is ignored, so it may be null.
     */
    private String put(String disk, String name, String text) throws Exception {
        return server.putFile("alice", disk, "0", name, name.endsWith(".pdf") ? PDF : text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the first fragment of this type in the support fragment manager, and fails with the
     * type's simple name if none is attached.
     */
    static Fragment fragment(Activity activity, Class<? extends Fragment> type) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    /** The view of the fragment of this type on the screen (or of the screen itself). */
    static <T extends View> T find(Activity activity, Class<? extends Fragment> type, int id) {
        return type == null ? activity.findViewById(id) : fragment(activity, type).getView().findViewById(id);
    }

    /** The row showing this name, scrolled into view. */
    static View row(Host host, RecyclerView rv, String name) {
        // Up to 50 rounds. Each round scrolls to every position so its holder gets bound, idles
        // the main looper 20 ms and compares the row name; between rounds, host.run(200) lets the
        // list load or refresh.
        for (int wait = 0; wait < 50; wait++) {
            // A list whose adapter is not set yet is skipped until a later round.
            for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
                rv.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(i);
                if (vh != null && name.equals(((TextView) vh.itemView.findViewById(R.id.tvFolderName)).getText().toString())) {
                    return vh.itemView;
                }
            }
            host.run(200);
        }
        throw new AssertionError("no row " + name);
    }

    /** The row at this position, scrolled into view. */
    static View at(RecyclerView rv, int position) {
        // Scrolling and then idling 50 ms binds the holder for this position before it is looked
        // up.
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private View row(RecyclerView rv, String name) {
        return row(host, rv, name);
    }

    /** Taps the row and returns the screen it opens (null if none), leaving the list on top again. */
    private Activity open(RecyclerView rv, String name) {
        Activity before = host.top();
        // Clearing toasts lets a new toast, as well as a new screen, end the wait, and keeps an
        // older toast from ending it at once.
        ShadowToast.reset();
        row(rv, name).findViewById(R.id.rlItem).performClick();
        // Waits at most 30 × 100 ms.
        for (int i = 0; i < 30 && host.top() == before && ShadowToast.getLatestToast() == null; i++) {
            host.run(100);
        }
        // null means no screen opened, as when the app only toasts.
        return host.top() == before ? null : host.top();
    }

    private void back() {
        // Finishing the top screen and running 200 ms brings the list back on top.
        host.top().finish();
        host.run(200);
    }

    private void assertOpensByType(RecyclerView rv, String picture, String video, String music, String pdf, String doc) {
        // The image viewer gets a list of one image, the tapped one, even when the folder holds
        // other images.
        assertTrue(open(rv, picture) instanceof ImagePreviewActivity);
        assertEquals(1, ImagePreview.getInstance().getImageList().size());
        assertTrue(ImagePreview.getInstance().getImageList().get(0).endsWith(picture));
        back();
        Activity player = open(rv, video);
        assertTrue(player instanceof VideoPlayerActivity);
        assertTrue(player.getIntent().getStringExtra("videoPath").endsWith(video));
        assertEquals("视频加载中…", ((TextView) player.findViewById(R.id.tvProgressInfo)).getText().toString());
        back();
        player = open(rv, music);
        // Music uses the same player, told apart by the type extra 2 and its own loading text.
        assertEquals(2, player.getIntent().getIntExtra("type", 0));
        assertEquals("音乐加载中…", ((TextView) player.findViewById(R.id.tvProgressInfo)).getText().toString());
        back();
        Activity viewer = open(rv, pdf);
        assertTrue(viewer instanceof PDFPreviewActivity);
        // The PDF screen hides its progress once the file is loaded; up to 3 s are allowed.
        for (int i = 0; i < 30 && viewer.findViewById(R.id.llProgres).getVisibility() == View.VISIBLE; i++) {
            host.run(100);
        }
        assertEquals(View.GONE, viewer.findViewById(R.id.llProgres).getVisibility());
        back();
        Activity page = open(rv, doc);
        assertTrue(page instanceof FilePreviewActivity);
        // Documents load in a WebView from the server's /view/ path.
        assertTrue(shadowOf((WebView) page.findViewById(R.id.wvNews)).getLastLoadedUrl().startsWith(server.url() + "/view/"));
        back();
    }

    @Test
    public void tappingACloudFileOpensTheViewerForItsType() throws Exception {
        put("cloud", "a.jpg", "jpg");
        put("cloud", "b.png", "png");
        put("cloud", "clip.mp4", "mp4");
        put("cloud", "song.mp3", "mp3");
        // For a .pdf the text argument is unused, so null is passed.
        put("cloud", "manual.pdf", null);
        put("cloud", "notes.txt", "hello notes");
        MainActivity main = login("alice", "secret");
        RecyclerView rv = find(main, CloudFragment.class, R.id.rvCloudDisk);
        assertOpensByType(rv, "b.png", "clip.mp4", "song.mp3", "manual.pdf", "notes.txt");
        // Previewing must leave at least one file in the document folder.
        assertTrue(new File(Config.DOC_PATH).list().length > 0);

        // the player turns to landscape and back
        Activity player = open(rv, "clip.mp4");
        // Tapping zoom requests landscape orientation.
        player.findViewById(R.id.rlZoom).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
    }

    @Test
    public void aacMusicPlaysFromTheCloudAndShareLists() throws Exception {
        String number = put("cloud", "tune.aac", "aac");
        MainActivity main = login("alice", "secret");
        // Type 2 marks the player's music mode, and the same is checked from the owner's and the
        // receiver's share screens.
        assertEquals(2, open(find(main, CloudFragment.class, R.id.rvCloudDisk), "tune.aac").getIntent().getIntExtra("type", 0));
        back();
        // The same intent serves both share screens: setClass only changes the target, and bob
        // must be logged in to open it as the receiver.
        android.content.Intent intent = new android.content.Intent(Host.app(), MyShareFileActivity.class)
                .putExtra("shareNumber", share(number)).putExtra("resNumber", "").putExtra("resTitle", "tune.aac");
        assertEquals(2, open(find(host.start(intent), null, R.id.rvShare), "tune.aac").getIntent().getIntExtra("type", 0));
        back();
        login("bob", "secret");
        intent.setClass(Host.app(), ShareToMeFileActivity.class);
        assertEquals(2, open(find(host.start(intent), null, R.id.rvShare), "tune.aac").getIntent().getIntExtra("type", 0));
    }

    @Test
    public void filesThatCannotBeShownGetTheCodesMessage() throws Exception {
        put("cloud", "data.bin", "binary");
        put("cloud", "old.rmvb", "rmvb");
        // The .doc holds raw bytes rather than text and must get the document message, while the
        // other two types get the generic one.
        server.putFile("alice", "cloud", "0", "scan.doc", new byte[]{1, 0, 2});
        put("cloud", "gone.pdf", null);
        MainActivity main = login("alice", "secret");
        RecyclerView rv = find(main, CloudFragment.class, R.id.rvCloudDisk);
        assertNull(open(rv, "data.bin"));
        assertEquals("不支持预览", ShadowToast.getTextOfLatestToast());
        assertNull(open(rv, "old.rmvb"));
        assertEquals("不支持预览", ShadowToast.getTextOfLatestToast());
        assertNull(open(rv, "scan.doc"));
        assertEquals("该文档不可预览", ShadowToast.getTextOfLatestToast());
        // the file is removed on the server after the list was shown: the PDF viewer cannot fetch it
        row(rv, "gone.pdf");
        // Deleting every stored blob on the test server's disk makes the viewer's later fetch
        // fail.
        for (File blob : new File(tmp.getRoot(), "server/blobs").listFiles()) {
            blob.delete();
        }
        Activity viewer = open(rv, "gone.pdf");
        for (int i = 0; i < 30 && ShadowToast.getLatestToast() == null; i++) {
            host.run(100);
        }
        assertEquals("无效文件！", ShadowToast.getTextOfLatestToast());
        // After the error toast the viewer stays open with its progress still shown.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.llProgres).getVisibility());
    }

    @Test
    public void finishedDownloadsOpenFromTheTransferList() throws Exception {
        for (String name : new String[]{"a.jpg", "clip.mp4", "song.mp3", "manual.pdf", "notes.txt"}) {
            put("cloud", name, name);
        }
        MainActivity main = login("alice", "secret");
        RecyclerView rv = find(main, CloudFragment.class, R.id.rvCloudDisk);
        for (String name : new String[]{"a.jpg", "clip.mp4", "song.mp3", "manual.pdf", "notes.txt"}) {
            row(rv, name).findViewById(R.id.rlSelect).performClick();
        }
        main.findViewById(R.id.fmv).findViewById(R.id.llDownload).performClick();
        // The expected local path is taken before downloading; the file is deleted at the end to
        // check the missing-file message.
        File pdf = new File(SharedPreferencesUtils.getSavePosition(), "manual.pdf");
        // Waits up to 10 s until the database counts all five downloads as finished.
        for (int i = 0; i < 100 && new DBService(main).getDownloadedTaskCount() < 5; i++) {
            host.run(100);
        }
        assertEquals(5, new DBService(main).getDownloadedTaskCount());

        find(main, CloudFragment.class, R.id.rlTransferList).performClick();
        TransmissionListActivity transfers = host.runUntil(TransmissionListActivity.class, 3000);
        RecyclerView done = find(transfers, TransDownloadFragment.class, R.id.rvDownloaded);
        assertOpensByType(done, "a.jpg", "clip.mp4", "song.mp3", "manual.pdf", "notes.txt");
        // From the transfer list, the image viewer gets the local file path rather than a server
        // URL.
        assertEquals(new File(SharedPreferencesUtils.getSavePosition(), "a.jpg").getPath(), ImagePreview.getInstance().getImageList().get(0));

        // a downloaded file deleted on the device
        assertTrue(pdf.delete());
        open(done, "manual.pdf");
        assertEquals("文件不存在，请重试！", ShadowToast.getTextOfLatestToast());
    }

    private String share(String... numbers) throws Exception {
        StringBuilder list = new StringBuilder();
        for (String n : numbers) {
            // Quotes each number and joins them with commas, so 12 and 34 give "12","34".
            list.append(list.length() == 0 ? "" : ",").append('"').append(n).append('"');
        }
        // Shares the listed resources with bob only, with no constraints.
        String body = "{\"share_type\":\"user\",\"resource_list\":[" + list + "],\"sharer_target_number\":[\"bob\"],\"share_constraint\":{}}";
        String reply = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "/api/v2/share/create")
                .header("X-auth-token", SharedPreferencesUtils.getToken())
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build()).execute().body().string();
        // Keeps just the captured share_number value from the JSON reply; if the key is absent,
        // the whole reply is returned unchanged.
        return reply.replaceAll(".*\"share_number\":\"([^\"]+)\".*", "$1");
    }

    @Test
    public void sharedFilesOpenFromTheShareScreens() throws Exception {
        String[] names = {"a.jpg", "clip.mp4", "song.mp3", "manual.pdf", "notes.txt"};
        String[] numbers = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            numbers[i] = put("cloud", names[i], names[i]);
        }
        login("alice", "secret");
        String shareNumber = share(numbers);

        // the owner's view of the share (MyShareFragment row)
        android.content.Intent intent = new android.content.Intent(Host.app(), MyShareFileActivity.class)
                .putExtra("shareNumber", shareNumber).putExtra("resNumber", "").putExtra("resTitle", "a.jpg");
        // Starts the share screen directly from the intent instead of navigating to it.
        Activity mine = host.start(intent);
        assertOpensByType(find(mine, null, R.id.rvShare), "a.jpg", "clip.mp4", "song.mp3", "manual.pdf", "notes.txt");

        // the receiver's view (ShareToMeFragment row)
        login("bob", "secret");
        intent.setClass(Host.app(), ShareToMeFileActivity.class);
        Activity toMe = host.start(intent);
        assertOpensByType(find(toMe, null, R.id.rvShare), "a.jpg", "clip.mp4", "song.mp3", "manual.pdf", "notes.txt");
    }

    @Test
    public void historyVersionsOfABackupFile() throws Exception {
        // Three uploads under the same name in backup leave one current file and two earlier
        // versions; history lists the newer earlier one (plan two) first and plan one second.
        put("backup", "plan.txt", "plan one");
        put("backup", "plan.txt", "plan two");
        put("backup", "plan.txt", "plan three");
        put("backup", "single.txt", "only");
        MainActivity main = login("alice", "secret");
        main.findViewById(R.id.llBackup).performClick();
        RecyclerView rv = find(main, BackUpFragment.class, R.id.rvCloudDisk);
        View more = main.findViewById(R.id.fmv).findViewById(R.id.llMore);

        // a file without versions, then two files at once
        row(rv, "single.txt").findViewById(R.id.rlSelect).performClick();
        more.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvHistoryVersion).performClick();
        assertEquals("没有历史版本", ShadowToast.getTextOfLatestToast());
        row(rv, "plan.txt").findViewById(R.id.rlSelect).performClick();
        more.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvHistoryVersion).performClick();
        assertEquals("仅支持单文件操作", ShadowToast.getTextOfLatestToast());
        row(rv, "single.txt").findViewById(R.id.rlSelect).performClick();

        more.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvHistoryVersion).performClick();
        HistoryVersionActivity history = host.runUntil(HistoryVersionActivity.class, 3000);
        RecyclerView versions = find(history, null, R.id.rvShare);
        for (int i = 0; i < 30 && versions.getAdapter().getItemCount() < 2; i++) {
            host.run(100);
        }
        assertEquals(2, versions.getAdapter().getItemCount());

        // preview: the older version's own text
        at(versions, 1).findViewById(R.id.rlItem).performClick();
        FilePreviewActivity page = host.runUntil(FilePreviewActivity.class, 3000);
        // The preview page's URL is fetched directly to check that it serves the older version's
        // text.
        String url = shadowOf((WebView) page.findViewById(R.id.wvNews)).getLastLoadedUrl();
        String html = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        assertTrue(html, html.contains("plan one"));
        back();

        // select all shows only what works on versions (download, delete)
        history.findViewById(R.id.tvSelectAll).performClick();
        View fmv = history.findViewById(R.id.fmv);
        assertEquals(View.GONE, fmv.findViewById(R.id.llRename).getVisibility());
        assertEquals(View.GONE, fmv.findViewById(R.id.llMore).getVisibility());
        history.findViewById(R.id.tvCancel).performClick();

        // download the newest earlier version: it lands in the download folder
        at(versions, 0).findViewById(R.id.rlSelect).performClick();
        fmv.findViewById(R.id.llDownload).performClick();
        host.run(300);
        assertEquals("已加入到下载任务列表中", ShadowToast.getTextOfLatestToast());
        File saved = new File(SharedPreferencesUtils.getSavePosition(), "plan.txt");
        for (int i = 0; i < 50 && !saved.exists(); i++) {
            host.run(100);
        }
        assertEquals("plan two", new String(java.nio.file.Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        // delete the oldest version
        at(versions, 1).findViewById(R.id.rlSelect).performClick();
        fmv.findViewById(R.id.llDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogRight).performClick();
        for (int i = 0; i < 30 && versions.getAdapter().getItemCount() != 1; i++) {
            host.run(100);
        }
        assertEquals(1, versions.getAdapter().getItemCount());
    }
}
