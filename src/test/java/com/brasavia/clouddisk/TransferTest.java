/*
 * Robolectric end-to-end tests of uploads and downloads against the test server: they drive the
 * real screens by clicking views, then check the server's folder listings, the files under the
 * save position and the task records kept by DBService. Helpers build reproducible files whose
 * bytes are seeded by the name's hash, walk the pick-then-choose-destination flow, and poll the
 * host in short steps until a condition holds or a limit runs out. The tests cover picking media,
 * music, documents and any files, pausing and resuming, the mobile-data and no-network rules,
 * clearing and deleting task lists, chunk addresses that stop being valid, and what the transfer
 * services release when destroyed.
 */
package com.brasavia.clouddisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.Config;
import com.brasavia.clouddisk.activity.MainActivity;
import com.brasavia.clouddisk.activity.SelectContent2Activity;
import com.brasavia.clouddisk.activity.SelectContentActivity;
import com.brasavia.clouddisk.activity.SelectFolderActivity;
import com.brasavia.clouddisk.activity.SelectNativeFileActivity;
import com.brasavia.clouddisk.activity.TransmissionListActivity;
import com.brasavia.clouddisk.activity.UploadCloudDiskActivity;
import com.brasavia.clouddisk.fragment.CloudFragment;
import com.brasavia.clouddisk.fragment.MoreFragment;
import com.brasavia.clouddisk.fragment.TransDownloadFragment;
import com.brasavia.clouddisk.fragment.TransUploadFragment;
import com.brasavia.db.DBService;
import com.brasavia.entity.UploadTask;
import com.brasavia.utils.SharedPreferencesUtils;
import com.lcw.library.imagepicker.activity.ImagePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import stubmedia.MediaStoreProvider;

public class TransferTest extends AppTest {
    /**
     * 64 KiB, the server's chunk size before each test; the file sizes below are built around
     * multiples of it so that uploads cross chunk edges.
     */
    static final int CHUNK = 64 * 1024;
    File media;

    @Before
    public void files() throws Exception {
        // Runs before each test; tests that need smaller chunks set the size again themselves.
        server.setChunkSize(CHUNK);
        media = tmp.newFolder("DCIM");
        // The system property names the temporary DCIM folder as the media location, and the stub
        // MediaStoreProvider is registered after it; the picker tests expect files made here to
        // show up as rows.
        System.setProperty("clouddisk.media", media.getPath());
        MediaStoreProvider.register();
    }

