/*
 * Hosts the main screen, where a bottom tab bar and a ViewPager switch between four fragments:
 * CloudFragment, BackUpFragment, ShareFragment and MoreFragment. It also holds a selection bar and
 * a FileMenuView, which fragments open and close through showMenu and hideMenu. onCreate builds
 * the tabs and pager and fetches the server chunk size. It then starts a once-a-second timer that
 * toggles a task dot on the cloud and backup fragments, and starts and binds the download, upload
 * and backup services. Binders arrive through the connected...Service callbacks and are forwarded
 * to the fragments. A back press first walks a fragment's folders up to its root, then needs a
 * second press within two seconds to close every activity.
 */
package com.brasavia.clouddisk.activity;

import com.brasavia.Config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brasavia.ActivityTaskManager;
import com.brasavia.MyApplication;
import com.brasavia.adapter.MainFragmentAdapter;
import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.fragment.BackUpFragment;
import com.brasavia.clouddisk.fragment.CloudFragment;
import com.brasavia.clouddisk.fragment.MoreFragment;
import com.brasavia.clouddisk.fragment.ShareFragment;
import com.brasavia.clouddisk.service.BackupService;
import com.brasavia.clouddisk.service.DownloadService;
import com.brasavia.clouddisk.service.UploadService;
import com.brasavia.clouddisk.service.VersionUpdateService;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.ui.FileMenuView;
import com.brasavia.ui.NoScrollViewPager;
import com.brasavia.utils.DialogUtils;
import com.brasavia.utils.NetworkUtils;
import com.brasavia.utils.SharedPreferencesUtils;
import com.brasavia.utils.ToastUtil;
import com.havik.base.BaseFragment;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Set by the first back press at a root and cleared by a timer 2000 ms later; a back press
     * while it is true closes all activities.
     */
    private boolean isExit;

    private MainFragmentAdapter mainFragmentAdapter;
    private CloudFragment cloudFragment;
    private BackUpFragment backUpFragment;
    private ShareFragment shareFragment;
    private MoreFragment moreFragment;

    private NoScrollViewPager vpMain;

    private LinearLayout llCloud;
    private ImageView ivCloud;
    private TextView tvCloud;
    private LinearLayout llBackup;
    private ImageView ivBackup;
    private TextView tvBackup;
    private LinearLayout llShare;
    private ImageView ivShare;
    private TextView tvShare;
    private LinearLayout llMore;
    private ImageView ivMore;
    private TextView tvMore;
    private LinearLayout llAdd;


    private LinearLayout llSelect;
    private TextView tvCancel;
    private TextView tvSelectDesc;
    private TextView tvSelectAll;

    private FileMenuView fmv;

    /**
     * Pages in pager order; positions 0 to 3 are the indexes that onClick, onTableClick,
     * onTableSelected and onBackPressed switch on.
     */
    private ArrayList<BaseFragment> fragmentList = new ArrayList<>();

    private boolean first = true;
    private boolean first2 = true;

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public boolean isFirst2() {
        return first2;
    }

    public void setFirst2(boolean first2) {
        this.first2 = first2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initTableView must run before init, because init ends with onTableSelected(0), which
        // needs the tab icons and labels already looked up.
        initTableView();
        init();
        initSysInfo();
        // Starts the badge timer; until all three binders are connected, each tick does nothing.
        refreshTaskPoint();

        // Each service is both started, so it keeps running apart from this binding, and bound
        // through the shared serviceConnection; the binders come back through the
        // connected...Service callbacks.
        Intent intent = new Intent(MainActivity.this, DownloadService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        Intent intent2 = new Intent(MainActivity.this, UploadService.class);
        startService(intent2);
        bindService(intent2, serviceConnection, Context.BIND_AUTO_CREATE);

        Intent intent3 = new Intent(MainActivity.this, BackupService.class);
        startService(intent3);
        bindService(intent3, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void connectedDownloadService(DownloadService.DownloadBinder downloadBinder) {
        // Binding finishes after onCreate has already created the fragments, so both file-list
        // fragments exist when the binder is passed on.
        super.connectedDownloadService(downloadBinder);
        cloudFragment.connectedDownloadService(downloadBinder);
        backUpFragment.connectedDownloadService(downloadBinder);
    }

    @Override
    public void connectedVersionUpdateService(VersionUpdateService.DownloadBinder downloadBinder) {
        super.connectedVersionUpdateService(downloadBinder);
        moreFragment.connectedVersionUpdateService(downloadBinder);
    }

    /**
     * Reads chunk_size from the server info and stores it only when it is positive. For example,
     * {"chunk_size": 1048576} stores 1048576, while {"chunk_size": 0} stores nothing and only
     * shows the long toast. A missing key or malformed JSON throws inside the try and changes
     * nothing.
     */
    private void initSysInfo(){
        new OkHttpRequest.Builder()
                .url(Config.SERVER + "/api/v2/info")
                .get(new BaseNetCallBack(this) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if(jsonObject.getLong("chunk_size") > 0){
                                SharedPreferencesUtils.setChunkSize(jsonObject.getLong("chunk_size"));
                            }else{
                                ToastUtil.showLongToast(MainActivity.this, "存储块大小配置错误！");
                            }
                        }catch (Exception e){
                            e.getMessage();
                        }
                    }

                });
    }


    /**
     * Looks up the selection bar and menu, creates the four fragments once, and hands the list to
     * the adapter. Page changes from the pager go to onTableSelected, so the tab highlight follows
     * the pager.
     */
    private void init() {

        llSelect = findViewById(R.id.llSelect);
        tvCancel = findViewById(R.id.tvCancel);
        tvSelectDesc = findViewById(R.id.tvSelectDesc);
        tvSelectAll = findViewById(R.id.tvSelectAll);

        fmv = findViewById(R.id.fmv);

        vpMain = findViewById(R.id.vpMain);
        cloudFragment = new CloudFragment();
        backUpFragment = new BackUpFragment();
        shareFragment = new ShareFragment();
        moreFragment = new MoreFragment();

        fragmentList.add(cloudFragment);
        fragmentList.add(backUpFragment);
        fragmentList.add(shareFragment);
        fragmentList.add(moreFragment);

        mainFragmentAdapter = new MainFragmentAdapter(this, getSupportFragmentManager(), fragmentList);
        vpMain.setAdapter(mainFragmentAdapter);
        vpMain.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onTableSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Applied explicitly because ViewPager does not report onPageSelected for the page it
        // starts on.
        onTableSelected(0);

        tvCancel.setOnClickListener(this);
        tvSelectAll.setOnClickListener(this);
    }


    /**
     * Sets the menu type, shows both the menu and the selection bar, and writes the count into the
     * label; size 3 shows 已选中3个文件.
     */
    public void showMenu(int menuType, int size) {
        fmv.setMenuType(menuType);
        fmv.setVisibility(View.VISIBLE);
        llSelect.setVisibility(View.VISIBLE);
        tvSelectDesc.setText("已选中" + size + "个文件");
    }

    /**
     * Hides both views together, so the selection bar and the menu never stay visible apart.
     */
    public void hideMenu() {
        fmv.setVisibility(View.GONE);
        llSelect.setVisibility(View.GONE);
    }

    public void refreshData() {
        cloudFragment.onRefresh(null);
    }

    /**
     * Refreshes the cloud and backup fragments; the null checks let it run even before init has
     * created them.
     */
    public void refreshData2(){
        if(null != cloudFragment){
            cloudFragment.onRefreshData2();
        }
        if(null != backUpFragment){
            backUpFragment.onRefreshData2();
        }
    }

    public void setOnClickListener(FileMenuView.OnClickListener onClickListener) {
        fmv.setOnClickListener(onClickListener);
    }


    private void initTableView() {

        llCloud = findViewById(R.id.llCloud);
        ivCloud = findViewById(R.id.ivCloud);
        tvCloud = findViewById(R.id.tvCloud);
        llBackup = findViewById(R.id.llBackup);
        ivBackup = findViewById(R.id.ivBackup);
        tvBackup = findViewById(R.id.tvBackup);
        llShare = findViewById(R.id.llShare);
        ivShare = findViewById(R.id.ivShare);
        tvShare = findViewById(R.id.tvShare);
        llMore = findViewById(R.id.llMore);
        ivMore = findViewById(R.id.ivMore);
        tvMore = findViewById(R.id.tvMore);
        llAdd = findViewById(R.id.llAdd);

        llCloud.setOnClickListener(this);
        llBackup.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llMore.setOnClickListener(this);
        llAdd.setOnClickListener(this);
    }

    /**
     * Every click lands here. Cancel and select-all act on the fragment of the current page, pages
     * 0 to 2 only, so on page 3 they do nothing. Every click, these two included, is then passed
     * to onTableClick, which ignores ids it does not handle.
     */
    @Override
    public void onClick(View v) {

            int i = vpMain.getCurrentItem();
            switch (v.getId()) {
                case R.id.tvCancel:
                    switch (i) {
                        case 0:
                            cloudFragment.cancelSelect();
                            break;
                        case 1:
                            backUpFragment.cancelSelect();
                            break;
                        case 2:
                            shareFragment.cancelSelect();
                            break;
                    }
                    break;
                case R.id.tvSelectAll:
                    switch (i) {
                        case 0:
                            cloudFragment.selectAll();
                            break;
                        case 1:
                            backUpFragment.selectAll();
                            break;
                        case 2:
                            shareFragment.selectAll();
                            break;
                    }
                    break;
                default:
                    break;
            }

        onTableClick(v);
    }

    /**
     * Tapping the tab of the page already shown calls onRefreshData on its fragment, while
     * arriving from another page calls onRefreshData2 before switching. The share tab refreshes
     * only when arriving from another page, and the more tab only switches.
     */
    private void onTableClick(View view) {
        switch (view.getId()) {
            case R.id.llCloud:
                if(vpMain.getCurrentItem() == 0){
                    cloudFragment.onRefreshData();
                }else{
                    cloudFragment.onRefreshData2();
                }
                vpMain.setCurrentItem(0);
                break;
            case R.id.llBackup:
                if(vpMain.getCurrentItem() == 1){
                    backUpFragment.onRefreshData();
                }else{
                    backUpFragment.onRefreshData2();
                }
                vpMain.setCurrentItem(1);
                break;
            case R.id.llShare:
                if(vpMain.getCurrentItem() != 2){
                    shareFragment.onRefreshData();
                }
                vpMain.setCurrentItem(2);
                break;
            case R.id.llMore:
                vpMain.setCurrentItem(3);
                break;
            case R.id.llAdd:
                // Blocks upload when NetworkUtils reports type 5 and
                // SharedPreferencesUtils.isEnableWifi() is true. The dialog's first button closes
                // it and selects page 3; the second button only closes it.
                if (NetworkUtils.getNetworkType(MyApplication.getInstance()) == 5 && SharedPreferencesUtils.isEnableWifi()) {
                    DialogUtils.showDialog(MainActivity.this, getString(R.string.wifi_tip), "去“更多”设置", "知道了", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogUtils.closeCommonDialog();
                            onTableSelected(3);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogUtils.closeCommonDialog();
                        }
                    });
                    return;
                }
                // The dialog text treats type -1 as having no network connection, so the upload
                // screen is not opened.
                if (NetworkUtils.getNetworkType(MyApplication.getInstance()) == -1) {
                    DialogUtils.showDialog(MainActivity.this, "网络未连接不能上传/下载");
                    return;
                }
                startActivity(new Intent(this, UploadCloudDiskActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Marks the chosen tab's icon as selected and colours its label colorButton, resets the other
     * three to textColor, and moves the pager. A call made again from onPageSelected finds the
     * page already current, and ViewPager does not report it a second time. Indexes outside 0 to 3
     * change nothing.
     */
    public void onTableSelected(int index) {
        switch (index) {
            case 0:
                ivCloud.setSelected(true);
                ivBackup.setSelected(false);
                ivShare.setSelected(false);
                ivMore.setSelected(false);
                tvCloud.setTextColor(getResources().getColor(R.color.colorButton));
                tvBackup.setTextColor(getResources().getColor(R.color.textColor));
                tvShare.setTextColor(getResources().getColor(R.color.textColor));
                tvMore.setTextColor(getResources().getColor(R.color.textColor));

                vpMain.setCurrentItem(0);
                break;
            case 1:
                ivCloud.setSelected(false);
                ivBackup.setSelected(true);
                ivShare.setSelected(false);
                ivMore.setSelected(false);
                tvCloud.setTextColor(getResources().getColor(R.color.textColor));
                tvBackup.setTextColor(getResources().getColor(R.color.colorButton));
                tvShare.setTextColor(getResources().getColor(R.color.textColor));
                tvMore.setTextColor(getResources().getColor(R.color.textColor));
                vpMain.setCurrentItem(1);
                break;
            case 2:
                ivCloud.setSelected(false);
                ivBackup.setSelected(false);
                ivShare.setSelected(true);
                ivMore.setSelected(false);
                tvCloud.setTextColor(getResources().getColor(R.color.textColor));
                tvBackup.setTextColor(getResources().getColor(R.color.textColor));
                tvShare.setTextColor(getResources().getColor(R.color.colorButton));
                tvMore.setTextColor(getResources().getColor(R.color.textColor));
                vpMain.setCurrentItem(2);
                break;
            case 3:
                ivCloud.setSelected(false);
                ivBackup.setSelected(false);
                ivShare.setSelected(false);
                ivMore.setSelected(true);
                tvCloud.setTextColor(getResources().getColor(R.color.textColor));
                tvBackup.setTextColor(getResources().getColor(R.color.textColor));
                tvShare.setTextColor(getResources().getColor(R.color.textColor));
                tvMore.setTextColor(getResources().getColor(R.color.colorButton));

                vpMain.setCurrentItem(3);
                // Leaving for the more page drops any file selection in the three file fragments,
                // since cancel and select-all have no target on page 3.
                cloudFragment.cancelSelect();
                backUpFragment.cancelSelect();
                shareFragment.cancelSelect();
                break;
            default:
                break;
        }
    }

    /**
     * Kept as a field so onDestroy can cancel it.
     */
    Timer refreshTimer;

    /**
     * The timer thread cannot touch views, so each tick posts its work to the UI thread. Starting
     * after a 1000 ms delay and repeating every 1000 ms, it shows the dot on both file fragments
     * while any of the three services reports a running task. It hides the dot when all three
     * report zero.
     */
    private void refreshTaskPoint() {
        refreshTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(null != downloadBinder && null != uploadBinder && null != backupBinder){
                            if(downloadBinder.getTaskingNum() == 0 && uploadBinder.getTaskingNum() == 0 && backupBinder.getTaskingNum() == 0){
                                if(null != cloudFragment)
                                    cloudFragment.showPoint(false);
                                if(null != backUpFragment)
                                    backUpFragment.showPoint(false);
                            }else{
                                if(null != cloudFragment)
                                    cloudFragment.showPoint(true);
                                if(null != backUpFragment)
                                    backUpFragment.showPoint(true);
                            }
                        }
                    }
                });
            }
        };
        refreshTimer.schedule(task, 1000, 1000);
    }


    /**
     * On pages 0 and 1, back first moves the fragment up one folder and counts toward exit only at
     * its root; pages 2 and 3 go straight to the double-press exit.
     */
    @Override
    public void onBackPressed() {

        switch (vpMain.getCurrentItem()) {
            case 0:
                if(!cloudFragment.isRoot()){
                    cloudFragment.backLast();
                }else{
                    exitBy2Click();
                }
                break;
            case 1:
                if(!backUpFragment.isRoot()){
                    backUpFragment.backLast();
                }else{
                    exitBy2Click();
                }
                break;
            default:
                exitBy2Click();
        }
    }

    /**
     * 连续按两次返回键就退出
     */
    protected void exitBy2Click() {
        // The first press schedules the 2000 ms reset on a fresh Timer. A second press before the
        // reset closes every activity through ActivityTaskManager, not just this one.
        Timer tExit = null;
        if (!isExit) {
            isExit = true; // 准备退出
            ToastUtil.showLongToast(MyApplication.getInstance(), "再按一次返回键，退出应用");
            tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                }
            }, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
        } else {
            ActivityTaskManager.getInstance().closeAllActivity();
        }
    }

    /**
     * Cancels the badge timer so no more ticks post to this activity, and sets the token-enable
     * preference back to true.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(null != refreshTimer){
            refreshTimer.cancel();
            refreshTimer = null;
        }
        SharedPreferencesUtils.setTokenEnable(true);
    }
}
