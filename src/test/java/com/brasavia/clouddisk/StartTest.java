/*
 * Robolectric tests of the start-up screen: each test starts StartPageActivity through the shared
 * host and runs it until LoginActivity appears, or until the update dialogs have done their work.
 * They cover the normal path, a refused storage permission, a version reply whose entity has no
 * usable version, and a required update whose download finds the server gone.
 */
package com.brasavia.clouddisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.brasavia.clouddisk.activity.LoginActivity;
import com.brasavia.clouddisk.activity.StartPageActivity;
import com.brasavia.okhttp.OkHttpClientManager;
import com.brasavia.ui.ApkUpdateProgressDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class StartTest extends AppTest {
    @Test
    public void splashGoesOnToLogin() {
        host.start(StartPageActivity.class);
        // The assertion expects runUntil to hand back the LoginActivity reached within the 15000
        // ms limit, so a splash that stalls fails here.
        assertNotNull(host.runUntil(LoginActivity.class, 15000));
    }

    @Test
    public void splashGoesOnWhenStorageIsRefused() {
        // The permission is denied before start, so the splash has to ask for it; that request is
        // then read back from the shadow.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartPageActivity splash = host.start(StartPageActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // 15 is the request code the splash is expected to use; the result below passes the same
        // code so it reaches the same handler.
        assertEquals(15, asked.requestCode);
        // the user refuses (or has said never to ask again)
        splash.onRequestPermissionsResult(15, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(host.runUntil(LoginActivity.class, 15000));
    }

    @Test
    public void splashGoesOnWhenTheVersionReplyHasNoVersion() {
        // A one-slot array lets the lambda, which can only capture effectively final locals, see
        // the entity that is changed later inside the try block.
        final String[] entity = {"{}"};
        OkHttpClient client = OkHttpClientManager.getInstance().getOkHttpClient();
        // Swaps the singleton's client by reflection for one whose interceptor answers the
        // client/info request locally; every other path still goes to the real chain.
        ReflectionHelpers.setField(OkHttpClientManager.getInstance(), "mOkHttpClient", client.newBuilder().addInterceptor(chain -> {
            if (!chain.request().url().encodedPath().endsWith("client/info")) {
                return chain.proceed(chain.request());
            }
            // A 200 reply whose JSON carries entity[0] as the entity value: first an empty object,
            // later the JSON literal null.
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("application/json"),
                            "{\"status_code\":\"200\",\"message\":\"ok\",\"entity\":" + entity[0] + "}")).build();
        }).build());
        try {
            host.start(StartPageActivity.class);
            assertNotNull(host.runUntil(LoginActivity.class, 15000));
            // Second run: the entity is null itself rather than an object that lacks the version.
            entity[0] = "null";
            host.start(StartPageActivity.class);
            assertNotNull(host.runUntil(LoginActivity.class, 15000));
        } finally {
            // Puts the original client back so later tests in the same process use the unmodified
            // one.
            ReflectionHelpers.setField(OkHttpClientManager.getInstance(), "mOkHttpClient", client);
        }
    }

    @Test
    public void aFailedUpdateDownloadClosesItsProgressAndSaysSo() throws Exception {
        File apkFile = tmp.newFile("new.apk");
        // 300000 zero bytes give the server an APK of some size to offer.
        Files.write(apkFile.toPath(), new byte[300_000]);
        server.setClientVersion("9.9.9", apkFile, "新版本说明");
        // A higher version with a required upgrade makes the splash show the update dialog instead
        // of moving on.
        server.setUpgradeRequired(true);
        host.start(StartPageActivity.class);
        // 3500 ms gives the splash time to fetch the version and show its dialog.
        host.run(3500);
        server.stop(); // the connection is gone when the download starts
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSure).performClick();
        // Polls in 100 ms steps, at most 50 times (5 s), until the progress dialog is the latest
        // one.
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
        // The failed download must leave no notification behind.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