    /** A file of this size with its own bytes (seeded by the name). */
    static File make(File dir, String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding Random with name.hashCode() makes the same name always give the same bytes, so
        // bytes(name, size) can rebuild the expected content for comparison.
        new Random(name.hashCode()).nextBytes(data);
        File f = new File(dir, name);
        // Names may hold a sub-path such as Camera/big.jpg, so the parent folders are created
        // first.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** Hands the picker's answer to the screen that asked, as Android does. */
    static void answer(Activity caller, Activity picker) {
        // Passes the picker's starting intent, result code and result intent to the caller's
        // shadow, which delivers them as an activity result.
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Waits until the user's folder holds these names. */
    Map<String, String> waitFiles(String user, String disk, String folder, String... names) {
        // Polls at most 200 times in 100 ms steps (20 s) until every name is listed, then runs 300
        // ms more; the map returned is the listing at that point, even if a name never arrived.
        for (int i = 0; i < 200 && !server.list(user, disk, folder).keySet().containsAll(Arrays.asList(names)); i++) {
            host.run(100);
        }
        host.run(300);
        return server.list(user, disk, folder);
    }

    /** 上传 from the + button: opens the picker with this button, lets pick() choose, then uploads to the top of the disk. */
    <T extends Activity> T pick(MainActivity main, int button, Class<T> type) {
        // Each step waits up to 3000 ms for the next screen to become the current one.
        main.findViewById(R.id.llAdd).performClick();
        UploadCloudDiskActivity upload = host.runUntil(UploadCloudDiskActivity.class, 3000);
        upload.findViewById(button).performClick();
        return host.runUntil(type, 3000);
    }

    /**
     * Finishes a pick: hands the picker's result to UploadCloudDiskActivity, chooses the disk by
     * the given view id in SelectContent2Activity, taps upload in SelectContentActivity, then
     * expects the queued toast and a return to MainActivity.
     */
    void uploadTo(Activity picker, int rlDisk) {
        // Lets the picker finish before its result is handed over.
        host.run(200);
        UploadCloudDiskActivity upload = host.runUntil(UploadCloudDiskActivity.class, 3000);
        answer(upload, picker);
        SelectContent2Activity where = host.runUntil(SelectContent2Activity.class, 3000);
        where.findViewById(rlDisk).performClick();
        SelectContentActivity content = host.runUntil(SelectContentActivity.class, 3000);
        // Gives the content screen time to load before its upload button is tapped.
        host.run(300);
        content.findViewById(R.id.tvUpload).performClick();
        assertEquals("已加入到上传任务列表中", ShadowToast.getTextOfLatestToast());
        assertNotNull(host.runUntil(MainActivity.class, 3000));
    }

    /** Ticks the image picker's rows with these names and confirms. */
    void tick(ImagePickerActivity picker, String... names) {
        // Walks the picker's layout by position: the first child under the content root holds the
        // list at index 1 and the title bar at index 0, with the confirm view at index 1 of the
        // bar; a change to the picker's layout breaks these indexes.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is a path string and is matched by file name only; only rows the picker
            // actually lists can be ticked.
            if (Arrays.asList(names).contains(new File((String) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(null, i, i);
            }
        }
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
    }

    @Test
    public void picturesAndVideosGoUpFromThePickerToMoss() throws Exception {
        // Sizes sit around chunk edges: 3*CHUNK-100 needs three chunks, and 2*CHUNK+1 needs three
        // with a last chunk of one byte.
        make(media, "Camera/big.jpg", 3 * CHUNK - 100);
        File small = make(media, "Camera/small.png", 500);
        make(media, "Camera/clip.mp4", 2 * CHUNK + 1);
        make(media, "Camera/other.mp4", 10);
        // The same bytes as small.png under another name are already on the server; the check at
        // the end expects small.png to finish with no upload token.
        server.putFile("alice", "cloud", "0", "same as small.png", Files.readAllBytes(small.toPath()));
        MainActivity main = login("alice", "secret");

        ImagePickerActivity picker = pick(main, R.id.llPicture, ImagePickerActivity.class);
        // clip.mp4 is named for the picture picker and big.jpg for the video picker below; the
        // count of four uploaded tasks means each file went up once.
        tick(picker, "big.jpg", "small.png", "clip.mp4");
        uploadTo(picker, R.id.rlMyCloudDisk);
        picker = pick(main, R.id.llVideo, ImagePickerActivity.class);
        tick(picker, "clip.mp4", "other.mp4", "big.jpg");
        uploadTo(picker, R.id.rlMyBackupDisk);

        assertTrue(waitFiles("alice", "cloud", "0", "big.jpg", "small.png").keySet().containsAll(Arrays.asList("big.jpg", "small.png")));
        assertTrue(waitFiles("alice", "backup", "0", "clip.mp4", "other.mp4").keySet().containsAll(Arrays.asList("clip.mp4", "other.mp4")));
        // 4 is big.jpg and small.png to the cloud disk plus clip.mp4 and other.mp4 to the backup
        // disk.
        assertEquals(4, new DBService(main).getUploadedTaskCount());
        // small.png's bytes were on the server already: done without an upload session
        for (UploadTask task : new DBService(main).getUploadedTask(0, 15)) {
            // The message is the file name; for each task, having no upload token must coincide
            // exactly with being small.png.
            assertEquals(task.getFileName(), task.getFileName().equals("small.png"), task.getUploadToken() == null);
        }
    }

    @Test
    public void musicDocumentsAndAnyFileGoUpToOpenStack() throws Exception {
        // A fresh folder under the SD path, named by nanoTime so runs do not see each other's
        // files.
        File sd = new File(Config.SD_PATH, "t" + System.nanoTime());
        make(sd, "Music/song.mp3", 2 * CHUNK + 7);
        make(sd, "Music/jingle.wav", 300);
        make(sd, "Docs/report.pdf", CHUNK + 1);
        make(sd, "Docs/notes.txt", 20);
        make(sd, "Any/data.bin", 3 * CHUNK);
        // A zero-byte file; it is picked below, and the final listing must not contain it.
        make(sd, "Any/empty.xyz", 0);
        make(sd, "Any/readme", 40);
        MainActivity main = login("bob", "secret");

        SelectNativeFileActivity music = pick(main, R.id.llMusic, SelectNativeFileActivity.class);
        RecyclerView rv = music.findViewById(R.id.rvCloudDisk);
        // PreviewTest.row finds the row showing this name, and tapping its rlItem selects the file
        // in this picker.
        PreviewTest.row(host, rv, "song.mp3").findViewById(R.id.rlItem).performClick();
        PreviewTest.row(host, rv, "jingle.wav").findViewById(R.id.rlItem).performClick();
        music.findViewById(R.id.rlSure).performClick();
        uploadTo(music, R.id.rlMyCloudDisk);

        SelectNativeFileActivity docs = pick(main, R.id.llDoc, SelectNativeFileActivity.class);
        // Confirming with nothing selected only shows a toast and stays on the picker.
        docs.findViewById(R.id.rlSure).performClick();
        assertEquals("请先选择文件", ShadowToast.getTextOfLatestToast());
        rv = docs.findViewById(R.id.rvCloudDisk);
        PreviewTest.row(host, rv, "report.pdf").findViewById(R.id.rlItem).performClick();
        PreviewTest.row(host, rv, "notes.txt").findViewById(R.id.rlItem).performClick();
        docs.findViewById(R.id.rlSure).performClick();
        uploadTo(docs, R.id.rlMyCloudDisk);

        SelectFolderActivity any = pick(main, R.id.llOther, SelectFolderActivity.class);
        // Reads the text beside the confirm view, at index 1 of its parent, and expects the
        // local-files title.
        assertEquals("本地文件", ((TextView) ((ViewGroup) any.findViewById(R.id.tvSure).getParent()).getChildAt(1)).getText().toString());
        rv = any.findViewById(R.id.rvContent);
        // rlItem opens the test folder and then Any; the three files are ticked through their
        // rlSelect marks.
        PreviewTest.row(host, rv, sd.getName()).findViewById(R.id.rlItem).performClick();
        PreviewTest.row(host, rv, "Any").findViewById(R.id.rlItem).performClick();
        for (String name : new String[]{"data.bin", "empty.xyz", "readme"}) {
            PreviewTest.row(host, rv, name).findViewById(R.id.rlSelect).performClick();
        }
        any.findViewById(R.id.tvSure).performClick();
        // Done by hand rather than with uploadTo, because the toast expected after the upload tap
        // is a different one.
        host.run(200);
        answer(host.runUntil(UploadCloudDiskActivity.class, 3000), any);
        host.runUntil(SelectContent2Activity.class, 3000).findViewById(R.id.rlMyCloudDisk).performClick();
        host.runUntil(SelectContentActivity.class, 3000).findViewById(R.id.tvUpload).performClick();
        // The toast reports one invalid file among the three picked here.
        assertEquals("有1个无效文件不会被上传", ShadowToast.getTextOfLatestToast());

        Map<String, String> top = waitFiles("bob", "cloud", "0", "song.mp3", "jingle.wav", "report.pdf", "notes.txt", "data.bin", "readme");
        // Six names: two music files, two documents, data.bin and readme, with empty.xyz absent;
        // the listing itself is the failure message.
        assertEquals(top.toString(), 6, top.size());
    }

    /** The text of the dialog on top. */
    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog is showing, so assertNull(dialog()) checks that none popped up.
        return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.tvDialogMsg)).getText().toString() : null;
    }

