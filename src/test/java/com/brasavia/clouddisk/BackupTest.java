/*
 * Drives the photo and video backup screens and the backup service end to end against the test API
 * server. Each test gets a DCIM folder of three albums registered with the media provider, logs
 * in, chooses albums either on screen or directly in SharedPreferencesUtils, and then checks the
 * preferences, the transfer list rows or what reached the user's backup folders on the server.
 * Waiting is done by running the host in short steps until a condition holds or a step limit runs
 * out, so a timeout shows up as a failed assertion rather than a hang.
 */
package com.brasavia.clouddisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.clouddisk.activity.BackUpDetailAactivity;
import com.brasavia.clouddisk.activity.MainActivity;
import com.brasavia.clouddisk.activity.MobileBackUpAactivity;
import com.brasavia.clouddisk.activity.PicBackupActivity;
import com.brasavia.clouddisk.activity.TransmissionListActivity;
import com.brasavia.clouddisk.activity.VideoBackupActivity;
import com.brasavia.clouddisk.fragment.CloudFragment;
import com.brasavia.clouddisk.fragment.MoreFragment;
import com.brasavia.clouddisk.fragment.TransBackupFragment;
import com.brasavia.clouddisk.service.CreateBackupFolder;
import com.brasavia.clouddisk.service.ScanPicVideoBackup;
import com.brasavia.entity.SaveCloudPathEntity;
import com.brasavia.entity.UploadTask;
import com.brasavia.utils.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import stubmedia.MediaStoreProvider;

public class BackupTest extends AppTest {
    /**
     * The DCIM root for this test, created fresh by albums() before each test.
     */
    private File media;

    /** Albums Camera (IMG_1.jpg, IMG_2.jpg, VID_1.mp4), Screenshots (S_1.png), Travel (T_1.jpg, T_2.mp4). */
    @Before
    public void albums() throws Exception {
        media = tmp.newFolder("DCIM");
        System.setProperty("clouddisk.media", media.getPath());
        // Each file holds its own relative path as text, so all six files differ in content.
        for (String f : new String[]{"Camera/IMG_1.jpg", "Camera/IMG_2.jpg", "Camera/VID_1.mp4", "Screenshots/S_1.png", "Travel/T_1.jpg", "Travel/T_2.mp4"}) {
            write(f, f);
        }
        MediaStoreProvider.register();
    }

