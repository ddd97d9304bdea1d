package com.brasavia.clouddisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;

import com.brasavia.clouddisk.activity.LoginActivity;
import com.brasavia.clouddisk.activity.StartPageActivity;
import com.brasavia.ui.ApkUpdateProgressDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class StartTest extends AppTest {
    @Test
    public void splashGoesOnToLogin() {
        host.start(StartPageActivity.class);
        assertNotNull(host.runUntil(LoginActivity.class, 15000));
    }

    @Test
    public void aFailedUpdateDownloadClosesItsProgressAndSaysSo() throws Exception {
        File apkFile = tmp.newFile("new.apk");
        Files.write(apkFile.toPath(), new byte[300_000]);
        server.setClientVersion("9.9.9", apkFile, "新版本说明");
        server.setUpgradeRequired(true);
        host.start(StartPageActivity.class);
        host.run(3500);
        server.stop(); // the connection is gone when the download starts
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSure).performClick();
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof ApkUpdateProgressDialog); i++) {
            host.run(100);
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ApkUpdateProgressDialog);
        for (int i = 0; i < 50 && progress.isShowing(); i++) {
            host.run(100);
        }
        assertFalse(progress.isShowing());
        assertEquals("下载失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
