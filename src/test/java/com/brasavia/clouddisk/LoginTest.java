/*
 * Drives the app's login flows end to end through the host and the server field inherited from the
 * base class, asserting on saved preferences, toasts, dialogs and which activity ends up on top.
 * Most tests either log in through the inherited login helper or start an activity and let
 * host.run pump the main looper until replies arrive. Three tests swap the private OkHttp client
 * in OkHttpClientManager for one with an extra interceptor and always put the original back in a
 * finally block. The call helper talks to the server directly, outside the app, to change
 * server-side state mid-test.
 */
package com.brasavia.clouddisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brasavia.Config;
import com.brasavia.clouddisk.activity.LoginActivity;
import com.brasavia.clouddisk.activity.MainActivity;
import com.brasavia.clouddisk.activity.StartPageActivity;
import com.brasavia.clouddisk.fragment.CloudFragment;
import com.brasavia.okhttp.OkHttpClientManager;
import com.brasavia.utils.AESUtil;
import com.brasavia.utils.MD5Util;
import com.brasavia.utils.SharedPreferencesUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

public class LoginTest extends AppTest {

    @Test
    public void logInSavesSessionAndListsRootFolder() throws Exception {
        // The file is placed before logging in, so the first root listing already contains it and
        // the list must show exactly this one name.
        server.putFile("bob", "cloud", "0", "notes.txt", "hi".getBytes());
        MainActivity main = login("bob", "secret");
        assertNotNull(main);
        assertEquals("bob", SharedPreferencesUtils.getUserName());
        assertEquals("OpenStack", SharedPreferencesUtils.getStorage());
        assertTrue(SharedPreferencesUtils.isLoginSuccess());
        // The main screen's pager is expected to hold four pages right after login.
        assertEquals(4, ((ViewPager) main.findViewById(R.id.vpMain)).getAdapter().getCount());
        // The listing arrives asynchronously; without running the looper, cloudNames would read an
        // empty or partial adapter.
        host.run(1000);
        assertEquals("[notes.txt]", cloudNames(main).toString());
        // the saved token is the one the server issued
        assertEquals("200", call("GET", "/api/v2/userinfo", SharedPreferencesUtils.getToken(), null).getString("status_code"));
    }

    @Test
    public void emptyFieldsAndWrongPasswordStayOnLogin() {
        LoginActivity login = host.start(LoginActivity.class);
        EditText name = login.findViewById(R.id.etUserName), pwd = login.findViewById(R.id.etPwd);
        // A single space counts as an empty account name, so the first click must produce the
        // account prompt rather than the password prompt.
        name.setText(" ");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入帐号", ShadowToast.getTextOfLatestToast());
        name.setText("alice");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        pwd.setText("wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // The wrong password is only rejected after a network round trip, so the looper runs long
        // enough for the reply before checking the toast.
        host.run(3000);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof LoginActivity);
        assertFalse(SharedPreferencesUtils.isLoginSuccess());
    }

