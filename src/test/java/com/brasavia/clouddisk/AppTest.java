package com.brasavia.clouddisk;

import android.widget.EditText;

import com.brasavia.ActivityTaskManager;
import com.brasavia.Config;
import com.brasavia.clouddisk.activity.LoginActivity;
import com.brasavia.clouddisk.activity.MainActivity;
import com.brasavia.clouddisk.service.CreateBackupFolder;
import com.brasavia.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import stubserver.ApiServer;

/** Each test gets its own API server stand-in (alice: MOSS, bob: OpenStack, group team) and a host. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected ApiServer server;
    protected Host host;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0, tmp.newFolder("server"), "alice:secret:MOSS", "bob:secret:OpenStack");
        server.addGroup("team", "alice", "bob");
        Config.SERVER = server.url();
        // The app's singletons outlive each test's application here (one process per app on a device).
        ReflectionHelpers.setStaticField(SharedPreferencesUtils.class, "mySharedPreferences", null);
        SharedPreferencesUtils.init();
        ReflectionHelpers.setStaticField(ActivityTaskManager.class, "instance", null);
        CreateBackupFolder.setOnCreateFolderCompletedListener(null);
        // Config's paths were fixed when the first test loaded it: keep the device's storage there.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Config.SD_PATH));
        // and a new install: no task database left by an earlier test
        new File("data/data/com.brasavia.clouddisk/database/rec_cloud_disk.db").delete();
        host = new Host();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Upload chunks the server holds for files not yet completed. */
    protected long chunks() throws IOException {
        try (Stream<Path> files = Files.walk(new File(tmp.getRoot(), "server/chunks").toPath())) {
            return files.filter(Files::isRegularFile).count();
        }
    }

    /** Logs in on the login screen as a person would and waits for the main screen. */
    protected MainActivity login(String user, String password) {
        LoginActivity login = host.start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etUserName)).setText(user);
        ((EditText) login.findViewById(R.id.etPwd)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return host.runUntil(MainActivity.class, 10000);
    }
}
