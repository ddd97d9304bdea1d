/*
 * Shows the saved history versions of one file, whose identifier arrives as the intent extra
 * "number", in a list with pull-to-refresh, and lets the user download or delete the selected
 * versions. A refresh calls getData, which fetches the versions as JSON and refills the list that
 * the adapter displays. Selecting rows reports a count through onSelect, which shows or hides the
 * menu bar. Download asks CommonHttp for the URLs, records each task in the database and passes
 * the tasks to DownloadService through the bound binder. Delete sends one request and reloads the
 * list when it finishes.
 */
package com.brasavia.clouddisk.activity;

import com.brasavia.Config;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brasavia.MyApplication;
import com.brasavia.adapter.HistoryFileAdapter;
import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.service.DownloadService;
import com.brasavia.db.DBService;
import com.brasavia.entity.DownloadTask;
import com.brasavia.entity.FileParams;
import com.brasavia.entity.HistoryFileEntity;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.CommonHttp;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.ui.FileMenuCallBack;
import com.brasavia.ui.FileMenuView;
import com.brasavia.utils.DialogUtils;
import com.brasavia.utils.ToastUtil;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 历史版本页面
 */
public class HistoryVersionActivity extends BaseActivity implements BaseHeaderView.OnRefreshListener, View.OnClickListener, HistoryFileAdapter.OnItemClickListener {
    private LinearLayout llBack;
    private TextView tvTitle;
    private FileMenuView fmv; //下载、删除菜单

    private RecyclerView rvShare; //历史版本列表
    private HistoryFileAdapter historyFileAdapter;
    /**
     * This is the same ArrayList instance handed to the adapter, so getData empties and refills it
     * rather than assigning a new list. Each entity carries its own selected flag, and the menu
     * actions read that flag.
     */
    private ArrayList<HistoryFileEntity> historyFileEntities; //历史版本数据

    private BaseHeaderView headerView;
    /**
     * If the extra is absent this stays null, and string concatenation in getData then puts the
     * text "null" at the end of the URL.
     */
    String number;

