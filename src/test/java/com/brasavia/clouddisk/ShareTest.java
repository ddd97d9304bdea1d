package com.brasavia.clouddisk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.clouddisk.activity.MainActivity;
import com.brasavia.clouddisk.activity.ShareGroupActivity;
import com.brasavia.clouddisk.activity.ShareUserActivity;
import com.brasavia.clouddisk.fragment.CloudFragment;
import com.brasavia.utils.SharedPreferencesUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ShareTest extends AppTest {
    private MainActivity main;

    @Test
    public void sharesFileByLinkWithPasswordAndExpiry() throws Exception {
        main = login("alice", "secret");
        put("0", "a.txt", "hello");
        View cloud = refresh(frag(main, CloudFragment.class));
        select(await(cloud, "a.txt"));
        main.findViewById(R.id.fmv).findViewById(R.id.llShare).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.tv_confirm_dialog).performClick();
        assertEquals("请输入分享标题", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.etTitle)).setText("T");
        ((EditText) d.findViewById(R.id.etPwd)).setText("1234");
        d.findViewById(R.id.tvShareDate).performClick();
        host.run(200);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
        assertEquals(tomorrow, ((TextView) d.findViewById(R.id.tvShareDate)).getText().toString());
        d.findViewById(R.id.tv_confirm_dialog).performClick();
        host.run(1000);
        assertFalse(d.isShowing());
        assertEquals("链接已经成功复制", ShadowToast.getTextOfLatestToast());
        JsonObject sh = api("GET", "share/list", null).getAsJsonObject().getAsJsonArray("datas").get(0).getAsJsonObject();
        assertEquals(sh.get("share_url").getAsString() + "    密码:1234", clip());
        JsonObject c = api("GET", "share/info?share_number=" + sh.get("share_number").getAsString(), null).getAsJsonObject()
                .getAsJsonObject("share_constraint");
        assertEquals("1234", c.get("password").getAsString());
        assertEquals(tomorrow, c.get("date").getAsString());
    }

    @Test
    public void sharesToGroupsAndUsers() throws Exception {
        main = login("alice", "secret");
        put("0", "a.txt", "hello");
        View cloud = refresh(frag(main, CloudFragment.class));
        select(await(cloud, "a.txt"));
        main.findViewById(R.id.fmv).findViewById(R.id.llShare).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.rb_share_group).performClick();
        ((EditText) d.findViewById(R.id.etTitle)).setText("G");
        d.findViewById(R.id.tv_confirm_dialog).performClick();
        assertEquals("请选择分享到", ShadowToast.getTextOfLatestToast());
        pickGroup(d);
        d.findViewById(R.id.tv_confirm_dialog).performClick();
        host.run(1000);
        assertEquals("分享完成", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());

        select(await(cloud, "a.txt"));
        main.findViewById(R.id.fmv).findViewById(R.id.llShare).performClick();
        d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.rb_share_group).performClick();
        pickGroup(d);
        d.findViewById(R.id.rb_share_user).performClick();
        ((EditText) d.findViewById(R.id.etTitle)).setText("U");
        d.findViewById(R.id.tvShareTo).performClick();
        ShareUserActivity u = host.runUntil(ShareUserActivity.class, 5000);
        ((EditText) u.findViewById(R.id.etSearch)).setText("b");
        select(await(u.findViewById(R.id.rvShareUser), "bob"));
        View picked = await(u.findViewById(R.id.rvUserSelected), "bob");
        row(picked).findViewById(R.id.rlDelete).performClick();
        host.run(200);
        assertEquals(0, ((RecyclerView) u.findViewById(R.id.rvUserSelected)).getAdapter().getItemCount());
        select(await(u.findViewById(R.id.rvShareUser), "bob"));
        u.findViewById(R.id.tvSure).performClick();
        back(u);
        assertEquals("bob;  ", ((TextView) d.findViewById(R.id.tvShareTo)).getText().toString());
        d.findViewById(R.id.tv_confirm_dialog).performClick();
        host.run(1000);
        assertEquals("分享完成", ShadowToast.getTextOfLatestToast());
        JsonArray list = api("GET", "share/list", null).getAsJsonObject().getAsJsonArray("datas");
        assertEquals("U user bob", summary(list.get(0)));
        assertEquals("G group team", summary(list.get(1)));
    }

    private void pickGroup(Dialog d) {
        d.findViewById(R.id.tvShareTo).performClick();
        ShareGroupActivity g = host.runUntil(ShareGroupActivity.class, 5000);
        select(await(g.findViewById(R.id.rvShareUser), "team"));
        g.findViewById(R.id.tvSure).performClick();
        back(g);
        assertEquals("team;  ", ((TextView) d.findViewById(R.id.tvShareTo)).getText().toString());
    }

    private static String summary(JsonElement share) {
        JsonObject o = share.getAsJsonObject();
        return o.get("share_title").getAsString() + " " + o.get("share_type").getAsString() + " "
                + o.getAsJsonArray("share_sharers").get(0).getAsJsonObject().get("sharer_name").getAsString();
    }

    // ---- helpers ----

    /** Hands a finished picker's result to the main screen, as Android does. */
    private void back(Activity picker) {
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        host.run(200);
    }

    private String clip() {
        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** A call of the logged-in user to the API server; returns the reply's entity. */
    private JsonElement api(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/v2/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-auth-token", SharedPreferencesUtils.getToken());
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        JsonObject r = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), UTF_8)).getAsJsonObject();
        assertEquals(r.toString(), "200", r.get("status_code").getAsString());
        return r.get("entity");
    }

    /** Uploads a text file into a cloud folder of the logged-in user through the server's upload API. */
    private void put(String folder, String name, String text) throws Exception {
        byte[] b = text.getBytes(UTF_8);
        JsonObject up = api("GET", "file/" + folder + "?disk_type=cloud&file_name=" + name + "&byte=" + b.length, null).getAsJsonObject();
        String url = up.getAsJsonArray("upload_params").get(0).getAsJsonArray().get(0).getAsJsonObject().get("value").getAsString();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write(b);
        assertEquals(200, c.getResponseCode());
        api("POST", "file/complete", "{\"upload_token\":\"" + up.get("upload_token").getAsString() + "\"}");
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T frag(FragmentActivity a, Class<T> type) {
        return (T) find(a.getSupportFragmentManager().getFragments(), type);
    }

    private static Fragment find(List<Fragment> list, Class<?> type) {
        for (Fragment f : list) {
            if (type.isInstance(f)) return f;
            Fragment c = find(f.getChildFragmentManager().getFragments(), type);
            if (c != null) return c;
        }
        return null;
    }

    /** Pulls the fragment's list down to refresh it; returns the fragment's view. */
    private View refresh(Fragment f) {
        ((BaseHeaderView) f.getView().findViewById(R.id.header)).startRefresh();
        return f.getView();
    }

    /** Waits until a shown text appears under root and returns its view. */
    private View await(View root, String text) {
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; host.run(100)) {
            View v = text(root, text);
            if (v != null) return v;
        }
        fail("not shown: " + text);
        return null;
    }

    static View text(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = text(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        return null;
    }

    /** The list row holding the view. */
    static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private void select(View inRow) {
        row(inRow).findViewById(R.id.rlSelect).performClick();
        host.run(100);
    }
}
