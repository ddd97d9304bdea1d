/*
 * Drives the More tab of the main screen end to end against the test server. It covers account and
 * storage display, logout, and the recycle bin with paging, restore and permanent delete. It also
 * covers choosing a download folder, clearing the cache, the update flow, the wifi-only switch and
 * settings kept per user. Most tests start from more(), which logs alice in and opens the tab, and
 * confirm() checks and accepts the app's two-button dialog. call() talks to the server's API
 * directly with OkHttp, either to set up state the UI must then show or to check what the UI
 * changed. Folder-picker results are handed back to the main screen by hand before the stored path
 * is checked.
 */
package com.brasavia.clouddisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.Config;
import com.brasavia.clouddisk.activity.LoginActivity;
import com.brasavia.clouddisk.activity.MainActivity;
import com.brasavia.clouddisk.activity.RecycleActivity;
import com.brasavia.clouddisk.activity.SelectFolderActivity;
import com.brasavia.clouddisk.activity.StartPageActivity;
import com.brasavia.clouddisk.activity.UserInfoActivity;
import com.brasavia.okhttp.OkHttpClientManager;
import com.brasavia.ui.ApkUpdateProgressDialog;
import com.brasavia.utils.SharedPreferencesUtils;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class MoreTest extends AppTest {

    /**
     * Logs alice in, taps the More tab, then runs for a second so the tab's requests can fill its
     * views; tests that need another user log that user in themselves.
     */
    private MainActivity more() {
        MainActivity main = login("alice", "secret");
        main.findViewById(R.id.llMore).performClick();
        host.run(1000);
        return main;
    }

    /**
     * Asserts that the newest dialog carries exactly this message, then taps its right-hand button
     * to accept.
     */
    private static void confirm(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(R.id.tvDialogMsg)).getText().toString());
        dialog.findViewById(R.id.tvDialogRight).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAccountAndUsage() throws Exception {
        // 5 << 20 is 5,242,880 bytes, which the tab shows as 5.00MB; against a 10.00GB quota that
        // is 5 / 10240 ≈ 0.000488, printed as 0.05%.
        server.putFile("alice", "cloud", "0", "big.bin", new byte[5 << 20]);
        MainActivity main = more();
        assertEquals("alice", text(main, R.id.tvUserName));
        assertEquals("容量：5.00MB/10.00GB  0.05%", text(main, R.id.tvDisk));
        main.findViewById(R.id.rlUserInfo).performClick();
        UserInfoActivity info = host.runUntil(UserInfoActivity.class, 3000);
        assertEquals("alice", text(info, R.id.tvName));
        assertEquals("alice", text(info, R.id.tvAccount));
    }

    @Test
    public void logOutTellsServerAndOpensLogin() throws Exception {
        MainActivity main = more();
        // The token is read before logging out so the server can be asked afterwards whether it
        // still accepts it; the 401 shows the logout reached the server.
        String token = SharedPreferencesUtils.getToken();
        main.findViewById(R.id.tvLoginOut).performClick();
        confirm("确定要退出吗？");
        assertNotNull(host.runUntil(LoginActivity.class, 3000));
        assertTrue(main.isFinishing());
        assertFalse(SharedPreferencesUtils.isLoginSuccess());
        assertEquals("401", call("GET", "/api/v2/userinfo", token, null).getString("status_code"));
    }

    /** Puts 51 files in the recycle bin, adding them to files, and opens it from the More tab. */
    private RecycleActivity recycled51(JSONArray files) throws Exception {
        // Files go into the root folder "0" before the tab opens; their numbers are collected in
        // files so callers can address single items later.
        for (int i = 0; i < 51; i++) {
            files.put(new JSONObject().put("number", server.putFile("alice", "cloud", "0", "f" + i + ".txt", new byte[]{1})).put("type", "file"));
        }
        MainActivity main = more();
        // Recycling goes through the API rather than the UI, so the bin already holds 51 entries,
        // one more than a page, when it is first opened.
        call("POST", "/api/v2/operationFileOrFolder", SharedPreferencesUtils.getToken(),
                new JSONObject().put("action", "recycle").put("disk_type", "cloud").put("files_list", files).toString());
        main.findViewById(R.id.llRecycle).performClick();
        RecycleActivity bin = host.runUntil(RecycleActivity.class, 3000);
        return bin;
    }

    @Test
    public void recycleBinPagesRestoresAndDeletes() throws Exception {
        JSONArray files = new JSONArray();
        RecycleActivity bin = recycled51(files);
        host.run(1000);
        RecyclerView rv = bin.findViewById(R.id.rvCloudDisk);
        // The first page holds 50 entries; tapping the footer loads the 51st.
        assertEquals(50, rv.getAdapter().getItemCount());
        bin.findViewById(R.id.footer).performClick();
        host.run(1000);
        assertEquals(51, rv.getAdapter().getItemCount());
        // Tapping a row in the bin opens nothing and instead shows a dialog asking to restore the
        // file first.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rlItem).performClick();
        confirm("回收站中不支持打开操作，请还原后重试！");

        // select one, select all, cancel
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rlSelect).performClick();
        assertEquals(View.VISIBLE, bin.findViewById(R.id.rmv).getVisibility());
        assertEquals("已选中1个文件", text(bin, R.id.tvSelectDesc));
        bin.findViewById(R.id.tvSelectAll).performClick();
        assertEquals("已选中51个文件", text(bin, R.id.tvSelectDesc));
        bin.findViewById(R.id.tvCancel).performClick();
        assertEquals(View.GONE, bin.findViewById(R.id.rmv).getVisibility());

        // restore one
        host.run(200);
        // The short run above lets the list rebuilt after cancelling bind its first row before it
        // is read.
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        String name = ((TextView) row.findViewById(R.id.tvFolderName)).getText().toString();
        row.findViewById(R.id.rlSelect).performClick();
        bin.findViewById(R.id.rmv).findViewById(R.id.llRecycle).performClick();
        confirm("确定要还原该文件吗？");
        host.run(1500);
        assertEquals("还原成功", ShadowToast.getTextOfLatestToast());
        assertEquals(50, rv.getAdapter().getItemCount());
        // The restored file is the only one back in the root folder, and the bin shrinks from 51
        // to 50.
        assertEquals(1, server.list("alice", "cloud", "0").size());
        assertTrue(server.list("alice", "cloud", "0").containsKey(name));

        // pull to refresh shows what changed meanwhile, then delete all for good
        String other = files.getJSONObject(name.equals("f0.txt") ? 1 : 0).getString("number");
        // Deleting it behind the list's back means only the pull-to-refresh can bring the count
        // from 50 to 49.
        call("POST", "/api/v2/operationFileOrFolder", SharedPreferencesUtils.getToken(), new JSONObject().put("action", "delete")
                .put("disk_type", "recycle").put("files_list", new JSONArray().put(new JSONObject().put("number", other).put("type", "file"))).toString());
        ((BaseHeaderView) bin.findViewById(R.id.header)).startRefresh();
        host.run(1000);
        assertEquals(49, rv.getAdapter().getItemCount());
        host.run(200);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rlSelect).performClick();
        bin.findViewById(R.id.tvSelectAll).performClick();
        bin.findViewById(R.id.rmv).findViewById(R.id.llDelete).performClick();
        confirm("确定要彻底删除吗？");
        host.run(1500);
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, bin.findViewById(R.id.rlNoData).getVisibility());
        // The server is asked directly, with a limit above 51, to show the bin is empty on the
        // server and not just in the adapter.
        assertEquals(0, call("GET", "/api/v2/folder/content/0?disk_type=recycle&offset=0&limit=100", SharedPreferencesUtils.getToken(), null)
                .getJSONObject("entity").getJSONArray("datas").length());
    }

    @Test
    public void picksDownloadLocation() {
        // The nested folder is made in storage before the picker opens so it can be navigated to.
        File trips = new File(Config.SD_PATH, "Movies/Trips");
        trips.mkdirs();
        MainActivity main = more();
        main.findViewById(R.id.llDownloadPostion).performClick();
        SelectFolderActivity pick = host.runUntil(SelectFolderActivity.class, 3000);
        assertEquals(Config.DOWNLOAD_PATH, text(pick, R.id.tvPath));
        // The picker opens in the download folder; two steps back reach the storage root, where
        // the back button is hidden.
        pick.findViewById(R.id.tvBackStep).performClick();
        pick.findViewById(R.id.tvBackStep).performClick();
        assertEquals(Config.SD_PATH, text(pick, R.id.tvPath));
        assertEquals(View.INVISIBLE, pick.findViewById(R.id.tvBackStep).getVisibility());
        host.run(300);
        // Tapping the row body enters Movies; tapping Sure with nothing selected only toasts and
        // leaves the picker open.
        row(pick, "Movies").findViewById(R.id.rlItem).performClick();
        host.run(300);
        pick.findViewById(R.id.tvSure).performClick();
        assertEquals("请选择目录", ShadowToast.getTextOfLatestToast());
        row(pick, "Trips").findViewById(R.id.rlSelect).performClick();
        pick.findViewById(R.id.tvSure).performClick();
        assertTrue(pick.isFinishing());
        // Robolectric does not route the picker's result to its caller, so it is handed to the
        // main screen by hand.
        shadowOf(main).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        host.run(300);
        assertEquals(trips.getPath(), SharedPreferencesUtils.getSavePosition());
    }

    /**
     * Scans only the rows currently laid out, without scrolling, and fails when none shows this
     * folder name.
     */
    private static View row(Activity a, String name) {
        RecyclerView rv = a.findViewById(R.id.rvContent);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (name.equals(((TextView) rv.getChildAt(i).findViewById(R.id.tvFolderName)).getText().toString())) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void clearsCache() throws Exception {
        // A 2048-byte file in the cache folder makes the size line read 2.00KB before clearing and
        // 0B after.
        File cached = new File(Config.CACHE_PATH, "thumb.jpg");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[2048]);
        MainActivity main = more();
        assertEquals("2.00KB", text(main, R.id.tvCache));
        main.findViewById(R.id.llCache).performClick();
        confirm("确定要清除缓存？");
        assertEquals("0B", text(main, R.id.tvCache));
        assertFalse(cached.exists());
    }

    @Test
    public void updateDownloadsApkAndHandsItToInstaller() throws Exception {
        byte[] apk = new byte[300_000];
        // The fixed seed gives the same APK bytes on every run, so the downloaded copy can be
        // compared byte for byte.
        new Random(1).nextBytes(apk);
        File apkFile = tmp.newFile("new.apk");
        Files.write(apkFile.toPath(), apk);
        // a required update taken on the splash first: no 以后再说
        server.setClientVersion("9.9.9", apkFile, "新版本说明");
        server.setUpgradeRequired(true);
        host.start(StartPageActivity.class);
        host.run(3500);
        // With the upgrade marked as required, the splash dialog hides its cancel button, so the
        // update cannot be put off.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSure).performClick();
        installer();
        server.setUpgradeRequired(false);

        // With no version offered, the manual check must report the app as current.
        server.setClientVersion(null, null, null);
        MainActivity main = more();
        main.findViewById(R.id.llCheckUpdate).performClick();
        host.run(1500);
        assertEquals("当前已是最新版本！", ShadowToast.getTextOfLatestToast());

        server.setClientVersion("9.9.9", apkFile, "新版本说明");
        main.findViewById(R.id.llCheckUpdate).performClick();
        host.run(1500);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("V9.9.9", ((TextView) update.findViewById(R.id.versionName)).getText().toString());
        // Cancelling the optional update only dismisses its dialog.
        update.findViewById(R.id.tvCancel).performClick();
        assertFalse(update.isShowing());

        main.findViewById(R.id.llCheckUpdate).performClick();
        host.run(1500);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSure).performClick();
        Intent install = installer();
        // The file at APK_FILE_PATH must match the served bytes, and the installer intent must
        // view it through the app's FileProvider with the APK MIME type.
        assertArrayEquals(apk, Files.readAllBytes(new File(Config.APK_FILE_PATH).toPath()));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.brasavia.clouddisk.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        ApkUpdateProgressDialog progress = (ApkUpdateProgressDialog) ShadowDialog.getLatestDialog();
        Context owner = progress.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        assertTrue(owner == main);
        // The bar ends at 100, and the dialog is closed once the APK has been handed on.
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.apk_download_progressbar)).getProgress());
        assertFalse(progress.isShowing());
    }

    /** Runs the main looper until the APK is handed on; the download notification shows meanwhile. */
    private Intent installer() throws InterruptedException {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        boolean notified = false;
        // Up to 2000 rounds, each running one main-looper task and sleeping 5 ms so the download
        // thread can progress between tasks.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            // The flag is OR-ed in on each round, so a notification with this ticker that was seen
            // at any point before the install intent counts, even if it was later removed.
            for (Notification n : shadowOf(nm).getAllNotifications()) notified |= "开始下载".equals(String.valueOf(n.tickerText));
            // The first started activity is taken as the installer, and the notification must have
            // appeared by then.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                assertTrue(notified);
                return next;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no installer");
    }

    @Test
    public void versionWifiSwitchAndDoubleBackExit() {
        MainActivity main = more();
        assertEquals("V1.0.0", text(main, R.id.tvVersion));
        View wifi = main.findViewById(R.id.ivSwitchWifi);
        // Wifi-only starts on; switching it off needs confirmation, and switching it back on does
        // not.
        assertTrue(wifi.isSelected());
        wifi.performClick();
        confirm("关闭该功能可能会产生大量的流量费用，确定关闭吗？");
        assertFalse(wifi.isSelected());
        assertFalse(SharedPreferencesUtils.isEnableWifi());
        wifi.performClick();
        assertTrue(wifi.isSelected());
        assertTrue(SharedPreferencesUtils.isEnableWifi());

        // The first back press only toasts; the second one finishes the main screen.
        main.onBackPressed();
        assertEquals("再按一次返回键，退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Sends one synchronous request to the test server and parses the reply as JSON. A null json
     * sends no body, as OkHttp requires for GET, and the token goes in X-auth-token only when
     * given.
     */
    private JSONObject call(String method, String path, String token, String json) throws Exception {
        Request.Builder r = new Request.Builder().url(server.url() + path)
                .method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json));
        if (token != null) r.header("X-auth-token", token);
        return new JSONObject(new OkHttpClient().newCall(r.build()).execute().body().string());
    }

    @Test
    public void wifiSettingAndDownloadLocationAreKeptForEachUser() {
        // Both folders exist in storage so each user can pick a different one.
        new File(Config.SD_PATH, "Movies").mkdirs();
        new File(Config.SD_PATH, "Music").mkdirs();
        MainActivity main = more();
        main.findViewById(R.id.ivSwitchWifi).performClick();
        confirm("关闭该功能可能会产生大量的流量费用，确定关闭吗？");
        pickDownloadFolder(main, "Movies");

        // bob, on the same device, switches wifi-only off and on again and picks his own folder
        main = login("bob", "secret");
        main.findViewById(R.id.llMore).performClick();
        host.run(1000);
        main.findViewById(R.id.ivSwitchWifi).performClick();
        confirm("关闭该功能可能会产生大量的流量费用，确定关闭吗？");
        main.findViewById(R.id.ivSwitchWifi).performClick();
        pickDownloadFolder(main, "Music");

        // more() logs alice in again: her switch is still off and her folder is still Movies, even
        // though bob left his switch on and chose Music.
        main = more();
        assertFalse(main.findViewById(R.id.ivSwitchWifi).isSelected());
        assertEquals(new File(Config.SD_PATH, "Movies").getPath(), SharedPreferencesUtils.getSavePosition());
    }

    /** Picks this folder of the device's storage as the download location on the More tab. */
    private void pickDownloadFolder(MainActivity main, String name) {
        main.findViewById(R.id.llDownloadPostion).performClick();
        SelectFolderActivity pick = host.runUntil(SelectFolderActivity.class, 3000);
        // Steps back at most five times until the picker shows the storage root, so the result
        // does not depend on where the picker opened.
        for (int i = 0; i < 5 && !Config.SD_PATH.equals(text(pick, R.id.tvPath)); i++) {
            pick.findViewById(R.id.tvBackStep).performClick();
        }
        host.run(300);
        row(pick, name).findViewById(R.id.rlSelect).performClick();
        pick.findViewById(R.id.tvSure).performClick();
        shadowOf(main).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        host.run(300);
    }

    @Test
    public void recycleBinAsksAgainForAPageThatFailed() throws Exception {
        JSONArray files = new JSONArray();
        RecycleActivity bin = recycled51(files);
        RecyclerView rv = bin.findViewById(R.id.rvCloudDisk);
        // Waits up to about five seconds for the first page of 50.
        for (int i = 0; i < 50 && rv.getAdapter().getItemCount() != 50; i++) {
            host.run(100);
        }
        assertEquals(50, rv.getAdapter().getItemCount());
        // the next page fails once on the way
        final int[] failures = {1};
        OkHttpClient client = OkHttpClientManager.getInstance().getOkHttpClient();
        // The app's shared client is swapped by reflection for one with the failing interceptor;
        // the finally block restores the old client so other tests are unaffected.
        ReflectionHelpers.setField(OkHttpClientManager.getInstance(), "mOkHttpClient", client.newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().contains("folder/content") && failures[0]-- > 0) {
                throw new IOException("连接中断");
            }
            return chain.proceed(chain.request());
        }).build());
        try {
            bin.findViewById(R.id.footer).performClick();
            // The failed page must leave 50 items and show the error as a toast; a second tap on
            // the footer must fetch the page again and reach 51.
            for (int i = 0; i < 50 && !"连接中断".equals(ShadowToast.getTextOfLatestToast()); i++) {
                host.run(100);
            }
            assertEquals(50, rv.getAdapter().getItemCount());
            bin.findViewById(R.id.footer).performClick();
            for (int i = 0; i < 50 && rv.getAdapter().getItemCount() == 50; i++) {
                host.run(100);
            }
            host.run(300);
            assertEquals(51, rv.getAdapter().getItemCount());
        } finally {
            ReflectionHelpers.setField(OkHttpClientManager.getInstance(), "mOkHttpClient", client);
        }
    }

    @Test
    public void mobileDataWarningShowsAfterComingBackFromAnotherScreen() {
        MainActivity main = more();
        // The newest activity controller is the main screen's; it is paused and stopped by hand
        // while user info is on top, then restarted and resumed after that screen finishes.
        ActivityController<?> below = host.activities.get(host.activities.size() - 1);
        assertSame(main, below.get());
        main.findViewById(R.id.rlUserInfo).performClick();
        assertNotNull(host.runUntil(UserInfoActivity.class, 3000));
        below.pause().stop();
        host.top().finish();
        host.run(300);
        below.restart().resume();
        assertSame(main, host.top());
        // Switching to mobile data after the return must still raise the warning dialog on the
        // main screen.
        host.network(ConnectivityManager.TYPE_MOBILE);
        host.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("当前为移动网络，为节省流量，已为您暂停所有上传、下载任务，请知晓！",
                ((TextView) dialog.findViewById(R.id.tvDialogMsg)).getText().toString());
    }
}
