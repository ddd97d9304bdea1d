package com.brasavia.clouddisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.brasavia.clouddisk.activity.LoginActivity;
import com.brasavia.clouddisk.activity.StartPageActivity;
import com.brasavia.okhttp.OkHttpClientManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class StartTest extends AppTest {
    @Test
    public void splashGoesOnToLogin() {
        host.start(StartPageActivity.class);
        assertNotNull(host.runUntil(LoginActivity.class, 15000));
    }

    @Test
    public void splashGoesOnWhenStorageIsRefused() {
        shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartPageActivity splash = host.start(StartPageActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(15, asked.requestCode);
        // the user refuses (or has said never to ask again)
        splash.onRequestPermissionsResult(15, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(host.runUntil(LoginActivity.class, 15000));
    }

    @Test
    public void splashGoesOnWhenTheVersionReplyHasNoVersion() {
        final String[] entity = {"{}"};
        OkHttpClient client = OkHttpClientManager.getInstance().getOkHttpClient();
        ReflectionHelpers.setField(OkHttpClientManager.getInstance(), "mOkHttpClient", client.newBuilder().addInterceptor(chain -> {
            if (!chain.request().url().encodedPath().endsWith("client/info")) {
                return chain.proceed(chain.request());
            }
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("application/json"),
                            "{\"status_code\":\"200\",\"message\":\"ok\",\"entity\":" + entity[0] + "}")).build();
        }).build());
        try {
            host.start(StartPageActivity.class);
            assertNotNull(host.runUntil(LoginActivity.class, 15000));
            entity[0] = "null";
            host.start(StartPageActivity.class);
            assertNotNull(host.runUntil(LoginActivity.class, 15000));
        } finally {
            ReflectionHelpers.setField(OkHttpClientManager.getInstance(), "mOkHttpClient", client);
        }
    }
}
