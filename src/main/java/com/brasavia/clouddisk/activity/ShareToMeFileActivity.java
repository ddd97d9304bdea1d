/*
 * Lists the files and folders inside one shared resource and lets the user select entries to open,
 * download or save elsewhere. onCreate reads shareNumber, resNumber and resTitle from the intent,
 * shares fileInfoEntities with the adapter, loads the list and starts and binds DownloadService.
 * getShareFiles posts the two numbers and replaces the list contents; pull-to-refresh repeats it.
 * Opening a folder starts a new instance of this activity with that folder's number as resNumber.
 * The adapter reports selection counts, which show or hide the bottom menu, and the menu actions
 * work on the entries marked selected in the shared list.
 */
package com.brasavia.clouddisk.activity;

import com.brasavia.Config;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brasavia.ActivityTaskManager;
import com.brasavia.MyApplication;
import com.brasavia.adapter.ShareResource2Adapter;
import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.service.DownloadService;
import com.brasavia.db.DBService;
import com.brasavia.entity.DownloadTask;
import com.brasavia.entity.FileInfoEntity;
import com.brasavia.entity.FileParams;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.CommonHttp;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.ui.FileMenuCallBack;
import com.brasavia.ui.FileMenuView;
import com.brasavia.utils.DialogUtils;
import com.brasavia.utils.NetworkUtils;
import com.brasavia.utils.SharedPreferencesUtils;
import com.brasavia.utils.ToastUtil;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 共享给我的共享文件列表
 */