    static void sure() {
        // Confirms the latest dialog through its right-hand button.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogRight).performClick();
    }

    /** Queues these local files for upload to my cloud disk's top folder as SelectContentActivity does. */
    void queueUploads(File... files) {
        java.util.ArrayList<String> paths = new java.util.ArrayList<>();
        for (File f : files) {
            paths.add(f.getPath());
        }
        // Starts SelectContentActivity directly with the extras it reads, skipping the pickers:
        // disk type cloud, folder id 0, the folder name and the paths.
        SelectContentActivity content = host.start(new android.content.Intent(Host.app(), SelectContentActivity.class)
                .putExtra("diskType", "cloud").putExtra("fileId", "0").putExtra("folderName", "我的云盘").putExtra("filePaths", paths));
        host.run(300);
        content.findViewById(R.id.tvUpload).performClick();
        host.runUntil(MainActivity.class, 3000);
    }

    /** Ticks the cloud rows with these names and taps 下载 in the file menu. */
    void download(MainActivity main, String... names) {
        RecyclerView rv = PreviewTest.find(main, CloudFragment.class, R.id.rvCloudDisk);
        for (String name : names) {
            PreviewTest.row(host, rv, name).findViewById(R.id.rlSelect).performClick();
        }
        // llDownload is looked up inside the fmv view over the list, after the rows are ticked.
        main.findViewById(R.id.fmv).findViewById(R.id.llDownload).performClick();
    }