    @Test
    public void hiddenSwitchSendsTestLoginType() throws Exception {
        LoginActivity login = host.start(LoginActivity.class);
        View row = login.findViewById(R.id.llLoginType);
        assertEquals(View.INVISIBLE, row.getVisibility());
        // Two clicks on the right label followed by three on the left reveal the hidden login-type
        // row.
        for (int i = 0; i < 2; i++) login.findViewById(R.id.tvRightLogin).performClick();
        for (int i = 0; i < 3; i++) login.findViewById(R.id.tvLeftLogin).performClick();
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        assertTrue(SharedPreferencesUtils.isTestLogin());

        final List<String> sent = new ArrayList<>();
        OkHttpClient client = OkHttpClientManager.getInstance().getOkHttpClient();
        // The interceptor copies each login request body into sent before passing the request on
        // unchanged, so the app still logs in normally.
        ReflectionHelpers.setField(OkHttpClientManager.getInstance(), "mOkHttpClient", client.newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith("user/login")) {
                Buffer b = new Buffer();
                chain.request().body().writeTo(b);
                sent.add(b.readUtf8());
            }
            return chain.proceed(chain.request());
        }).build());
        try {
            ((EditText) login.findViewById(R.id.etUserName)).setText("alice");
            ((EditText) login.findViewById(R.id.etPwd)).setText("secret");
            login.findViewById(R.id.btnLogin).performClick();
            MainActivity main = host.runUntil(MainActivity.class, 10000);
            assertNotNull(main);
            // The encrypted payload decrypts to a 16-character prefix followed by JSON, so
            // substring(16) leaves only the JSON; the same layout is built by hand in
            // loginElsewhereShowsDialogThenLogin.
            String plain = AESUtil.decrypt(new JSONObject(sent.get(0)).getString("msg_encrypt")).substring(16);
            assertEquals("account", new JSONObject(plain).getString("type"));
            // the test login also shows the test update check on the More tab
            main.findViewById(R.id.llMore).performClick();
            host.run(1000);
            View testCheck = main.findViewById(R.id.llCheckUpdateTest);
            assertEquals(View.VISIBLE, testCheck.getVisibility());
            testCheck.performClick();
            host.run(1500);
            assertEquals("当前已是最新版本！", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restoring the original client keeps the recording interceptor from leaking into
            // later tests that share the same manager instance.
            ReflectionHelpers.setField(OkHttpClientManager.getInstance(), "mOkHttpClient", client);
        }
    }

    @Test
    public void expiredTokenIsRefreshedAndListReloaded() throws Exception {
        MainActivity main = login("alice", "secret");
        host.run(1000);
        String old = SharedPreferencesUtils.getToken(), oldRefresh = SharedPreferencesUtils.getRefreshToken();
        // Both tokens are made invalid on the server and a new file is added; reopening the cloud
        // tab then has to refresh the tokens and reload the list. The file only appears if the
        // retried listing succeeds.
        server.expireTokens();
        server.putFile("alice", "cloud", "0", "late.txt", "x".getBytes());
        main.findViewById(R.id.llCloud).performClick();
        host.run(2000);
        // Both the access token and the refresh token must differ from the old pair, which shows a
        // refresh actually took place.
        assertNotEquals(old, SharedPreferencesUtils.getToken());
        assertNotEquals(oldRefresh, SharedPreferencesUtils.getRefreshToken());
        assertTrue(SharedPreferencesUtils.isLoginSuccess());
        assertEquals("[late.txt]", cloudNames(main).toString());
    }

    @Test
    public void loginElsewhereShowsDialogThenLogin() throws Exception {
        MainActivity main = login("alice", "secret");
        host.run(1000);
        // With single login on, the direct login below for the same user should invalidate the
        // app's session.
        server.setSingleLogin(true);
        // A temp ticket is fetched without a token; it is needed both in the query and inside the
        // signed string.
        JSONObject ticket = call("GET", "/api/v2/client/tempticket?clientid=x", null, null).getJSONObject("entity");
        String t = ticket.getString("tempticket");
        String enc = AESUtil.encrypt("0123456789abcdef{\"username\":\"alice\",\"password\":\"secret\",\"type\":\"nusoap\"}");
        // The sign is the MD5 of the secret followed by the msg_encrypt and tempticket parameters,
        // in that order, so the server accepts this login as a second client.
        String sign = MD5Util.encodeByMD5("YOUR_SIGN_SECRET" + "msg_encrypt=" + enc + "&tempticket=" + t);
        assertEquals("200", call("POST", "/api/v2/user/login?tempticket=" + t + "&sign=" + sign, null,
                new JSONObject().put("msg_encrypt", enc).toString()).getString("status_code"));

        main.findViewById(R.id.llCloud).performClick();
        host.run(1500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您的账号已在其他设备登录，请重新登录", ((TextView) dialog.findViewById(R.id.tvDialogMsg)).getText().toString());
        // The right-hand button of the message dialog confirms it; the test then expects the login
        // screen on top and MainActivity finishing.
        dialog.findViewById(R.id.tvDialogRight).performClick();
        assertNotNull(host.runUntil(LoginActivity.class, 3000));
        assertTrue(main.isFinishing());
        assertFalse(SharedPreferencesUtils.isLoginSuccess());
    }

    @Test
    public void endedSessionLeadsBackToLogin() throws Exception {
        MainActivity main = login("alice", "secret");
        host.run(1000);
        // the session ends on the server: the refresh is refused with 4012
        call("GET", "/api/v2/logout", SharedPreferencesUtils.getToken(), null);
        main.findViewById(R.id.llCloud).performClick();
        assertNotNull(host.runUntil(LoginActivity.class, 5000));
        assertTrue(main.isFinishing());
        assertFalse(SharedPreferencesUtils.isLoginSuccess());
    }

    @Test
    public void splashOpensMainWhenLoggedIn() {
        // Logging in first saves the session, so the splash screen should skip login and open a
        // second, different MainActivity.
        MainActivity first = login("alice", "secret");
        host.start(StartPageActivity.class);
        host.run(3500);
        assertTrue(host.top() instanceof MainActivity && host.top() != first);
    }

    @Test
    public void splashShowsNewerVersionWithNotes() {
        // The server reports version 9.9.9 with HTML notes; the dialog shows the version prefixed
        // with V and loads the notes into its WebView.
        server.setClientVersion("9.9.9", null, "<p>修复若干问题</p>");
        host.start(StartPageActivity.class);
        host.run(3500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("V9.9.9", ((TextView) dialog.findViewById(R.id.versionName)).getText().toString());
        assertTrue(shadowOf((WebView) dialog.findViewById(R.id.wvVersionMsg)).getLastLoadDataWithBaseURL().data.contains("修复若干问题"));
        // Cancelling the update dialog lets the splash continue to the login screen, because no
        // session was saved in this test.
        dialog.findViewById(R.id.tvCancel).performClick();
        assertNotNull(host.runUntil(LoginActivity.class, 3000));
    }

    /**
     * Collects the names shown in each CloudFragment's list by reading the bound row views, so
     * only rows that have been laid out can be read.
     */
    private List<String> cloudNames(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CloudFragment) {
                RecyclerView rv = f.getView().findViewById(R.id.rvCloudDisk);
                for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
                    names.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvFolderName)).getText().toString());
                }
            }
        }
        return names;
    }

    /**
     * A fresh OkHttpClient is used so these calls skip the app's client and any interceptor a test
     * has installed. A null json sends no body, which GET requires, and a null token leaves out
     * the auth header.
     */
    private JSONObject call(String method, String path, String token, String json) throws Exception {
        Request.Builder r = new Request.Builder().url(server.url() + path)
                .method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json));
        if (token != null) r.header("X-auth-token", token);
        return new JSONObject(new OkHttpClient().newCall(r.build()).execute().body().string());
    }

    @Test
    public void replyCutOffWhileReadEndsTheLoginWait() throws Exception {
        // a server that sends the head of its reply and a part of the body, then drops the connection
        final ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread reply = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket s = cut.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads and discards the request head up to the blank line, so the reply is
                    // only written once the whole request has arrived.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    }
                    // Content-Length promises 100 bytes but only 14 follow. Closing the socket at
                    // the end of the try then cuts the body off mid-read.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 100\r\n\r\n{\"status_code\"".getBytes());
                    s.getOutputStream().flush();
                } catch (IOException e) {
                }
            }
        });
        // As a daemon thread it cannot keep the JVM alive if accept never returns.
        reply.setDaemon(true);
        reply.start();
        // Pointing Config.SERVER at the cutting socket sends the app's login request there.
        Config.SERVER = "http://127.0.0.1:" + cut.getLocalPort();
        LoginActivity login = host.start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etUserName)).setText("alice");
        ((EditText) login.findViewById(R.id.etPwd)).setText("secret");
        login.findViewById(R.id.btnLogin).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // Waits at most 50 rounds of 100 ms, about five seconds, stopping early once the wait
        // dialog closes.
        for (int i = 0; i < 50 && wait.isShowing(); i++) {
            host.run(100);
        }
        // The listening socket is closed before the assertions, so it is released whether or not
        // they pass.
        cut.close();
        assertFalse(wait.isShowing());
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void loginReplyThatCannotBeReadIsReported() {
        OkHttpClient client = OkHttpClientManager.getInstance().getOkHttpClient();
        ReflectionHelpers.setField(OkHttpClientManager.getInstance(), "mOkHttpClient", client.newBuilder().addInterceptor(chain -> {
            if (!chain.request().url().encodedPath().endsWith("user/login")) {
                return chain.proceed(chain.request());
            }
            // Login requests get a well-formed 200 reply whose encrypted entity the app cannot
            // turn into a session; every other request still goes to the server.
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("application/json"),
                            "{\"status_code\":\"200\",\"message\":\"ok\",\"entity\":{\"msg_encrypt\":\"AAAA\"}}")).build();
        }).build());
        try {
            LoginActivity login = host.start(LoginActivity.class);
            ((EditText) login.findViewById(R.id.etUserName)).setText("alice");
            ((EditText) login.findViewById(R.id.etPwd)).setText("secret");
            login.findViewById(R.id.btnLogin).performClick();
            // The toast only appears after the reply has been handled on the main thread, so the
            // loop runs for up to about five seconds until any toast shows.
            for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
                host.run(100);
            }
            assertEquals("登录失败，请稍后重试", ShadowToast.getTextOfLatestToast());
            assertTrue(host.top() instanceof LoginActivity);
            assertFalse(SharedPreferencesUtils.isLoginSuccess());
        } finally {
            ReflectionHelpers.setField(OkHttpClientManager.getInstance(), "mOkHttpClient", client);
        }
    }
}