public class ShareToMeFileActivity extends BaseActivity implements BaseHeaderView.OnRefreshListener, View.OnClickListener {
    private RelativeLayout rlBack;
    private TextView tvTitle, tvCancel, tvSelectDesc, tvSelectAll, tvFileNum;
    private LinearLayout llSelect;
    private FileMenuView fileMenuView;
    private BaseHeaderView headerView;
    private RecyclerView rvShare;
    private ShareResource2Adapter shareResourceAdapter;
    private ArrayList<FileInfoEntity> fileInfoEntities;
    /**
     * Identifies the share; sent with every list request and passed on unchanged when opening a
     * subfolder.
     */
    String shareNumber;
    /**
     * Number of the folder being listed; a subfolder's number becomes resNumber of the next
     * instance.
     */
    String resNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_resource2);
        Intent intent = getIntent();
        shareNumber = intent.getStringExtra("shareNumber");
        resNumber = intent.getStringExtra("resNumber");

        String resTitle = intent.getStringExtra("resTitle");


        rlBack = findViewById(R.id.rlBack);
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(resTitle);

        llSelect = findViewById(R.id.llSelect);
        tvCancel = findViewById(R.id.tvCancel);
        tvSelectDesc = findViewById(R.id.tvSelectDesc);
        tvSelectAll = findViewById(R.id.tvSelectAll);
        fileMenuView = findViewById(R.id.fileMenuView);
        tvFileNum = findViewById(R.id.tvFileNum);
        rlBack.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        tvSelectAll.setOnClickListener(this);

        rvShare = findViewById(R.id.rvShare);
        fileInfoEntities = new ArrayList<>();
        // The adapter shares fileInfoEntities with this activity. getShareFiles, cancelSelect and
        // selectAll change it in place and then notify the adapter.
        shareResourceAdapter = new ShareResource2Adapter(fileInfoEntities, shareNumber);
        rvShare.setLayoutManager(new LinearLayoutManager(this));
        rvShare.setAdapter(shareResourceAdapter);

        headerView = findViewById(R.id.header);
        headerView.setOnRefreshListener(this);
        // Loads the list straight away; passing null is fine because onRefresh does not use its
        // argument.
        onRefresh(null);
        initAdapter();


        // 初始化下载服务
        Intent downloadIntent = new Intent(ShareToMeFileActivity.this, DownloadService.class);
        // The service is started as well as bound, so it keeps running after onDestroy unbinds.
        // The binder arrives through connectedDownloadService.
        startService(downloadIntent);
        bindService(downloadIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    private void initAdapter(){
        shareResourceAdapter.setOnItemClickListener(new ShareResource2Adapter.OnItemClickListener() {
            @Override
            public void onItemClick() {
                hideMenu();
            }

            @Override
            public void onFolderClick(FileInfoEntity fileInfoEntity) {
                Intent intent1 = new Intent(ShareToMeFileActivity.this,ShareToMeFileActivity.class);
                intent1.putExtra("shareNumber",shareNumber);
                intent1.putExtra("resNumber",fileInfoEntity.getNumber());
                intent1.putExtra("resTitle",fileInfoEntity.getName());
                startActivity(intent1);
            }

            @Override
            public void onSelect(int selectNum) {
                if (selectNum > 0) {
                    showMenu(6, selectNum);
                } else {
                    hideMenu();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlBack:
                finish();
                break;
            case R.id.tvCancel:
                cancelSelect();
                break;
            case R.id.tvSelectAll:
                selectAll();
                break;
        }
    }

    /**
     * Clears every select flag and hides the menu; called after downloads and when a download is
     * refused for a folder.
     */
    public void cancelSelect() {
        for (FileInfoEntity fileInfoEntity : fileInfoEntities) {
            fileInfoEntity.setSelect(false);
        }
        shareResourceAdapter.notifyDataSetChanged();
        hideMenu();
    }

    /**
     * Marks every entry, folders included, so with 5 entries the label reads 已选中5个文件 and a later
     * download is refused if any of them is a folder.
     */
    public void selectAll() {
        for (FileInfoEntity fileInfoEntity : fileInfoEntities) {
            fileInfoEntity.setSelect(true);
        }
        shareResourceAdapter.notifyDataSetChanged();
        tvSelectDesc.setText("已选中" + fileInfoEntities.size() + "个文件");
        showMenu(6, fileInfoEntities.size());
    }

    @Override
    public void onRefresh(BaseHeaderView baseHeaderView) {
        getShareFiles(shareNumber, resNumber);
    }

    /**
     * 显示底部菜单
     *
     * @param menuType
     */
    public void showMenu(int menuType, int seleSize) {
        fileMenuView.setMenuType(menuType);
        fileMenuView.setVisibility(View.VISIBLE);
        llSelect.setVisibility(View.VISIBLE);
        tvSelectDesc.setText("已选中" + seleSize + "个文件");
        fileMenuView.setOnClickListener(new FileMenuCallBack() {
            @Override
            public void onOpen() {
                // Counts selected entries and remembers the last one. More than one shows a toast;
                // exactly one folder opens a new instance of this activity; exactly one file is
                // opened through the adapter; none does nothing.
                int sele_size = 0;
                FileInfoEntity check_entity = null;
                for (FileInfoEntity entity : fileInfoEntities) {
                    if (entity.isSelect()) {
                        sele_size++;
                        check_entity = entity;
                    }
                }
                if (sele_size > 1) {
                    ToastUtil.showShortToast(ShareToMeFileActivity.this, "仅支持单文件操作");
                } else if (check_entity != null) {
                    if (check_entity.getType().equals("folder")) {
                        Intent intent = new Intent(ShareToMeFileActivity.this, ShareToMeFileActivity.class);
                        intent.putExtra("shareNumber", shareNumber);
                        intent.putExtra("resNumber", check_entity.getNumber());
                        intent.putExtra("resTitle", check_entity.getName());
                        startActivity(intent);
                    } else {
                        shareResourceAdapter.openFile(ShareToMeFileActivity.this, check_entity);
                    }
                }
            }

            @Override
            public void onDownload() {
                // When getNetworkType returns 5 and the wifi-only setting is on, a dialog replaces
                // the download. Its first button switches MainActivity to tab 3 and closes every
                // other activity.
                if (NetworkUtils.getNetworkType(MyApplication.getInstance()) == 5 &&
                        SharedPreferencesUtils.isEnableWifi()) {
                    DialogUtils.showDialog(ShareToMeFileActivity.this, getString(R.string.wifi_tip), "去“更多”设置",
                            "知道了", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DialogUtils.closeCommonDialog();
                                    // Requires a MainActivity registered with ActivityTaskManager,
                                    // since the first entry of that list is taken.
                                    MainActivity mainActivity = (MainActivity) ActivityTaskManager.getInstance().getActivity("MainActivity").get(0);
                                    mainActivity.onTableSelected(3);
                                    ActivityTaskManager.getInstance().closeAllActivityExceptOne("MainActivity");
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DialogUtils.closeCommonDialog();
                                }
                            });
                    return;
                }

                // A type of -1 shows the not-connected dialog and starts nothing.
                if (NetworkUtils.getNetworkType(MyApplication.getInstance()) == -1) {
                    DialogUtils.showDialog(ShareToMeFileActivity.this, "网络未连接不能上传/下载");
                } else {
                    // 先判断是否存在文件夹，文件夹不支持下载
                    for (FileInfoEntity entity : fileInfoEntities) {
                        if (entity.isSelect() && entity.getType().equals("folder")) {
                            ToastUtil.showShortToast(MyApplication.getInstance(), "文件夹不支持下载");
                            cancelSelect();
                            return;
                        }
                    }
                    // The full list is passed along; the reply is a JSON object mapping each file
                    // number to its download URL.
                    new CommonHttp(ShareToMeFileActivity.this).getShareDownloadUrl(shareNumber, fileInfoEntities)
                            .setHttpCallBack(new CommonHttp.HttpCallBack() {
                                @Override
                                public void onSuccess(Object object) {
                                    try {
                                        JSONObject urls = new JSONObject((String) object);
                                        ArrayList<DownloadTask> tasks = new ArrayList<>();
                                        for (FileInfoEntity entity : fileInfoEntities){
                                            if(entity.isSelect()) {
                                                // Each task is stored and then read straight back
                                                // with getLastDownloadTask, so the list gets the row
                                                // just added; reordering these two calls would pair
                                                // a file with the wrong row.
                                                new DBService(MyApplication.getInstance()).addDownloadTask(entity, urls.getString(entity.getNumber()));
                                                tasks.add(new DBService(MyApplication.getInstance()).getLastDownloadTask());
                                            }
                                        }
                                        // Until the service has connected downloadBinder is null;
                                        // the rows are then stored in the database but not handed
                                        // to the service here.
                                        if (downloadBinder != null)
                                            downloadBinder.addTasks(tasks);
                                        ToastUtil.showShortToast(MyApplication.getInstance(), "已加入到下载任务列表中");
                                        cancelSelect();
                                    } catch (Exception e) {
                                        e.getMessage();
                                    }
                                }

                                @Override
                                public void onFailed() {

                                }

                                @Override
                                public void onFinish() {

                                }
                            });
                }
            }

            @Override
            public void onSaveTo() {
                ArrayList<FileParams> filePrms = new ArrayList<>();
                for (FileInfoEntity entity : fileInfoEntities) {
                    if (entity.isSelect())
                        filePrms.add(new FileParams(entity.getNumber(), entity.getType()));
                }
                Intent intent = new Intent(ShareToMeFileActivity.this, SelectContent2Activity.class);
                intent.putExtra("useType", 3);
                intent.putExtra("shareNumber", shareNumber);
                intent.putExtra("paramslist", filePrms);
                startActivity(intent);
            }
        });
    }

    /**
     * Hides the menu only; the select flags on the entries stay as they were.
     */
    public void hideMenu() {
        llSelect.setVisibility(View.GONE);
        fileMenuView.setVisibility(View.GONE);
    }


    /**
     * Posts a ShareParams body as JSON and reads the reply as a JSON array of FileInfoEntity. The
     * list is cleared before the new rows are added, and tvFileNum counts every entry, folders
     * included.
     */
    public void getShareFiles(String shareNumber, String resNumber) {
        ShareParams shareParams = new ShareParams();
        shareParams.setShare_number(shareNumber);
        shareParams.setShare_resource_number(resNumber);
        new OkHttpRequest.Builder()
                .url(Config.SERVER + "/api/v2/share/target/resource/list")
                .jsonContent(shareParams)
                .post(new BaseNetCallBack(ShareToMeFileActivity.this) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        Gson gson = new Gson();
                        ArrayList<FileInfoEntity> infos_new = gson.fromJson(response, new
                                TypeToken<List<FileInfoEntity>>() {
                                }.getType());
                        fileInfoEntities.clear();
                        if (infos_new != null) {
                            fileInfoEntities.addAll(infos_new);
                        }
                        shareResourceAdapter.notifyDataSetChanged();

                        tvFileNum.setText("总共" + fileInfoEntities.size() + "个文件");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Ends the pull-to-refresh animation started by the header.
                        if (headerView != null)
                            headerView.stopRefresh();
                    }
                });
    }

    /**
     * Request body serialized by Gson under these field names. is_rec is always false, and
     * share_constraint is an object whose password is never set here; Gson skips null fields by
     * default, so it goes out as an empty object.
     */
    private class ShareParams {
        private String share_number;
        private String share_resource_number;
        private boolean is_rec = false;
        private Constraint share_constraint = new Constraint();


        public String getShare_number() {
            return share_number;
        }

        public void setShare_number(String share_number) {
            this.share_number = share_number;
        }

        public String getShare_resource_number() {
            return share_resource_number;
        }

        public void setShare_resource_number(String share_resource_number) {
            this.share_resource_number = share_resource_number;
        }

        public boolean isIs_rec() {
            return is_rec;
        }

        public void setIs_rec(boolean is_rec) {
            this.is_rec = is_rec;
        }

        public Constraint getShare_constraint() {
            return share_constraint;
        }

        public void setShare_constraint(Constraint share_constraint) {
            this.share_constraint = share_constraint;
        }

        private class Constraint {
            private String password;

            public String getPassword() {
                return password;
            }

            public void setPassword(String password) {
                this.password = password;
            }
        }
    }

    /**
     * Stays null until DownloadService connects; the download callback checks it before handing
     * over tasks.
     */
    DownloadService.DownloadBinder downloadBinder = null;

    @Override
    public void connectedDownloadService(DownloadService.DownloadBinder binder) {
        super.connectedDownloadService(binder);
        downloadBinder = binder;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (serviceConnection != null)
            unbindService(serviceConnection);
        System.gc();
    }
}