    static TextView text(View row, int id) {
        return row.findViewById(id);
    }

    static byte[] bytes(String name, int size) {
        // Gives the same bytes make() writes for the same name and size, so expected content can
        // be rebuilt without a file.
        byte[] data = new byte[size];
        new Random(name.hashCode()).nextBytes(data);
        return data;
    }

    @Test
    public void filesAreDownloadedFromTheFileMenu() throws Exception {
        server.putFile("alice", "cloud", "0", "big.bin", bytes("big.bin", 5 * CHUNK));
        server.putFile("alice", "cloud", "0", "a.txt", bytes("a.txt", 30));
        File dl = new File(SharedPreferencesUtils.getSavePosition());
        // A 3-byte a.txt already in the save folder makes the 30-byte download land as a(1).txt,
        // while the old file keeps its 3 bytes.
        make(dl, "a.txt", 3); // already on the device: the download gets another name
        // The save position is shared between tests, so files left by earlier runs are removed
        // first.
        new File(dl, "big.bin").delete();
        new File(dl, "a(1).txt").delete();
        MainActivity main = login("alice", "secret");
        download(main, "big.bin", "a.txt");
        host.run(300);
        assertEquals("已加入到下载任务列表中", ShadowToast.getTextOfLatestToast());
        // Waits up to 10 s for both downloads to be recorded as done.
        for (int i = 0; i < 100 && new DBService(main).getDownloadedTaskCount() < 2; i++) {
            host.run(100);
        }
        assertArrayEquals(bytes("big.bin", 5 * CHUNK), Files.readAllBytes(new File(dl, "big.bin").toPath()));
        assertArrayEquals(bytes("a.txt", 30), Files.readAllBytes(new File(dl, "a(1).txt").toPath()));
        assertEquals(3, new File(dl, "a.txt").length());
        // No unfinished download task may remain once both are done.
        assertEquals(0, new DBService(main).getDownloadTask(false).size());
    }

    @Test
    public void uploadsShowPauseResumeAndGoInTheTransferList() throws Exception {
        // 16 KiB chunks split each 1 MiB file into 64 chunks, leaving time to pause midway.
        server.setChunkSize(16 * 1024);
        File dir = tmp.newFolder("up");
        File one = make(dir, "one.bin", 1 << 20), two = make(dir, "two.bin", 1 << 20), three = make(dir, "three.bin", 1 << 20);
        MainActivity main = login("alice", "secret");
        View dot = PreviewTest.find(main, CloudFragment.class, R.id.vPoint);
        // The dot is hidden while nothing has been queued.
        assertEquals(View.GONE, dot.getVisibility());
        queueUploads(one, two, three);
        host.run(1200);
        assertEquals(View.VISIBLE, dot.getVisibility());
        // on screen beside 传输, with the search box still there
        assertTrue(dot.getGlobalVisibleRect(new android.graphics.Rect()));
        assertTrue(PreviewTest.find(main, CloudFragment.class, R.id.llSearch).getWidth() > 0);

        PreviewTest.find(main, CloudFragment.class, R.id.rlTransferList).performClick();
        TransmissionListActivity transfers = host.runUntil(TransmissionListActivity.class, 3000);
        transfers.findViewById(R.id.rlUpload).performClick();
        host.run(1200);
        View tab = PreviewTest.fragment(transfers, TransUploadFragment.class).getView();
        RecyclerView running = tab.findViewById(R.id.rvDownloading);
        // (3) counts every upload not yet done, running or waiting.
        assertEquals("(3)", text(tab, R.id.tvDownloadingNum).getText().toString());
        View first = PreviewTest.row(host, running, "one.bin");
        // The first file is going up, so its status is a percentage and its speed a rate; the
        // third is still waiting.
        assertTrue(text(first, R.id.tvStatus).getText().toString(), text(first, R.id.tvStatus).getText().toString().endsWith("%"));
        assertTrue(text(first, R.id.tvSpeed).getText().toString().endsWith("/s"));
        assertEquals("准备上传", text(PreviewTest.row(host, running, "three.bin"), R.id.tvSpeed).getText().toString());

        TextView all = tab.findViewById(R.id.tvAllPause);
        // Pausing all switches the button text to the start-all label.
        all.performClick();
        assertEquals("全部开始", all.getText().toString());
        host.run(1500);
        assertEquals("已暂停", text(PreviewTest.row(host, running, "one.bin"), R.id.tvSpeed).getText().toString());
        assertEquals("开始", text(PreviewTest.row(host, running, "two.bin"), R.id.tvStatus).getText().toString());
        // Nothing finished before the pause, so the server folder is still empty.
        assertTrue(server.list("alice", "cloud", "0").isEmpty());

        // resume one: it goes on from the chunks it had sent
        PreviewTest.row(host, running, "one.bin").findViewById(R.id.rlProgress).performClick();
        // Waits for one.bin to be filed on the server.
        waitFiles("alice", "cloud", "0", "one.bin");
        // delete a paused one
        PreviewTest.row(host, running, "two.bin").findViewById(R.id.rlSelect).performClick();
        tab.findViewById(R.id.tvDelete).performClick();
        assertEquals("确定要删除吗？", dialog());
        sure();
        host.run(300);
        // The count drops from 3 to 1: one.bin finished and two.bin was deleted, leaving
        // three.bin.
        assertEquals("(1)", text(tab, R.id.tvDownloadingNum).getText().toString());
        // The start-all button now resumes three.bin.
        all.performClick();
        waitFiles("alice", "cloud", "0", "three.bin");
        // The sorted listing shows that the deleted two.bin never reached the server.
        assertEquals("[one.bin, three.bin]", new java.util.TreeSet<>(server.list("alice", "cloud", "0").keySet()).toString());
        // Two uploads are done and the running list is empty.
        assertEquals("(2)", text(tab, R.id.tvDownloadedNum).getText().toString());
        assertEquals(0, running.getAdapter().getItemCount());

        // tvAllClear2 clears the done uploads after confirmation.
        tab.findViewById(R.id.tvAllClear2).performClick();
        assertEquals("确定要清空所有已上传任务记录吗？", dialog());
        sure();
        host.run(300);
        assertEquals("(0)", text(tab, R.id.tvDownloadedNum).getText().toString());
        transfers.findViewById(R.id.llBack).performClick();
        host.run(1500);
        // With nothing running or done, the dot hides again once the transfer screen is closed.
        assertEquals(View.GONE, dot.getVisibility());
    }

