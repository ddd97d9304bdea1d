/*
 * Robolectric tests drive the sharing screens of the cloud-disk app against the ApiServer, with
 * alice sending shares and bob receiving them. Each test logs in, puts files and shares on the
 * server through the same HTTP API the app calls, then clicks through dialogs, pickers and lists.
 * It checks toasts, clipboard text, shown fields and the server's own records. The api helper
 * sends the token of whoever logged in last, and main must be set after every login because all
 * menu and fragment lookups start from it. Views are found by their visible text, each click lets
 * the app run for a set time through host, and every wait fails after eight seconds.
 */
package com.brasavia.clouddisk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.clouddisk.activity.FilePreviewActivity;
import com.brasavia.clouddisk.activity.MainActivity;
import com.brasavia.clouddisk.activity.MyShareFileActivity;
import com.brasavia.clouddisk.activity.SelectContent2Activity;
import com.brasavia.clouddisk.activity.SelectContentActivity;
import com.brasavia.clouddisk.activity.ShareGroupActivity;
import com.brasavia.clouddisk.activity.ShareToMeFileActivity;
import com.brasavia.clouddisk.activity.ShareToMeFileDetailActivity;
import com.brasavia.clouddisk.activity.ShareUserActivity;
import com.brasavia.clouddisk.fragment.CloudFragment;
import com.brasavia.clouddisk.fragment.MyShareFragment;
import com.brasavia.clouddisk.fragment.ShareFragment;
import com.brasavia.clouddisk.fragment.ShareToMeFragment;
import com.brasavia.utils.SharedPreferencesUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/** Sharing (J20–J31): alice shares from her disk, bob receives; files are put on the disk through the server's API. */
public class ShareTest extends AppTest {
    /**
     * Screen of the latest login; frag, menu, back and clip all read from it, so it is set again
     * after each login.
     */
    private MainActivity main;

    /**
     * A confirm with no title is refused by a toast and leaves the dialog open; once title,
     * password and expiry are set, the confirm closes the dialog and copies the link.
     */
    @Test
    public void sharesFileByLinkWithPasswordAndExpiry() throws Exception {
        main = login("alice", "secret");
        put("0", "a.txt", "hello");
        Dialog d = shareDialog();
        click(d.findViewById(R.id.tv_confirm_dialog));
        toast("请输入分享标题");
        setText(d.findViewById(R.id.etTitle), "T");
        setText(d.findViewById(R.id.etPwd), "1234");
        String date = pickDate(d);
        click(d.findViewById(R.id.tv_confirm_dialog));
        toast("链接已经成功复制");
        assertFalse(d.isShowing());
        // share/list puts the newest share first, so index 0 is the share just made.
        JsonObject sh = api("GET", "share/list", null).getAsJsonObject().getAsJsonArray("datas").get(0).getAsJsonObject();
        // The copied text is the share URL, four spaces, then the password after an ASCII colon.
        assertEquals(sh.get("share_url").getAsString() + "    密码:1234", clip());
        JsonObject c = info(sh.get("share_number").getAsString()).getAsJsonObject("share_constraint");
        assertEquals("1234 " + date, c.get("password").getAsString() + " " + c.get("date").getAsString());
    }

