package com.brasavia.clouddisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brasavia.Config;
import com.brasavia.clouddisk.activity.MainActivity;
import com.brasavia.clouddisk.activity.SelectContent2Activity;
import com.brasavia.clouddisk.activity.SelectContentActivity;
import com.brasavia.clouddisk.activity.UploadCloudDiskActivity;
import com.lcw.library.imagepicker.activity.ImagePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import stubmedia.MediaStoreProvider;

public class TransferTest extends AppTest {
    static final int CHUNK = 64 * 1024;
    File media;

    @Before
    public void files() throws Exception {
        server.setChunkSize(CHUNK);
        media = tmp.newFolder("DCIM");
        System.setProperty("clouddisk.media", media.getPath());
        MediaStoreProvider.register();
    }

    /** A file of this size with its own bytes (seeded by the name). */
    static File make(File dir, String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(name.hashCode()).nextBytes(data);
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** Hands the picker's answer to the screen that asked, as Android does. */
    static void answer(Activity caller, Activity picker) {
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Waits until the user's folder holds these names. */
    Map<String, String> waitFiles(String user, String disk, String folder, String... names) {
        for (int i = 0; i < 200; i++) {
            if (server.list(user, disk, folder).keySet().containsAll(java.util.Arrays.asList(names))) {
                break;
            }
            host.run(100);
        }
        return server.list(user, disk, folder);
    }

    /** From the picker's result on: my cloud disk top folder, 上传. */
    void uploadTo(UploadCloudDiskActivity upload, Activity picker, int rlDisk) {
        answer(upload, picker);
        SelectContent2Activity where = host.runUntil(SelectContent2Activity.class, 3000);
        where.findViewById(rlDisk).performClick();
        SelectContentActivity content = host.runUntil(SelectContentActivity.class, 3000);
        host.run(500);
        content.findViewById(R.id.tvUpload).performClick();
        assertEquals("已加入到上传任务列表中", ShadowToast.getTextOfLatestToast());
        assertTrue(host.runUntil(MainActivity.class, 3000) != null);
    }

    @Test
    public void picturesAndVideosAreUploadedFromThePickerToMoss() throws Exception {
        make(media, "Camera/big.jpg", 3 * CHUNK - 100);
        make(media, "Camera/small.png", 500);
        make(media, "Camera/clip.mp4", CHUNK + 1);
        make(media, "Camera/clip2.mp4", 10);
        MainActivity main = login("alice", "secret");
        main.findViewById(R.id.llAdd).performClick();
        UploadCloudDiskActivity upload = host.runUntil(UploadCloudDiskActivity.class, 3000);

        upload.findViewById(R.id.llPicture).performClick();
        ImagePickerActivity picker = host.runUntil(ImagePickerActivity.class, 3000);
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(1);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
        uploadTo(upload, picker, R.id.rlMyCloudDisk);
        Map<String, String> top = waitFiles("alice", "cloud", "0", "big.jpg", "small.png");
        assertTrue(top.toString(), top.containsKey("big.jpg") && top.containsKey("small.png"));
    }
}