    private TextView tvSelectDesc;
    private TextView tvSelectAll;
    private TextView tvCancel;
    private LinearLayout llSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_version);
        number =getIntent().getStringExtra("number");

        llBack = findViewById(R.id.llBack);
        tvTitle = findViewById(R.id.tvTitle);
        llBack.setOnClickListener(this);

        llSelect = findViewById(R.id.llSelect);
        tvCancel = findViewById(R.id.tvCancel);
        tvSelectDesc = findViewById(R.id.tvSelectDesc);
        tvSelectAll = findViewById(R.id.tvSelectAll);
        fmv = findViewById(R.id.fmv);
        tvCancel.setOnClickListener(this);
        tvSelectAll.setOnClickListener(this);
        // The menu callbacks are registered before the list exists, but they read
        // historyFileEntities only when tapped, and by then the list has been created below.
        fileMenu();

        rvShare = findViewById(R.id.rvShare);
        historyFileEntities = new ArrayList<>();
        historyFileAdapter = new HistoryFileAdapter(historyFileEntities);
        rvShare.setLayoutManager(new LinearLayoutManager(this));
        rvShare.setAdapter(historyFileAdapter);
        historyFileAdapter.setOnItemClickListener(this);

        // 绑定下载服务，下载历史版本时用 downloadBinder
        bindService(new Intent(this, DownloadService.class), serviceConnection, BIND_AUTO_CREATE);

        headerView = findViewById(R.id.header);
        headerView.setOnRefreshListener(this);
        // Nothing here calls getData directly; the list is loaded through onRefresh, which this
        // header drives.
        headerView.startRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //返回
            case R.id.llBack:
                finish();
                break;
            //取消
            case R.id.tvCancel:
                for (HistoryFileEntity item : historyFileEntities) {
                    item.setSelect(false); //取消高亮
                }
                historyFileAdapter.notifyDataSetChanged();
                hideMenu();
                break;
            //全选
            case R.id.tvSelectAll:
                for (HistoryFileEntity item : historyFileEntities) {
                    item.setSelect(true); //全部选中
                }
                historyFileAdapter.notifyDataSetChanged();
                // Same menu as a selection through onSelect (download, delete), with the whole
                // list size.
                showMenu(4, historyFileEntities.size());
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(serviceConnection);
    }

    @Override
    public void onRefresh(BaseHeaderView baseHeaderView) { //下拉刷新
        getData();
    }

    @Override
    public void onSelect(int num) { //通过选中的个数的判断是否显示下载和删除菜单，选中下载菜单显示，删除菜单
        // num is the count of selected rows reported by the adapter. A count of 0 hides both the
        // menu and the selection bar.
        if (num > 0) { //文件被选中
            showMenu(4, num);
        } else { //没有文件被选中
            hideMenu();
        }
    }

    private void fileMenu() {
        fmv.setOnClickListener(new FileMenuCallBack() {
            /**
             * 下载，需要跟服务器进行交互，我们先得到每个文件的下载地址，
             * */
            @Override
            public void onDownload() {
                // The check runs before any network call, and one folder anywhere in the selection
                // cancels the whole download. For example, two files and one folder selected gives
                // only the toast, clears the selection and queues nothing.
                for (HistoryFileEntity item : historyFileEntities) {
                    if (item.isSelect() && item.getType().equals("folder")) { //被选中且是文件夹，不支持下载
                        ToastUtil.showShortToast(MyApplication.getInstance(), "文件夹不支持下载");
                        cancelSelect();
                        return;
                    }
                }

                /**
                 * 每个文件需要跟服务器进行交互，获得下载地址
                 * */
                new CommonHttp(HistoryVersionActivity.this).getDownloadUrl2(historyFileEntities).setHttpCallBack(new CommonHttp.HttpCallBack() {
                    @Override
                    public void onSuccess(Object data) { //获得下载地址
                        try {
                            JSONObject jsonObject = new JSONObject((String) data);
                            ArrayList<DownloadTask> downloadTaskList = new ArrayList<>(); //下载列表
                            for (HistoryFileEntity item : historyFileEntities) {
                                if (item.isSelect()) { //被高亮的文件
                                    // Each task is inserted and then immediately read back as the
                                    // last row, so the insert and the read must stay paired inside
                                    // the loop. If getString finds no key for a number it throws,
                                    // the catch ends the method, and rows already inserted stay in
                                    // the database without reaching the service.
                                    new DBService(HistoryVersionActivity.this).addDownloadTask(item, jsonObject.getString(item.getNumber()));
                                    DownloadTask downloadTask = new DBService(MyApplication.getInstance()).getLastDownloadTask();
                                    downloadTaskList.add(downloadTask);
                                }
                            }
                            if (downloadBinder != null) {
                                downloadBinder.addTasks(downloadTaskList);
                            }
                            // The toast appears even when the binder is still null.
                            ToastUtil.showShortToast(getApplication(), "已加入到下载任务列表中");
                            cancelSelect(); //下载菜单和删除菜单消失
                        } catch (Exception e) {
                            String msg = e.getMessage();
                        }
                    }

                    /**
                     * 获得下载地址错误
                     * */
                    @Override
                    public void onFailed() {
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            }

            @Override
            public void onDelete() {
                super.onDelete();
                DialogUtils.showDialog(HistoryVersionActivity.this, "确定要删除吗？", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.closeCommonDialog();
                        ArrayList<FileParams> fileList = new ArrayList<>();
                        for (HistoryFileEntity item : historyFileEntities) {
                            if (item.isSelect()) {
                                // Only the number and type of each selected row are sent.
                                fileList.add(new FileParams(item.getNumber(), item.getType()));
                            }
                        }
                        new CommonHttp(HistoryVersionActivity.this).operaterFile("", "backup", "", "delete", fileList).setHttpCallBack(new CommonHttp.HttpCallBack() {
                            @Override
                            public void onSuccess(Object data) {
                            }

                            @Override
                            public void onFailed() {
                            }

                            @Override
                            public void onFinish() {
                                // The list is reloaded after every delete request, whether it
                                // succeeded or failed.
                                getData();
                            }
                        });
                        // The selection is cleared as soon as the request is sent, without waiting
                        // for the reply. The reload then replaces the entities anyway.
                        cancelSelect();
                    }
                });
            }
        });
    }

    /**
     * 取消所有选中状态并隐藏菜单
     * */
    private void cancelSelect() {
        for (HistoryFileEntity item : historyFileEntities) {
            item.setSelect(false); //取消选中
        }
        historyFileAdapter.notifyDataSetChanged();
        hideMenu();
    }

    /**
     * count is used only in the "已选中N个文件" text. menuType is passed through to FileMenuView
     * unchanged.
     */
    public void showMenu(int menuType, int count) {
        fmv.setMenuType(menuType);
        fmv.setVisibility(View.VISIBLE);
        llSelect.setVisibility(View.VISIBLE);
        tvSelectDesc.setText("已选中" + count + "个文件");
    }

    public void hideMenu() {
        fmv.setVisibility(View.GONE);
        llSelect.setVisibility(View.GONE);
    }

    /**
     * 获得历史版本的所有数据
     * {Config.SERVER}/api/v2/file/histories/{文件number}
     * */
    private void getData() {
        // For example, a number of "abc" requests Config.SERVER + "/api/v2/file/histories/abc".
        String url = Config.SERVER + "/api/v2/file/histories/"+number;
        OkHttpRequest.Builder builder = new OkHttpRequest.Builder();
        builder.url(url).get(new BaseNetCallBack(this) {
            // 成功回调方法
            @Override
            public void onSuccess(Call call, String responseBody) {
                // Gson parses a JSON array into the list. The null check covers a body that parses
                // to null, in which case the list is simply left empty.
                ArrayList<HistoryFileEntity> historyFileEntities1= new Gson().fromJson(responseBody,new TypeToken<List<HistoryFileEntity>>(){}.getType());
                // The list is cleared in place so the adapter keeps its reference. Selection flags
                // are lost because the parsed entities are new objects.
                historyFileEntities.clear(); //清空
                if (historyFileEntities1 != null) { //添加
                    historyFileEntities.addAll(historyFileEntities1);
                }
                historyFileAdapter.notifyDataSetChanged(); //刷新列表
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The refresh spinner is stopped in onFinish rather than onSuccess, so it also
                // stops when the request does not succeed.
                if (headerView != null) {
                    headerView.stopRefresh();
                }
            }
        });
    }
}