    /** Queues one.bin (4 MiB) and waits in the upload list until its chunks are going up; returns that list. */
    private RecyclerView uploadGoingUp(MainActivity main) throws Exception {
        // 4 MiB is 256 chunks when the caller has set 16 KiB chunks, long enough to pause midway.
        queueUploads(make(tmp.newFolder("up"), "one.bin", 4 << 20));
        PreviewTest.find(main, CloudFragment.class, R.id.rlTransferList).performClick();
        TransmissionListActivity transfers = host.runUntil(TransmissionListActivity.class, 3000);
        transfers.findViewById(R.id.rlUpload).performClick();
        RecyclerView running = PreviewTest.fragment(transfers, TransUploadFragment.class).getView().findViewById(R.id.rvDownloading);
        // Spins run(0) up to 300 times until the speed text ends in /s, the sign that chunks are
        // being sent.
        for (int i = 0; i < 300 && !text(PreviewTest.row(host, running, "one.bin"), R.id.tvSpeed).getText().toString().endsWith("/s"); i++) {
            host.run(0);
        }
        return running;
    }

    @Test
    public void aRunningUploadPausesAndResumesFromItsRow() throws Exception {
        server.setChunkSize(16 * 1024);
        RecyclerView running = uploadGoingUp(login("alice", "secret"));
        PreviewTest.row(host, running, "one.bin").findViewById(R.id.rlProgress).performClick();
        host.run(1500);
        assertEquals("已暂停", text(PreviewTest.row(host, running, "one.bin"), R.id.tvSpeed).getText().toString());
        // The chunk count must not change while the upload is paused.
        long sent = chunks();
        host.run(1500);
        assertEquals(sent, chunks());
        PreviewTest.row(host, running, "one.bin").findViewById(R.id.rlProgress).performClick();
        // the server checks size and fingerprint before it files the upload
        assertTrue(waitFiles("alice", "cloud", "0", "one.bin").containsKey("one.bin"));
    }