    /**
     * The second share picks a group, then switches to a user share; only bob must reach the
     * server, so the group choice is dropped when the type changes.
     */
    @Test
    public void sharesToGroupsAndUsers() throws Exception {
        main = login("alice", "secret");
        put("0", "a.txt", "hello");
        Dialog d = shareDialog();
        click(d.findViewById(R.id.rb_share_group));
        setText(d.findViewById(R.id.etTitle), "G");
        click(d.findViewById(R.id.tv_confirm_dialog));
        toast("请选择分享到");
        pickGroup(d, "team", "team;  ");
        click(d.findViewById(R.id.tv_confirm_dialog));
        toast("分享完成");
        assertFalse(d.isShowing());

        // groups picked, then the user changes to a user share (S-03)
        d = shareDialog();
        click(d.findViewById(R.id.rb_share_group));
        pickGroup(d, "team", "team;  ");
        click(d.findViewById(R.id.rb_share_user));
        setText(d.findViewById(R.id.etTitle), "U");
        click(d.findViewById(R.id.tvShareTo));
        ShareUserActivity u = host.runUntil(ShareUserActivity.class, 5000);
        setText(u.findViewById(R.id.etSearch), "b");
        // Selecting bob and then deleting him from the selected list must leave it empty, which
        // the count check below proves.
        tapTwice(row(await(u.findViewById(R.id.rvShareUser), "bob")).findViewById(R.id.rlSelect));
        tapTwice(row(await(u.findViewById(R.id.rvUserSelected), "bob")).findViewById(R.id.rlDelete));
        assertEquals(0, ((RecyclerView) u.findViewById(R.id.rvUserSelected)).getAdapter().getItemCount());
        select(await(u.findViewById(R.id.rvShareUser), "bob"));
        back(u);
        // Each chosen name is shown followed by a semicolon and two spaces.
        assertEquals("bob;  ", str(d.findViewById(R.id.tvShareTo)));
        click(d.findViewById(R.id.tv_confirm_dialog));
        toast("分享完成");
        JsonArray list = api("GET", "share/list", null).getAsJsonObject().getAsJsonArray("datas");
        // The newest share comes first, so the user share U leads the group share G; summary gives
        // title, type and first recipient.
        assertEquals("U user bob", summary(list.get(0)));
        assertEquals("G group team", summary(list.get(1)));
    }