    private void write(String path, String text) throws Exception {
        File f = new File(media, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds album choices with an empty cloud folder id each, leaving the server folders to be
     * filled in later.
     */
    private static ArrayList<SaveCloudPathEntity> albums(String... names) {
        ArrayList<SaveCloudPathEntity> list = new ArrayList<>();
        for (String name : names) {
            SaveCloudPathEntity e = new SaveCloudPathEntity();
            e.setAlbum(name);
            e.setCloud("");
            list.add(e);
        }
        return list;
    }

    /** Names in alice's backup folder at this path below the device folder ("" when absent). */
    private TreeSet<String> backedUp(String kind, String album) {
        // Starts at root id "0" and descends one level per step; server.list maps names to folder
        // ids, and a name only has to start with the step, so a device folder whose name extends
        // 来自我的 is still found; if several names match, the last in iteration order wins.
        String folder = "0";
        for (String step : new String[]{"来自我的", kind, album}) {
            String next = null;
            for (Map.Entry<String, String> e : server.list("alice", "backup", folder).entrySet()) {
                if (e.getKey().startsWith(step)) {
                    next = e.getValue();
                }
            }
            // A missing level means nothing has been backed up there yet, so an empty set is
            // returned rather than a failure.
            if (next == null) {
                return new TreeSet<>();
            }
            folder = next;
        }
        // TreeSet sorts the names, so assertions can compare toString output such as "[IMG_1.jpg,
        // IMG_2.jpg]".
        return new TreeSet<>(server.list("alice", "backup", folder).keySet());
    }

    private void waitFor(String kind, String album, int count) {
        // Polls at most 150 rounds of host.run(100) and returns without failing if the count is
        // not reached, leaving the caller's assertion to report what did arrive.
        for (int i = 0; i < 150 && backedUp(kind, album).size() < count; i++) {
            host.run(100);
        }
    }

    /** Logs in (the service's first scan makes the device's folders), chooses the albums and switches photo backup on. */
    private MainActivity loginChoosing(String pictureAlbum, String videoAlbum) {
        MainActivity main = login("alice", "secret");
        // Waits up to 50 rounds for the root of alice's backup space to list a folder, then runs
        // the host another 1000 before the album choice is written.
        for (int i = 0; i < 50 && server.list("alice", "backup", "0").isEmpty(); i++) {
            host.run(100);
        }
        host.run(1000);
        // The choice is written directly to preferences rather than through the album screen;
        // video backup is switched on only when a video album is given, so null leaves it
        // untouched.
        SharedPreferencesUtils.savePicBackupPath(albums(pictureAlbum));
        if (videoAlbum != null) {
            SharedPreferencesUtils.setVideoBackupEnable(true);
            SharedPreferencesUtils.saveVideoBackupPath(albums(videoAlbum));
        }
        return main;
    }

    /** Switching photo backup on runs the service's backup at once. */
    private void switchOn() {
        // Clicking the switch on the photo settings screen turns photo backup on; the screen is
        // then finished at once.
        Activity pic = host.start(PicBackupActivity.class);
        pic.findViewById(R.id.ivSwitchBackup).performClick();
        pic.finish();
    }

    private TransBackupFragment backupTab(MainActivity main) {
        // Opens the transfer list from the cloud tab, switches to its backup page and returns that
        // page's fragment so its lists can be read.
        PreviewTest.find(main, CloudFragment.class, R.id.rlTransferList).performClick();
        TransmissionListActivity transfers = host.runUntil(TransmissionListActivity.class, 3000);
        transfers.findViewById(R.id.rlBackup).performClick();
        host.run(300);
        return (TransBackupFragment) PreviewTest.fragment(transfers, TransBackupFragment.class);
    }

    /** Opens the album choice and waits for the albums. */
    private RecyclerView chooseAlbums(Activity settings) {
        settings.findViewById(R.id.llSelectBackup).performClick();
        BackUpDetailAactivity detail = host.runUntil(BackUpDetailAactivity.class, 3000);
        RecyclerView rv = detail.findViewById(R.id.recyclerview);
        // Albums load in the background, so the list starts empty; this waits at most 50 rounds
        // for the first rows.
        for (int i = 0; i < 50 && rv.getAdapter().getItemCount() == 0; i++) {
            host.run(100);
        }
        return rv;
    }

    @Test
    public void photoBackupIsSwitchedOnAndAlbumsChosen() throws Exception {
        MainActivity main = login("alice", "secret");
        ((View) main.findViewById(R.id.ivMore).getParent()).performClick();
        host.run(300);
        PreviewTest.find(main, MoreFragment.class, R.id.llBackupPhone).performClick();
        MobileBackUpAactivity mobile = host.runUntil(MobileBackUpAactivity.class, 3000);
        assertEquals("未开启", ((TextView) mobile.findViewById(R.id.tvOpenPic)).getText().toString());
        mobile.findViewById(R.id.llBackupPic).performClick();
        PicBackupActivity pic = host.runUntil(PicBackupActivity.class, 3000);
        pic.findViewById(R.id.llSelectBackup).performClick();
        // Choosing albums before backup is on is refused with a toast.
        assertEquals("请先开启自动备份图片", ShadowToast.getTextOfLatestToast());
        pic.findViewById(R.id.ivSwitchBackup).performClick();
        assertTrue(pic.findViewById(R.id.ivSwitchBackup).isSelected());

        RecyclerView rv = chooseAlbums(pic);
        // Three photo albums: Camera, Screenshots and Travel each hold at least one picture, while
        // the .mp4 files do not count.
        assertEquals(3, rv.getAdapter().getItemCount());
        View camera = PreviewTest.row(host, rv, "Camera");
        // Camera counts only its two pictures, not VID_1.mp4.
        assertEquals("2", ((TextView) camera.findViewById(R.id.tvFolderCount)).getText().toString());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.iv2).getVisibility());
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.iv3).getVisibility());
        camera.findViewById(R.id.rlItem).performClick();
        // a quick second tap, before the list is laid out again, is dropped
        camera.findViewById(R.id.rlItem).performClick();
        // After Camera's first tap and this tap on Travel the choice holds two albums, so the
        // counter reads 已选2.
        PreviewTest.row(host, rv, "Travel").findViewById(R.id.rlItem).performClick();
        Activity detail = host.top();
        assertEquals("已选2", ((TextView) detail.findViewById(R.id.tvSelected)).getText().toString());
        detail.findViewById(R.id.rlBack).performClick();
        host.run(300);
        // Going back stores the choice of two albums in preferences.
        assertEquals(2, SharedPreferencesUtils.getPicBackupPath().size());

        // the choice is shown again, and can be changed
        rv = chooseAlbums(pic);
        assertEquals("已选2", ((TextView) host.top().findViewById(R.id.tvSelected)).getText().toString());
        // Tapping the already chosen Camera again removes it, leaving only Travel once the screen
        // finishes.
        PreviewTest.row(host, rv, "Camera").findViewById(R.id.rlItem).performClick();
        host.top().finish();
        host.run(300);
        assertEquals("Travel", SharedPreferencesUtils.getPicBackupPath().get(0).getAlbum());
        assertEquals(1, SharedPreferencesUtils.getPicBackupPath().size());

        pic.findViewById(R.id.rlBack).performClick();
        mobile.findViewById(R.id.rlBack).performClick();
        host.run(300);
        PreviewTest.find(main, MoreFragment.class, R.id.llBackupPhone).performClick();
        mobile = host.runUntil(MobileBackUpAactivity.class, 3000);
        // With photo backup on and an album chosen, the backup overview now reads 已开启.
        assertEquals("已开启", ((TextView) mobile.findViewById(R.id.tvOpenPic)).getText().toString());
        mobile.findViewById(R.id.llBackupPic).performClick();
        pic = host.runUntil(PicBackupActivity.class, 3000);
        // A further click on the switch turns photo backup off again.
        pic.findViewById(R.id.ivSwitchBackup).performClick();
        assertFalse(SharedPreferencesUtils.getPicBackupEnable());
    }

    @Test
    public void videoBackupIsSwitchedOnAndAlbumsChosen() {
        login("alice", "secret");
        MobileBackUpAactivity mobile = host.start(MobileBackUpAactivity.class);
        mobile.findViewById(R.id.llBackupVideo).performClick();
        VideoBackupActivity video = host.runUntil(VideoBackupActivity.class, 3000);
        video.findViewById(R.id.llSelectBackup).performClick();
        assertEquals("请先开启自动备份视频", ShadowToast.getTextOfLatestToast());
        video.findViewById(R.id.ivSwitchBackup).performClick();
        RecyclerView rv = chooseAlbums(video);
        // Only Camera and Travel hold videos, so the video album list has two rows.
        assertEquals(2, rv.getAdapter().getItemCount());
        PreviewTest.row(host, rv, "Travel").findViewById(R.id.rlItem).performClick();
        host.top().finish();
        host.run(300);
        assertEquals("Travel", SharedPreferencesUtils.getVideoBackupPath().get(0).getAlbum());
        // Switching video backup on leaves photo backup off.
        assertFalse(SharedPreferencesUtils.getPicBackupEnable());
        video.findViewById(R.id.rlBack).performClick();
        mobile.findViewById(R.id.rlBack).performClick();
        host.run(300);
        mobile = host.start(MobileBackUpAactivity.class);
        // The overview reports each kind separately: video on, photos off.
        assertEquals("已开启", ((TextView) mobile.findViewById(R.id.tvOpenVideo)).getText().toString());
        assertEquals("未开启", ((TextView) mobile.findViewById(R.id.tvOpenPic)).getText().toString());
    }

    @Test
    public void theServiceBacksUpTheChosenAlbumsOnWifi() {
        MainActivity main = loginChoosing("Camera", "Travel");
        switchOn();
        waitFor("照片", "Camera", 2);
        waitFor("视频", "Travel", 1);
        host.run(1000);
        // Only Camera's pictures and Travel's video go up: VID_1.mp4 is not in the video choice
        // and T_1.jpg is not in the photo choice.
        assertEquals("[IMG_1.jpg, IMG_2.jpg]", backedUp("照片", "Camera").toString());
        assertEquals("[T_2.mp4]", backedUp("视频", "Travel").toString());
        assertEquals("[]", backedUp("照片", "Travel").toString());

        TransBackupFragment tab = backupTab(main);
        // Three finished tasks, two pictures and one video, and nothing still running.
        assertEquals("(3)", ((TextView) tab.getView().findViewById(R.id.tvDownloadedNum)).getText().toString());
        assertEquals(0, ((RecyclerView) tab.getView().findViewById(R.id.rvDownloading)).getAdapter().getItemCount());
    }

    @Test
    public void backupTasksArePausedAndDeletedInTheTransferList() throws Exception {
        // many chunks per picture, so the tasks are still there when the list shows them
        server.setChunkSize(2048);
        // Six 64 KiB pictures that differ in their first byte, so each has its own content and
        // MD5; at 2048 bytes per chunk each takes 32 chunks.
        byte[] picture = new byte[64 << 10];
        for (int i = 1; i <= 6; i++) {
            picture[0] = (byte) i;
            Files.write(new File(media, "Camera/IMG_" + i + ".jpg").toPath(), picture);
        }
        MainActivity main = loginChoosing("Camera", null);
        TransBackupFragment tab = backupTab(main);
        switchOn();
        RecyclerView running = tab.getView().findViewById(R.id.rvDownloading);
        // Steps the host with host.run(0) up to 600 times until the running list shows six tasks;
        // the adapter may not exist yet in the first rounds.
        for (int i = 0; i < 600 && (running.getAdapter() == null || running.getAdapter().getItemCount() < 6); i++) {
            host.run(0);
        }
        assertEquals(6, running.getAdapter().getItemCount());
        TextView all = tab.getView().findViewById(R.id.tvAllPause);
        // Pausing all flips the button text to 全部开始.
        all.performClick();
        assertEquals("全部开始", all.getText().toString());
        host.run(1000); // a task whose upload address was on its way still goes up
        // The last row is selected and deleted through the confirm dialog; its name is kept to
        // check later that it is neither listed nor uploaded.
        View last = PreviewTest.at(running, running.getAdapter().getItemCount() - 1);
        String deleted = ((TextView) last.findViewById(R.id.tvFolderName)).getText().toString();
        assertEquals("已暂停", ((TextView) last.findViewById(R.id.tvSpeed)).getText().toString());
        last.findViewById(R.id.rlSelect).performClick();
        tab.getView().findViewById(R.id.tvDelete).performClick();
        // The latest dialog is the delete confirmation, and its right button confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogRight).performClick();
        host.run(2000);
        for (int i = 0; i < running.getAdapter().getItemCount(); i++) {
            assertNotEquals(deleted, ((TextView) PreviewTest.at(running, i).findViewById(R.id.tvFolderName)).getText().toString());
        }

        // Starting all again uploads the five remaining pictures, and the running list ends empty.
        all.performClick();
        waitFor("照片", "Camera", 5);
        host.run(1000);
        assertEquals(5, backedUp("照片", "Camera").size());
        assertFalse(backedUp("照片", "Camera").contains(deleted));
        assertEquals(0, running.getAdapter().getItemCount());
    }

    /**
     * Reads the status text of IMG_1.jpg's row in the running list; it ends in "/s" while a speed
     * is shown and reads 已暂停 when paused.
     */
    private String speed(RecyclerView running) {
        return ((TextView) PreviewTest.row(host, running, "IMG_1.jpg").findViewById(R.id.tvSpeed)).getText().toString();
    }

    /** Backs up Camera with a 512 KiB IMG_1.jpg and waits until its chunks are going up; returns the running list. */
    private RecyclerView backupGoingUp() throws Exception {
        server.setChunkSize(2048);
        // 512 KiB at 2048 bytes per chunk gives 256 chunks, so the upload lasts long enough to be
        // paused or to see the network change.
        Files.write(new File(media, "Camera/IMG_1.jpg").toPath(), new byte[512 << 10]);
        TransBackupFragment tab = backupTab(loginChoosing("Camera", null));
        switchOn();
        RecyclerView running = tab.getView().findViewById(R.id.rvDownloading);
        // Waits up to 300 rounds for a speed to appear, meaning chunks are on their way.
        for (int i = 0; i < 300 && !speed(running).endsWith("/s"); i++) {
            host.run(0);
        }
        return running;
    }

    @Test
    public void aRunningBackupPausesAndResumesFromItsRow() throws Exception {
        RecyclerView running = backupGoingUp();
        // Clicking the progress area of the row pauses a running task, and a second click resumes
        // it.
        PreviewTest.row(host, running, "IMG_1.jpg").findViewById(R.id.rlProgress).performClick();
        host.run(1000);
        assertEquals("已暂停", speed(running));
        // The server's count of stored chunks must not grow while the task is paused.
        long sent = chunks();
        host.run(1500);
        assertEquals(sent, chunks());
        PreviewTest.row(host, running, "IMG_1.jpg").findViewById(R.id.rlProgress).performClick();
        // Resuming finishes IMG_1.jpg, and IMG_2.jpg, the other Camera picture, goes up too.
        waitFor("照片", "Camera", 2);
        assertEquals("[IMG_1.jpg, IMG_2.jpg]", backedUp("照片", "Camera").toString());
    }

    @Test
    public void theScanQueuesNewAndChangedFilesOfTheChosenAlbumsOnly() throws Exception {
        host.network(ConnectivityManager.TYPE_MOBILE); // the service's own scan waits for Wi-Fi
        login("alice", "secret");
        // Backup is set in preferences directly, and folders() then runs the folder step by hand.
        SharedPreferencesUtils.setPicBackupEnable(true);
        SharedPreferencesUtils.savePicBackupPath(albums("Camera"));
        folders();
        String camera = SharedPreferencesUtils.getPicBackupPath().get(0).getCloud();
        // IMG_1.jpg already exists on the server with the same bytes as on the device, IMG_2.jpg
        // with other bytes, and IMG_3.jpg exists only on the device: the scan queues the changed
        // and the new file and skips the unchanged one.
        server.putFile("alice", "backup", camera, "IMG_1.jpg", "Camera/IMG_1.jpg".getBytes(StandardCharsets.UTF_8));
        server.putFile("alice", "backup", camera, "IMG_2.jpg", "an older IMG_2".getBytes(StandardCharsets.UTF_8));
        write("Camera/IMG_3.jpg", "new picture");
        assertEquals("[IMG_2.jpg, IMG_3.jpg]", scan().toString());

        // BackUpDetailAactivity stores the new choice without cloud folders; the folders step finds or makes them
        SharedPreferencesUtils.savePicBackupPath(albums("Camera", "Screenshots"));
        folders();
        // Camera keeps the cloud folder id it had, so the existing album folder is found rather
        // than made again.
        assertEquals(camera, SharedPreferencesUtils.getPicBackupPath().get(0).getCloud());
        // Screenshots is added with its one picture, while Camera's result stays the same.
        assertEquals("[IMG_2.jpg, IMG_3.jpg, S_1.png]", scan().toString());
    }

    private void folders() {
        // A one-element array lets the anonymous listener set a flag that the method can read.
        final boolean[] done = new boolean[1];
        CreateBackupFolder.setOnCreateFolderCompletedListener(new CreateBackupFolder.OnCreateFolderCompletedListener() {
            @Override
            public void onCompleted() {
                done[0] = true;
            }

            @Override
            public void onFailed() {
            }
        });
        CreateBackupFolder.init();
        for (int i = 0; i < 50 && !done[0]; i++) {
            host.run(100);
        }
        // Fails when the folder step reported failure or did not complete within 50 rounds.
        assertTrue(done[0]);
    }

    private TreeSet<String> scan() {
        // Holds the first outcome: the sorted file names on success or null on failure; if neither
        // callback comes within 50 rounds, get(0) throws.
        final List<TreeSet<String>> result = new ArrayList<>();
        ScanPicVideoBackup scan = new ScanPicVideoBackup();
        scan.setOnScanCompletedListener(new ScanPicVideoBackup.OnScanCompletedListener() {
            @Override
            public void onCompleted(ArrayList<UploadTask> list) {
                TreeSet<String> names = new TreeSet<>();
                for (UploadTask t : list) {
                    names.add(t.getFileName());
                }
                result.add(names);
            }

            @Override
            public void onFailed() {
                result.add(null);
            }
        });
        scan.start();
        for (int i = 0; i < 50 && result.isEmpty(); i++) {
            host.run(100);
        }
        return result.get(0);
    }

    @Test
    public void backupSettingsAreKeptForEachUser() {
        login("alice", "secret");
        // Alice switches photo backup on and picks Travel for video.
        host.start(PicBackupActivity.class).findViewById(R.id.ivSwitchBackup).performClick();
        chooseVideoAlbum("Travel");

        // bob, on the same device, switches photo backup on and off and chooses his video album
        login("bob", "secret");
        View pic = host.start(PicBackupActivity.class).findViewById(R.id.ivSwitchBackup);
        // Two clicks leave bob's photo backup off.
        pic.performClick();
        pic.performClick();
        chooseVideoAlbum("Camera");

        login("alice", "secret");
        // Back as alice, her own photo switch and video album are restored, not bob's settings.
        assertTrue(SharedPreferencesUtils.getPicBackupEnable());
        assertEquals("Travel", SharedPreferencesUtils.getVideoBackupPath().get(0).getAlbum());
    }

    /** Switches video backup on and chooses this album on the video backup screen. */
    private void chooseVideoAlbum(String album) {
        VideoBackupActivity video = host.start(VideoBackupActivity.class);
        // The switch is clicked only when it is off, since clicking it when on would turn video
        // backup off for a user who chose before.
        if (!video.findViewById(R.id.ivSwitchBackup).isSelected()) {
            video.findViewById(R.id.ivSwitchBackup).performClick();
        }
        RecyclerView rv = chooseAlbums(video);
        PreviewTest.row(host, rv, album).findViewById(R.id.rlItem).performClick();
        host.top().finish();
        host.run(300);
        video.finish();
        host.run(300);
    }

    @Test
    public void albumChoiceIsKeptWhenLeftBeforeTheAlbumsAreShown() {
        login("alice", "secret");
        SharedPreferencesUtils.savePicBackupPath(albums("Camera"));
        // the album scan waits until the screen is left
        final List<Runnable> scans = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        try {
            host.start(BackUpDetailAactivity.class);
            // The activity is taken out of the host's list and driven through pause, stop and
            // destroy, leaving the screen before any album is shown.
            host.activities.remove(host.activities.size() - 1).pause().stop().destroy();
        } finally {
            // The default executor is restored in finally, so later AsyncTasks run normally even
            // if starting the screen throws.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        for (Runnable scan : scans) {
            // The held scans now run on plain threads after the screen is gone, and the stored
            // choice must still hold Camera alone.
            new Thread(scan).start();
        }
        host.run(1000);
        assertEquals(1, SharedPreferencesUtils.getPicBackupPath().size());
        assertEquals("Camera", SharedPreferencesUtils.getPicBackupPath().get(0).getAlbum());
    }

    @Test
    public void aBackupGoesOnWhenTheWifiConnectsAgain() throws Exception {
        RecyclerView running = backupGoingUp();
        // backupGoingUp already has an upload running; the network change must not stop it, and
        // both Camera pictures have to arrive.
        host.network(ConnectivityManager.TYPE_WIFI); // the Wi-Fi connects again while it uploads
        waitFor("照片", "Camera", 2);
        assertEquals("[IMG_1.jpg, IMG_2.jpg]", backedUp("照片", "Camera").toString());
    }

    @Test
    public void theFoldersStepEndsOnceAfterBothKindsHaveTheirAlbums() {
        loginChoosing("Camera", "Travel");
        // the photo folder is made again, while the video folder is there and lacks only its album
        SharedPreferencesUtils.savePicBackupDisk("");
        final List<String> completed = new ArrayList<>();
        // Each completion records the photo and video album folder ids joined by "/", so an empty
        // id on either side shows up as a leading or trailing slash.
        CreateBackupFolder.setOnCreateFolderCompletedListener(new CreateBackupFolder.OnCreateFolderCompletedListener() {
            @Override
            public void onCompleted() {
                completed.add(SharedPreferencesUtils.getPicBackupPath().get(0).getCloud()
                        + "/" + SharedPreferencesUtils.getVideoBackupPath().get(0).getCloud());
            }

            @Override
            public void onFailed() {
                completed.add(null);
            }
        });
        CreateBackupFolder.init();
        for (int i = 0; i < 50 && completed.isEmpty(); i++) {
            host.run(100);
        }
        // After the first completion, a further 1500 of running catches any second completion,
        // which would make the size 2.
        host.run(1500);
        assertEquals(completed.toString(), 1, completed.size());
        // both kinds' albums have their cloud folders by then
        assertFalse(completed.get(0), completed.get(0).startsWith("/") || completed.get(0).endsWith("/"));
    }

    @Test
    public void aBackupOnAnUnknownStorageTypeFailsInsteadOfSpinning() throws Exception {
        // an account on a storage type the app does not handle
        server.stop();
        // A new server with carol on the Ceph storage type replaces the default one, and
        // Config.SERVER is pointed at it before login.
        server = stubserver.ApiServer.start(0, tmp.newFolder("server2"), "carol:secret:Ceph");
        com.brasavia.Config.SERVER = server.url();
        MainActivity main = login("carol", "secret");
        for (int i = 0; i < 50 && server.list("carol", "backup", "0").isEmpty(); i++) {
            host.run(100);
        }
        host.run(1000);
        SharedPreferencesUtils.savePicBackupPath(albums("Camera"));
        TransBackupFragment tab = backupTab(main);
        switchOn();
        RecyclerView running = tab.getView().findViewById(R.id.rvDownloading);
        boolean failed = false;
        // Checks every running row each round for the status 异常, for at most 100 rounds; a task
        // that keeps spinning leaves failed false.
        for (int i = 0; i < 100 && !failed; i++) {
            host.run(100);
            for (int j = 0; running.getAdapter() != null && j < running.getAdapter().getItemCount(); j++) {
                failed |= "异常".equals(((TextView) PreviewTest.at(running, j).findViewById(R.id.tvStatus)).getText().toString());
            }
        }
        assertTrue(failed);
    }
}