    @Test
    public void downloadsPauseOnMobileDataAndResumeInTheTransferList() throws Exception {
        // 40 MiB, large enough that the switch to mobile data lands in the middle of the download.
        int size = 40 << 20;
        server.putFile("alice", "cloud", "0", "movie.mp4", bytes("movie.mp4", size));
        server.putFile("alice", "cloud", "0", "b.txt", bytes("b.txt", 100));
        File dl = new File(SharedPreferencesUtils.getSavePosition());
        new File(dl, "movie.mp4").delete();
        new File(dl, "b.txt").delete();
        MainActivity main = login("alice", "secret");
        download(main, "movie.mp4");
        // Advances the main looper in 10 ms steps until the download task exists, so the network
        // change hits a started task.
        for (int i = 0; i < 100 && new DBService(main).getDownloadTask(false).isEmpty(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
        // Mobile data while Wi-Fi-only is on pauses every transfer and shows the notice dialog.
        host.network(ConnectivityManager.TYPE_MOBILE);
        host.run(500);
        assertEquals("当前为移动网络，为节省流量，已为您暂停所有上传、下载任务，请知晓！", dialog());
        sure();

        PreviewTest.find(main, CloudFragment.class, R.id.rlTransferList).performClick();
        TransmissionListActivity transfers = host.runUntil(TransmissionListActivity.class, 3000);
        View tab = PreviewTest.fragment(transfers, TransDownloadFragment.class).getView();
        RecyclerView running = tab.findViewById(R.id.rvDownloading);
        View row = PreviewTest.row(host, running, "movie.mp4");
        assertEquals("已暂停", text(row, R.id.tvSpeed).getText().toString());
        long part = new DBService(main).getDownloadTask(false).get(0).getDownloadSize();
        // Part of the file was fetched before the pause: strictly between 0 and the full size.
        assertTrue(part + " of " + size, part > 0 && part < size);
        // a quick second tap on the row's mark, before the list is laid out again, is dropped
        View mark = row.findViewById(R.id.rlSelect);
        mark.performClick();
        mark.performClick();
        host.run(300);
        // The row is looked up again after the layout pass, since the old view may have been
        // rebound.
        row = PreviewTest.row(host, running, "movie.mp4");
        // This tap ticks the mark; the tap on the progress area then raises the Wi-Fi tip instead
        // of resuming while on mobile data.
        row.findViewById(R.id.rlSelect).performClick();
        host.run(300);
        row.findViewById(R.id.rlProgress).performClick();
        assertEquals(getString(R.string.wifi_tip), dialog());

        host.network(ConnectivityManager.TYPE_WIFI);
        host.run(300);
        // On Wi-Fi the same tap resumes, and the file must then match byte for byte.
        row.findViewById(R.id.rlProgress).performClick();
        for (int i = 0; i < 100 && !"(1)".equals(text(tab, R.id.tvDownloadedNum).getText().toString()); i++) {
            host.run(100);
        }
        assertArrayEquals(bytes("movie.mp4", size), Files.readAllBytes(new File(dl, "movie.mp4").toPath()));
        assertEquals("(1)", text(tab, R.id.tvDownloadedNum).getText().toString());
    }

    static String getString(int id) {
        return Host.app().getString(id);
    }

    @Test
    public void networkChecksAndTheWifiOnlySwitch() throws Exception {
        server.putFile("alice", "cloud", "0", "c.txt", bytes("c.txt", 100));
        MainActivity main = login("alice", "secret");
        // Posts a folder tree request with the login token straight to the server, so a folder
        // named dir is there for the folder-download check below.
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(server.url() + "/api/v2/folder/tree")
                .header("X-auth-token", SharedPreferencesUtils.getToken()).post(okhttp3.RequestBody.create(
                        okhttp3.MediaType.parse("application/json"), "{\"disk_type\":\"cloud\",\"number\":\"0\",\"paramslist\":[\"dir\"]}"))
                .build()).execute().close();
        File got = new File(SharedPreferencesUtils.getSavePosition(), "c.txt");
        got.delete();
        // On mobile data with Wi-Fi-only on, both the + button and the download action stop at the
        // Wi-Fi tip.
        host.network(ConnectivityManager.TYPE_MOBILE);
        host.run(300);
        main.findViewById(R.id.llAdd).performClick();
        assertEquals(getString(R.string.wifi_tip), dialog());
        download(main, "c.txt");
        assertEquals(getString(R.string.wifi_tip), dialog());
        // With no network, both actions show the not-connected dialog instead.
        host.network(-1);
        host.run(300);
        main.findViewById(R.id.llAdd).performClick();
        assertEquals("网络未连接不能上传/下载", dialog());
        main.findViewById(R.id.fmv).findViewById(R.id.llDownload).performClick();
        assertEquals("网络未连接不能上传/下载", dialog());
        host.network(ConnectivityManager.TYPE_WIFI);
        ((com.ybao.pullrefreshview.layout.BaseHeaderView) PreviewTest.find(main, CloudFragment.class, R.id.header)).startRefresh();
        // Once a refresh lists dir, a folder download is refused with a toast, and c.txt was not
        // fetched by any of the blocked tries.
        download(main, "dir");
        assertEquals("文件夹不支持下载", ShadowToast.getTextOfLatestToast());
        assertFalse(got.exists());

        // Wi-Fi only off: mobile data neither stops nor pauses transfers
        ((View) main.findViewById(R.id.ivMore).getParent()).performClick();
        host.run(300);
        View wifiOnly = PreviewTest.find(main, MoreFragment.class, R.id.ivSwitchWifi);
        // The switch starts on; turning it off asks for confirmation.
        assertTrue(wifiOnly.isSelected());
        wifiOnly.performClick();
        assertEquals("关闭该功能可能会产生大量的流量费用，确定关闭吗？", dialog());
        sure();
        assertFalse(wifiOnly.isSelected() || SharedPreferencesUtils.isEnableWifi());
        host.network(ConnectivityManager.TYPE_MOBILE);
        host.run(300);
        // With the switch off, mobile data brings no dialog, and the download below completes.
        assertNull(dialog());
        ((View) main.findViewById(R.id.ivCloud).getParent()).performClick();
        host.run(300);
        download(main, "c.txt");
        for (int i = 0; i < 50 && !got.exists(); i++) {
            host.run(100);
        }
        assertArrayEquals(bytes("c.txt", 100), Files.readAllBytes(got.toPath()));
        ((View) main.findViewById(R.id.ivMore).getParent()).performClick();
        host.run(300);
        wifiOnly = PreviewTest.find(main, MoreFragment.class, R.id.ivSwitchWifi);
        wifiOnly.performClick();
        // Turning it back on needs no confirmation and stores the setting.
        assertTrue(wifiOnly.isSelected() && SharedPreferencesUtils.isEnableWifi());
    }

    @Test
    public void clearingAllDoneDownloadsDeletesTheFilesOfPagesNotShownToo() throws Exception {
        File dl = new File(SharedPreferencesUtils.getSavePosition());
        String[] names = new String[16];
        for (int i = 0; i < names.length; i++) {
            // d10.txt to d25.txt: 16 names of the same length.
            names[i] = "d" + (10 + i) + ".txt";
            server.putFile("alice", "cloud", "0", names[i], bytes(names[i], 10));
            new File(dl, names[i]).delete();
        }
        MainActivity main = login("alice", "secret");
        download(main, names);
        for (int i = 0; i < 300 && new DBService(main).getDownloadedTaskCount() < names.length; i++) {
            host.run(100);
        }
        assertEquals(names.length, new DBService(main).getDownloadedTaskCount());
        PreviewTest.find(main, CloudFragment.class, R.id.rlTransferList).performClick();
        TransmissionListActivity transfers = host.runUntil(TransmissionListActivity.class, 3000);
        View tab = PreviewTest.fragment(transfers, TransDownloadFragment.class).getView();
        for (int i = 0; i < 100 && !"(16)".equals(text(tab, R.id.tvDownloadedNum).getText().toString()); i++) {
            host.run(100);
        }
        assertEquals("(16)", text(tab, R.id.tvDownloadedNum).getText().toString());
        // The list shows 15 rows while the counter says 16, so one done task sits on a page not
        // shown; clearing must still delete its file.
        assertEquals(15, ((RecyclerView) tab.findViewById(R.id.rvDownloaded)).getAdapter().getItemCount());
        tab.findViewById(R.id.tvAllClear2).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.cbDialogDeleteFile)).setChecked(true);
        // Confirms with the delete-files box ticked.
        sure();
        host.run(300);
        for (String name : names) {
            assertFalse(name, new File(dl, name).exists());
        }
        assertEquals(0, new DBService(main).getDownloadedTaskCount());
    }

    @Test
    public void deletingAllDownloadsRemovesTheirRecords() throws Exception {
        server.putFile("alice", "cloud", "0", "gone.bin", bytes("gone.bin", 100));
        // the server loses the file's data, so its download fails and waits in the list
        for (File blob : new File(tmp.getRoot(), "server/blobs").listFiles()) {
            blob.delete();
        }
        MainActivity main = login("alice", "secret");
        download(main, "gone.bin");
        PreviewTest.find(main, CloudFragment.class, R.id.rlTransferList).performClick();
        TransmissionListActivity transfers = host.runUntil(TransmissionListActivity.class, 3000);
        View tab = PreviewTest.fragment(transfers, TransDownloadFragment.class).getView();
        // Waits up to 5 s for the failed task to show in the unfinished list.
        for (int i = 0; i < 50 && !"(1)".equals(text(tab, R.id.tvDownloadingNum).getText().toString()); i++) {
            host.run(100);
        }
        assertEquals(1, new DBService(main).getDownloadTask(false).size());
        // tvAllClear1 clears the unfinished downloads.
        tab.findViewById(R.id.tvAllClear1).performClick();
        sure();
        host.run(300);
        assertEquals("(0)", text(tab, R.id.tvDownloadingNum).getText().toString());
        assertTrue(new DBService(main).getDownloadTask(false).isEmpty());
    }

    @Test
    public void anUploadWhoseAddressesNoLongerHoldWaitsForANewStart() throws Exception {
        server.setChunkSize(16 * 1024);
        MainActivity main = login("alice", "secret");
        RecyclerView running = uploadGoingUp(main);
        // The running upload is paused first.
        PreviewTest.row(host, running, "one.bin").findViewById(R.id.rlProgress).performClick();
        host.run(1500);
        assertEquals("已暂停", text(PreviewTest.row(host, running, "one.bin"), R.id.tvSpeed).getText().toString());
        // while it waits, the chunk addresses stop being valid (the storage answers AccessDenied)
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                new File("data/data/com.brasavia.clouddisk/database/rec_cloud_disk.db"), null);
        // replace changes uploadUrl in every UploadFile row, so every saved chunk address is
        // altered.
        db.execSQL("UPDATE UploadFile SET uploadUrl = replace(uploadUrl, 'signature=', 'signature=0')");
        db.close();
        PreviewTest.row(host, running, "one.bin").findViewById(R.id.rlProgress).performClick();
        // Polls for up to 10 s until the row shows the error status, then runs 1500 ms more to see
        // that it stays.
        for (int i = 0; i < 100 && !"异常".equals(text(PreviewTest.row(host, running, "one.bin"), R.id.tvStatus).getText().toString()); i++) {
            host.run(100);
        }
        host.run(1500);
        // reset for new addresses: no completion is asked for with the token it no longer has
        assertEquals("7", new DBService(main).getUploadTask(false).get(0).getStatus());
        assertEquals("异常", text(PreviewTest.row(host, running, "one.bin"), R.id.tvStatus).getText().toString());
    }

    @Test
    public void stoppedTransferServicesLetGoOfTheirTimersAndTheNetwork() throws Exception {
        login("alice", "secret");
        // Each of the three transfer services is checked in turn.
        for (Class<?> type : new Class<?>[]{com.brasavia.clouddisk.service.DownloadService.class,
                com.brasavia.clouddisk.service.UploadService.class, com.brasavia.clouddisk.service.BackupService.class}) {
            android.app.Service service = Host.service(new android.content.Intent(Host.app(), type));
            java.util.List<java.util.Timer> timers = new java.util.ArrayList<>();
            // Collects every Timer field by reflection before onDestroy, so the timers can still
            // be probed afterwards.
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (field.getType() == java.util.Timer.class) {
                    timers.add(org.robolectric.util.ReflectionHelpers.getField(service, field.getName()));
                }
            }
            service.onDestroy();
            for (java.util.Timer timer : timers) {
                try {
                    // Scheduling on a cancelled Timer throws IllegalStateException; if scheduling
                    // succeeds, the timer was left alive and the test fails.
                    timer.schedule(new java.util.TimerTask() {
                        @Override
                        public void run() {
                        }
                    }, 0);
                    org.junit.Assert.fail(type.getSimpleName() + " left a timer running");
                } catch (IllegalStateException cancelled) {
                    // as it should be
                }
            }
        }
        for (String kind : new String[]{"download", "upload", "backup"}) {
            // After the services stop, the application's change and status listener fields for
            // each kind, named kind plus the suffix, must be null.
            assertNull(kind, org.robolectric.util.ReflectionHelpers.getField(com.brasavia.MyApplication.getInstance(), kind + "NetChangeListener"));
            assertNull(kind, org.robolectric.util.ReflectionHelpers.getField(com.brasavia.MyApplication.getInstance(), kind + "NetStatusListener"));
        }
    }
}