    /**
     * Color.luminance runs from 0 for black to 1 for white, so below 0.3 means dark text; the
     * three type labels, the title field and the new-folder input field are checked.
     */
    @Test
    public void shareAndInputDialogTextsAreDarkOnTheirWhiteBackground() throws Exception {
        main = login("alice", "secret");
        put("0", "a.txt", "hello");
        Dialog d = shareDialog();
        for (int id : new int[]{R.id.rb_share_link, R.id.rb_share_user, R.id.rb_share_group, R.id.etTitle}) {
            assertTrue(Color.luminance(((TextView) d.findViewById(id)).getCurrentTextColor()) < 0.3f);
        }
        d.dismiss();
        click(frag(CloudFragment.class).getView().findViewById(R.id.rlAddFolder));
        assertTrue(Color.luminance(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.etDialogInput)).getCurrentTextColor()) < 0.3f);
    }

    /**
     * A search for TE in upper case must leave one row, team, so family drops out and the match
     * ignores case.
     */
    @Test
    public void groupSearchListsMatchingGroupsOnly() throws Exception {
        server.addGroup("family", "alice");
        main = login("alice", "secret");
        put("0", "a.txt", "hello");
        Dialog d = shareDialog();
        click(d.findViewById(R.id.rb_share_group));
        click(d.findViewById(R.id.tvShareTo));
        ShareGroupActivity g = host.runUntil(ShareGroupActivity.class, 5000);
        RecyclerView rv = g.findViewById(R.id.rvShareUser);
        await(rv, "family");
        TextView search = g.findViewById(R.id.etSearch);
        search.setText("TE");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> rv.getAdapter().getItemCount() == 1);
        await(rv, "team");
    }

    /**
     * 51 link shares give a first page of 50 with s50, the newest, on top; tapping the footer adds
     * the 51st and hides the footer.
     */
    @Test
    public void listsMySharesPageByPage() throws Exception {
        main = login("alice", "secret");
        String a = file("0", "a.txt");
        for (int i = 0; i < 51; i++) share("s" + i, "link", null, "", "", a);
        View f = shareTab();
        RecyclerView rv = f.findViewById(R.id.rvShare);
        assertNotNull(text(row(await(rv, "s50")), "链接分享"));
        assertEquals(50, rv.getAdapter().getItemCount());
        click(f.findViewById(R.id.footer));
        until(() -> rv.getAdapter().getItemCount() == 51);
        assertEquals(View.GONE, f.findViewById(R.id.footer).getVisibility());
        share("new", "user", "bob", "", "", a);
        ((BaseHeaderView) f.findViewById(R.id.header)).startRefresh();
        // After the refresh the list is back to one page: 52 shares exist but only 50 show, led by
        // the new user share.
        assertNotNull(text(row(await(rv, "new")), "用户分享"));
        assertEquals(50, rv.getAdapter().getItemCount());
    }

    /**
     * Opens a user share of the docs folder from its row, then the folder inside it, which lists
     * b.txt and a count of one.
     */
    @Test
    public void opensMyShareAndBrowsesItsFolder() throws Exception {
        main = login("alice", "secret");
        String docs = folder("docs");
        put(docs, "b.txt", "inside");
        share("S", "user", "bob", "", "", docs);
        View list = shareTab();
        click(row(await(list, "S")));
        MyShareFileActivity top = host.runUntil(MyShareFileActivity.class, 5000);
        assertEquals("S", title(top));
        click(row(await(top.findViewById(R.id.rvShare), "docs")));
        Activity inner = host.top();
        assertEquals("docs", title(inner));
        await(inner.findViewById(R.id.rvShare), "b.txt");
        assertEquals("总共1个文件", str(inner.findViewById(R.id.tvFileNum)));
        inner.finish();
        top.finish();
        // With both screens closed, open from the file menu on the selected share must reach the
        // same share screen.
        select(text(list, "S"));
        menu(R.id.llOpen);
        assertEquals("S", title(host.top()));
    }

    /**
     * The three shares cover a link with password and expiry, a link with neither, and a user
     * share.
     */
    @Test
    public void showsMyShareDetailsAndCopiesLink() throws Exception {
        main = login("alice", "secret");
        String a = file("0", "a.txt");
        share("L", "link", null, "pw", "2099-01-02", a);
        share("N", "link", null, "", "", a);
        share("U", "user", "bob", "", "", a);
        View list = shareTab();
        Activity d = detail(list, "L");
        assertEquals("链接分享", str(d.findViewById(R.id.tvShareType)));
        assertEquals("pw", str(d.findViewById(R.id.tvSharePwd)));
        assertEquals("2099-01-02", str(d.findViewById(R.id.tvShareDate)));
        String link = str(d.findViewById(R.id.tvShareLink));
        assertTrue(link, link.startsWith(server.url() + "/s/"));
        click(d.findViewById(R.id.tvShareLink));
        toast("链接已经成功复制");
        // Here the copy puts a full-width colon after the password label, unlike the ASCII colon
        // of the share dialog.
        assertEquals(link + "    密码：pw", clip());
        d.finish();
        d = detail(list, "N");
        // Without a password or expiry the detail screen shows fixed placeholder texts, and a user
        // share hides the link row.
        assertEquals("无密码", str(d.findViewById(R.id.tvSharePwd)));
        assertEquals("不限制", str(d.findViewById(R.id.tvShareDate)));
        d.finish();
        d = detail(list, "U");
        assertEquals("用户分享", str(d.findViewById(R.id.tvShareType)));
        assertEquals("bob", str(d.findViewById(R.id.tvShareTo)));
        assertEquals(View.GONE, d.findViewById(R.id.llShareLink).getVisibility());
    }

    /**
     * The link share's dialog opens with its password filled in; the new password and picked date
     * must both reach the server.
     */
    @Test
    public void editsSharePasswordExpiryAndRecipients() throws Exception {
        main = login("alice", "secret");
        server.addGroup("crew", "alice");
        String a = file("0", "a.txt");
        String l = share("L", "link", null, "pw", "", a);
        String g = share("G", "group", "team", "", "", a);
        View list = shareTab();
        Dialog d = edit(list, "L");
        assertEquals("pw", str(d.findViewById(R.id.etPwd)));
        setText(d.findViewById(R.id.etPwd), "new");
        String date = pickDate(d);
        click(d.findViewById(R.id.tv_confirm_dialog));
        toast("分享编辑已完成");
        assertFalse(d.isShowing());
        JsonObject c = info(l).getAsJsonObject("share_constraint");
        assertEquals("new " + date, c.get("password").getAsString() + " " + c.get("date").getAsString());

        // The group share's dialog opens with team shown; unticking it empties the recipients,
        // which the confirm refuses, and picking crew then replaces team on the server.
        d = edit(list, "G");
        assertEquals("team;  ", str(d.findViewById(R.id.tvShareTo)));
        pickGroup(d, "team", ""); // the picker shows team ticked (S-04); the tap unticks it
        click(d.findViewById(R.id.tv_confirm_dialog));
        toast("请选择分享到");
        pickGroup(d, "crew", "crew;  ");
        click(d.findViewById(R.id.tv_confirm_dialog));
        toast("分享编辑已完成");
        assertEquals("G group crew", summary(info(g)));
    }

    /**
     * Two shares are selected together and deleted through the confirm dialog's right button.
     */
    @Test
    public void cancelsMyShares() throws Exception {
        main = login("alice", "secret");
        String a = file("0", "a.txt");
        share("A", "link", null, "", "", a);
        share("B", "user", "bob", "", "", a);
        View list = shareTab();
        select(await(list, "A"));
        select(text(list, "B"));
        menu(R.id.llDelete);
        Dialog c = ShadowDialog.getLatestDialog();
        assertEquals("确定要删除吗？", str(c.findViewById(R.id.tvDialogMsg)));
        click(c.findViewById(R.id.tvDialogRight));
        // The empty-list message shows only once both shares are gone, which the server's empty
        // list then confirms.
        await(list, "您还没有分享过文件");
        assertEquals(0, api("GET", "share/list", null).getAsJsonObject().getAsJsonArray("datas").size());
    }

    /**
     * Both shares were made by alice, so her name shows in each row of bob's list.
     */
    @Test
    public void listsSharesSentToMe() throws Exception {
        View list = sharedWithBob();
        assertNotNull(text(row(await(list, "S")), "alice"));
        assertNotNull(text(row(text(list, "G")), "alice"));
    }

    /**
     * S holds a.txt and the docs folder, so its screen counts two files; opening docs and tapping
     * b.txt must start a preview whose URL points at the server's view path.
     */
    @Test
    public void opensBrowsesAndPreviewsShareSentToMe() throws Exception {
        View list = sharedWithBob();
        tapTwice(row(await(list, "S")).findViewById(R.id.rlSelect));
        menu(R.id.llOpen);
        Activity top = host.top();
        assertEquals("S", title(top));
        select(await(top.findViewById(R.id.rvShare), "docs"));
        assertEquals("总共2个文件", str(top.findViewById(R.id.tvFileNum)));
        click(top.findViewById(R.id.fileMenuView).findViewById(R.id.llOpen));
        Activity inner = host.top();
        assertEquals("docs", title(inner));
        click(row(await(inner.findViewById(R.id.rvShare), "b.txt")));
        String url = host.runUntil(FilePreviewActivity.class, 5000).getIntent().getStringExtra("Url");
        assertTrue(url, url.startsWith(server.url() + "/view/"));
        host.top().finish();
        // the menu's open on a file (S-19)
        select(await(inner.findViewById(R.id.rvShare), "b.txt"));
        click(inner.findViewById(R.id.fileMenuView).findViewById(R.id.llOpen));
        assertNotNull(host.runUntil(FilePreviewActivity.class, 5000));
    }

    /**
     * A folder is refused for download; a.txt downloads into the save folder, and its content is
     * its own name because file uploaded it with text equal to the name.
     */
    @Test
    public void downloadsFromShareSentToMe() throws Exception {
        Activity s = openShare(sharedWithBob());
        select(await(s.findViewById(R.id.rvShare), "docs"));
        click(s.findViewById(R.id.fileMenuView).findViewById(R.id.llDownload));
        toast("文件夹不支持下载");
        File f = new File(SharedPreferencesUtils.getSavePosition(), "a.txt");
        f.delete(); // the download folder outlives each test
        select(text(s.findViewById(R.id.rvShare), "a.txt"));
        click(s.findViewById(R.id.fileMenuView).findViewById(R.id.llDownload));
        toast("已加入到下载任务列表中");
        until(f::exists);
        assertEquals("a.txt", new String(Files.readAllBytes(f.toPath()), UTF_8));
    }

    /**
     * Saves b.txt from inside the shared docs folder into a new folder, mine, made in the picker
     * on bob's disk.
     */
    @Test
    public void savesSharedFileIntoChosenFolder() throws Exception {
        Activity s = openShare(sharedWithBob());
        click(row(await(s.findViewById(R.id.rvShare), "docs")));
        Activity inner = host.top();
        select(await(inner.findViewById(R.id.rvShare), "b.txt"));
        click(inner.findViewById(R.id.fileMenuView).findViewById(R.id.llSaveTo));
        click(host.runUntil(SelectContent2Activity.class, 5000).findViewById(R.id.rlMyCloudDisk));
        Activity pick = host.runUntil(SelectContentActivity.class, 5000);
        click(pick.findViewById(R.id.tvAddFolder));
        input("mine");
        click(row(await(pick.findViewById(R.id.rvCloudDisk), "mine")));
        pick = host.top();
        assertEquals("保存", str(pick.findViewById(R.id.tvUpload)));
        click(pick.findViewById(R.id.tvUpload));
        toast("已保存到云盘");
        assertTrue(host.top() == inner);
        // the screen the save started from drops its selection (S-07)
        assertEquals(View.GONE, inner.findViewById(R.id.llSelect).getVisibility());
        // The server stores the name without its extension, so the saved b.txt lists as b.
        assertEquals("b", api("GET", "folder/content/" + file("0", "mine") + "?disk_type=cloud", null).getAsJsonObject()
                .getAsJsonArray("datas").get(0).getAsJsonObject().get("name").getAsString());
    }

    /**
     * G was made by alice with a fixed expiry, and the detail screen must show both.
     */
    @Test
    public void showsDetailsOfShareSentToMe() throws Exception {
        View list = sharedWithBob();
        select(await(list, "G"));
        menu(R.id.llShareDetail);
        Activity d = host.runUntil(ShareToMeFileDetailActivity.class, 5000);
        await(d.getWindow().getDecorView(), "G");
        assertEquals("alice", str(d.findViewById(R.id.tvCreater)));
        assertEquals("2099-01-02", str(d.findViewById(R.id.tvShareDate)));
    }

    /**
     * Removing S must leave G; share/user/list, called with bob's token, then holds one share.
     */
    @Test
    public void removesShareSentToMe() throws Exception {
        View list = sharedWithBob();
        select(await(list, "S"));
        menu(R.id.llDelete);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogRight));
        until(() -> text(list, "S") == null && text(list, "G") != null);
        assertEquals(1, api("GET", "share/user/list", null).getAsJsonObject().getAsJsonArray("datas").size());
    }

    // ---- helpers ----

    /** alice shares a.txt and a folder docs (made in the app, holding b.txt) with bob, and a.txt with team; then bob logs in. */
    private View sharedWithBob() throws Exception {
        // docs is made through the new-folder dialog as a user would, b.txt goes into it, and file
        // uploads a.txt with a.txt as its content.
        main = login("alice", "secret");
        String docs = folder("docs");
        put(docs, "b.txt", "inside");
        String a = file("0", "a.txt");
        // S carries two items, a.txt and docs, which is why its screen counts two files.
        share("S", "user", "bob", "", "", a, docs);
        share("G", "group", "team", "", "2099-01-02", a);
        // From here api calls use bob's token and main is bob's screen.
        main = login("bob", "secret");
        shareTab();
        // rlTable2 switches the share tab to the list of shares sent to the logged-in user.
        click(frag(ShareFragment.class).getView().findViewById(R.id.rlTable2));
        return frag(ShareToMeFragment.class).getView();
    }

    /**
     * Tapping the row of S opens its file screen, whose title must be the share title.
     */
    private Activity openShare(View list) {
        click(row(await(list, "S")));
        Activity s = host.runUntil(ShareToMeFileActivity.class, 5000);
        assertEquals("S", title(s));
        return s;
    }

    /** Selects a.txt in the cloud list and opens the share dialog from the file menu. */
    private Dialog shareDialog() {
        // The pull refresh makes the cloud list show files put on the server through the API after
        // the list first loaded.
        Fragment cloud = frag(CloudFragment.class);
        ((BaseHeaderView) cloud.getView().findViewById(R.id.header)).startRefresh();
        select(await(cloud.getView(), "a.txt"));
        menu(R.id.llShare);
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the group in the group picker and hands the choice back to the open dialog. */
    private void pickGroup(Dialog d, String group, String shown) {
        // shown is the recipients text expected after the picker closes; an empty string means the
        // tap unticked a group already ticked.
        click(d.findViewById(R.id.tvShareTo));
        ShareGroupActivity g = host.runUntil(ShareGroupActivity.class, 5000);
        tapTwice(row(await(g.findViewById(R.id.rvShareUser), group)).findViewById(R.id.rlSelect));
        back(g);
        assertEquals(shown, str(d.findViewById(R.id.tvShareTo)));
    }

    /**
     * Opens the share tab of the main screen and returns the view of the list of own shares.
     */
    private View shareTab() {
        click(main.findViewById(R.id.llShare));
        return frag(MyShareFragment.class).getView();
    }

    /**
     * Opens the detail screen of a share and waits until it shows the share title.
     */
    private Activity detail(View list, String share) {
        select(await(list, share));
        menu(R.id.llShareDetail);
        Activity d = host.top();
        await(d.getWindow().getDecorView(), share);
        // Selecting the share again unticks it, so the list has nothing selected for the next
        // detail or menu call.
        select(text(list, share));
        return d;
    }

    /**
     * Leaves the share selected and returns the edit dialog the menu opened.
     */
    private Dialog edit(View list, String share) {
        select(await(list, share));
        menu(R.id.llEdit);
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the first date the picker offers (tomorrow); returns it as shown. */
    private String pickDate(Dialog d) {
        click(d.findViewById(R.id.tvShareDate));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // 86400000 ms is 24 × 60 × 60 × 1000, one day after now, formatted as year-month-day like
        // the dialog's date field.
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
        assertEquals(tomorrow, str(d.findViewById(R.id.tvShareDate)));
        return tomorrow;
    }

    /** Creates a folder in the cloud list as the user does; returns its number. */
    private String folder(String name) throws Exception {
        // The folder's number is read back from the root listing by file, since creation through
        // the app returns none.
        View cloud = frag(CloudFragment.class).getView();
        click(cloud.findViewById(R.id.rlAddFolder));
        input(name);
        await(cloud, name);
        return file("0", name);
    }

    /**
     * Fills the latest dialog's input field and confirms it with the right button.
     */
    private void input(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        setText(d.findViewById(R.id.etDialogInput), text);
        click(d.findViewById(R.id.tvDialogRight));
    }

    /**
     * Clicks an item of the file menu shown on the main screen.
     */
    private void menu(int id) {
        click(main.findViewById(R.id.fmv).findViewById(id));
    }

    /** Hands a picker's choice back to the main screen as Android does. */
    private void back(Activity picker) {
        click(picker.findViewById(R.id.tvSure));
        // Robolectric hands no result back by itself, so the picker's result code and intent are
        // given to main here; the pause lets the open dialog update its recipients.
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        host.run(200);
    }

    /**
     * Reads the first item of the clipboard's primary clip as text.
     */
    private String clip() {
        return ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Joins title, type and first sharer name, giving for example "U user bob".
     */
    private static String summary(JsonElement share) {
        JsonObject o = share.getAsJsonObject();
        return o.get("share_title").getAsString() + " " + o.get("share_type").getAsString() + " "
                + o.getAsJsonArray("share_sharers").get(0).getAsJsonObject().get("sharer_name").getAsString();
    }

    /**
     * share_number goes in the query; the entity holds share_constraint and the fields summary
     * reads.
     */
    private JsonObject info(String share) throws Exception {
        return api("GET", "share/info?share_number=" + share, null).getAsJsonObject();
    }

    /** The number of an item in a cloud folder of the logged-in user; a missing file is uploaded (text = its name). */
    private String file(String folder, String name) throws Exception {
        // Folder "0" is the root of the cloud disk; an entry matches by its bare name or by name,
        // dot and file_ext, so name a with ext txt matches a.txt.
        for (JsonElement e : api("GET", "folder/content/" + folder + "?disk_type=cloud", null).getAsJsonObject().getAsJsonArray("datas")) {
            JsonObject o = e.getAsJsonObject();
            String n = o.get("name").getAsString();
            if (name.equals(n) || name.equals(n + "." + o.get("file_ext").getAsString())) return o.get("number").getAsString();
        }
        // A missing item is uploaded with its name as content, then the folder is read again for
        // the new number.
        put(folder, name, name);
        return file(folder, name);
    }

    /**
     * items are resource numbers; a null target gives an empty sharer list, as for link shares,
     * and empty password or date strings set no constraint. Returns the new share_number.
     */
    private String share(String title, String type, String target, String password, String date, String... items) throws Exception {
        JsonObject b = new JsonObject();
        b.addProperty("share_title", title);
        b.addProperty("share_type", type);
        b.add("resource_list", new Gson().toJsonTree(items));
        b.add("sharer_target_number", new Gson().toJsonTree(target == null ? new String[0] : new String[]{target}));
        JsonObject c = new JsonObject();
        c.addProperty("password", password);
        c.addProperty("date", date);
        b.add("share_constraint", c);
        return api("POST", "share/create", b.toString()).getAsJsonObject().get("share_number").getAsString();
    }

    /** A call of the logged-in user to the API server; returns the reply's entity. */
    private JsonElement api(String method, String path, String body) throws Exception {
        // Calls go to /api/v2 on the server with the stored token, so they act as the user who
        // logged in last.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/v2/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-auth-token", SharedPreferencesUtils.getToken());
        // Only a non-null body turns on output and writes it as UTF-8 JSON.
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        JsonObject r = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), UTF_8)).getAsJsonObject();
        // The server's status_code lives in the JSON body, so a failure is caught here, with the
        // whole reply as the message.
        assertEquals(r.toString(), "200", r.get("status_code").getAsString());
        return r.get("entity");
    }

    /** Uploads a text file into a cloud folder through the server's upload API (MOSS, one chunk). */
    private void put(String folder, String name, String text) throws Exception {
        // Upload takes three calls in order: ask for upload parameters with the byte count, PUT
        // the bytes to the given URL, then complete with the upload token.
        byte[] b = text.getBytes(UTF_8);
        JsonObject up = api("GET", "file/" + folder + "?disk_type=cloud&file_name=" + name + "&byte=" + b.length, null).getAsJsonObject();
        // The first value of the first parameter group is the URL the bytes are PUT to.
        String url = up.getAsJsonArray("upload_params").get(0).getAsJsonArray().get(0).getAsJsonObject().get("value").getAsString();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write(b);
        assertEquals(200, c.getResponseCode());
        api("POST", "file/complete", "{\"upload_token\":\"" + up.get("upload_token").getAsString() + "\"}");
    }

    /**
     * Searches the fragments of main, including nested ones, for the first of the given class.
     */
    private Fragment frag(Class<?> type) {
        return find(main.getSupportFragmentManager().getFragments(), type);
    }

    /**
     * Depth-first: each fragment is checked, then its child fragments, before the next; null when
     * none matches.
     */
    private static Fragment find(List<Fragment> list, Class<?> type) {
        for (Fragment f : list) {
            Fragment c = type.isInstance(f) ? f : find(f.getChildFragmentManager().getFragments(), type);
            if (c != null) return c;
        }
        return null;
    }

    /** Clicks as the user does and lets the app answer. */
    private void click(View v) {
        // The 300 ms pause lets the app's handlers, network replies and new screens come in before
        // the next step.
        v.performClick();
        host.run(300);
    }

    /**
     * The short pause lets the list settle; the row's select area is clicked, toggling its tick.
     */
    private void select(View inRow) {
        host.run(100);
        click(row(inRow).findViewById(R.id.rlSelect));
    }

    /** A quick second tap, before the list is laid out again, is dropped: the first one counts. */
    private void tapTwice(View v) {
        // The pause lets the row settle before the pair of taps; the test then relies on only one
        // of them taking effect.
        host.run(100);
        v.performClick();
        click(v);
    }

    /**
     * Checks the condition, runs the app 100 ms between checks, and fails once eight seconds have
     * passed.
     */
    private void until(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 8000; !done.getAsBoolean(); host.run(100))
            if (System.currentTimeMillis() > end) fail("timed out");
    }

    /** Waits for the toast; later waits see only newer toasts. */
    private void toast(String text) {
        // Resetting keeps a later wait for the same text, such as two share-done toasts in a row,
        // from matching this one.
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** Waits until a shown text appears under root and returns its view. */
    private View await(View root, String text) {
        // Searches again after each 100 ms of app time and fails with the text after eight
        // seconds.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; host.run(100)) {
            View v = text(root, text);
            if (v != null) return v;
        }
        fail("not shown: " + text);
        return null;
    }

    /**
     * Depth-first search for a shown TextView whose whole text equals the given text; hidden views
     * never match.
     */
    private static View text(View v, String text) {
        if (v instanceof TextView && v.isShown() && str(v).equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = text(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }

    /** The list row holding the view. */
    private static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        // Climbs parents until the parent is a RecyclerView, so the row's child views can be found
        // by id.
        return v;
    }

    /**
     * Casts to TextView; used for text fields and labels alike.
     */
    private static String str(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Sets text directly, without key events.
     */
    private static void setText(View v, String text) {
        ((TextView) v).setText(text);
    }

    /**
     * Reads the screen's title bar text.
     */
    private static String title(Activity a) {
        return str(a.findViewById(R.id.tvTitle));
    }

    /** Selects the share, then the list is reloaded with the network gone: it is empty, the menu still shows. */
    private void reloadFailsWhileSelected(View list, String share) {
        // The server is stopped and never restarted here, so the rest of the test runs with no
        // network.
        select(await(list, share));
        server.stop(); // the network goes away
        // Switching to another tab and back reloads the share list, which fails and leaves it
        // empty while the file menu stays visible.
        click(main.findViewById(R.id.llBackup));
        click(main.findViewById(R.id.llShare));
        assertNull(text(list, share));
        assertEquals(View.VISIBLE, main.findViewById(R.id.fmv).getVisibility());
    }

    /**
     * With the list empty, open and detail must not start any screen, so main stays on top.
     */
    @Test
    public void menuOfSharesSentToMeDoesNothingOnceAFailedReloadEmptiedTheList() throws Exception {
        reloadFailsWhileSelected(sharedWithBob(), "S");
        menu(R.id.llOpen);
        menu(R.id.llShareDetail);
        assertSame(main, host.top());
    }

    /**
     * Open, edit and detail on the emptied list must all do nothing; main stays on top.
     */
    @Test
    public void menuOfMySharesDoesNothingOnceAFailedReloadEmptiedTheList() throws Exception {
        main = login("alice", "secret");
        share("A", "link", null, "", "", file("0", "a.txt"));
        reloadFailsWhileSelected(shareTab(), "A");
        menu(R.id.llOpen);
        menu(R.id.llEdit);
        menu(R.id.llShareDetail);
        assertSame(main, host.top());
    }

    /**
     * For the sender's list and then bob's list, a footer load made offline fails, and a second
     * tap once the server is back must still add the 51st share.
     */
    @Test
    public void aPageOfSharesThatFailedToLoadIsAskedForAgain() throws Exception {
        main = login("alice", "secret");
        String a = file("0", "a.txt");
        for (int i = 0; i < 51; i++) share("s" + i, "user", "bob", "", "", a);
        View mine = shareTab();
        RecyclerView rv = mine.findViewById(R.id.rvShare);
        await(rv, "s50");
        loadWhileOffline(mine);
        click(mine.findViewById(R.id.footer));
        until(() -> rv.getAdapter().getItemCount() == 51);

        main = login("bob", "secret");
        shareTab();
        click(frag(ShareFragment.class).getView().findViewById(R.id.rlTable2));
        View toMe = frag(ShareToMeFragment.class).getView();
        RecyclerView rv2 = toMe.findViewById(R.id.rvShare);
        await(rv2, "s50");
        loadWhileOffline(toMe);
        click(toMe.findViewById(R.id.footer));
        until(() -> rv2.getAdapter().getItemCount() == 51);
    }

    /** Taps the list's footer while the server is unreachable, then brings the server back. */
    private void loadWhileOffline(View list) throws Exception {
        // The same port keeps the server address the app already uses working after the restart.
        int port = server.port();
        server.stop();
        click(list.findViewById(R.id.footer));
        // The same users come back with the same server folder, and the team group is added again
        // for the new server.
        server = ApiServer.start(port, new File(tmp.getRoot(), "server"), "alice:secret:MOSS", "bob:secret:OpenStack");
        server.addGroup("team", "alice", "bob");
    }
}
