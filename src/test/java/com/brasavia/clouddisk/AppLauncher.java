package com.brasavia.clouddisk;

import com.brasavia.clouddisk.activity.StartPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import stubmedia.MediaStoreProvider;

/**
 * Starts the app as a device would (the README's start): the splash, then each screen the app
 * opens, for clouddisk.seconds seconds (default 20), with a PNG of each screen in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void start() {
        MediaStoreProvider.register();
        Host host = new Host().screens(new File("screens"));
        host.start(StartPageActivity.class);
        host.run(Long.getLong("clouddisk.seconds", 20) * 1000);
    }
}
