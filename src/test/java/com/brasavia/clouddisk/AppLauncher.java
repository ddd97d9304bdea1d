package com.brasavia.clouddisk;

import android.widget.EditText;

import com.brasavia.clouddisk.activity.LoginActivity;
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
 * With clouddisk.user and clouddisk.password set, they are typed on the login screen and 登录 is tapped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void start() {
        MediaStoreProvider.register();
        Host host = new Host().screens(new File("screens"));
        host.start(StartPageActivity.class);
        long millis = Long.getLong("clouddisk.seconds", 20) * 1000;
        String user = System.getProperty("clouddisk.user", "");
        if (!user.isEmpty()) {
            LoginActivity login = host.runUntil(LoginActivity.class, millis);
            if (login != null) {
                ((EditText) login.findViewById(R.id.etUserName)).setText(user);
                ((EditText) login.findViewById(R.id.etPwd)).setText(System.getProperty("clouddisk.password", ""));
                login.findViewById(R.id.btnLogin).performClick();
            }
        }
        host.run(millis);
        host.shoot(host.top());
    }
}
