/*
 * Shows the user's uploads in two lists: in-progress tasks pushed by an upload service binder, and
 * completed tasks read page by page from a local database. connectedUploadService stores the
 * binder and registers a listener. Its updateUploading callback adopts the service's task list and
 * builds the in-progress adapter once views exist. Its updateUploaded callback resets paging and
 * reloads completed rows. The selection flags on tasks in both lists decide whether the delete
 * button is enabled, and every delete or clear action first asks for confirmation in a dialog.
 */
package com.brasavia.clouddisk.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.ActivityTaskManager;
import com.brasavia.MyApplication;
import com.brasavia.adapter.FileBackupedAdapter;
import com.brasavia.adapter.FileUploadingAdapter;
import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.activity.MainActivity;
import com.brasavia.clouddisk.service.UploadService;
import com.brasavia.db.DBService;
import com.brasavia.entity.UploadTask;
import com.brasavia.okhttp.MyLog;
import com.brasavia.utils.DialogUtils;
import com.brasavia.utils.NetworkUtils;
import com.brasavia.utils.SharedPreferencesUtils;
import com.havik.base.BaseFragment;
import com.ybao.pullrefreshview.layout.BaseFooterView;

import java.util.ArrayList;

/**
 * 备份传输列表
 */
public class TransUploadFragment extends BaseFragment implements View.OnClickListener, BaseFooterView.OnLoadListener {

    private LinearLayout llDownloading, llDownloaded;
    private TextView tvDownloadingNum, tvDownloadedNum, tvDelete, tvTip, tvTip2;
    private TextView tvAllPause, tvAllClear1, tvAllClear2;
    private RecyclerView rvDownloading, rvDownloaded;
    private BaseFooterView footerView;
    /**
     * page and size are passed unchanged to getUploadedTask; updateUploaded resets page to 0 and
     * each footer load raises it by one.
     */
    int page = 0, size = 15;

    private FileUploadingAdapter fileUploadingAdapter;
    private FileBackupedAdapter fileBackupedAdapter;
    /**
     * uploadingTasks stays null until the first updateUploading call, then holds the list object
     * the service passed in, not a copy; uploadedTasks is created once in initAdapter2 and only
     * cleared and refilled, because the adapter keeps that same list.
     */
    private ArrayList<UploadTask> uploadingTasks, uploadedTasks;
    /**
     * Stays null until connectedUploadService runs, so every use checks it first or runs only
     * after a connection.
     */
    UploadService.UploadBinder uploadBinder = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transmission_upload, container, false);
        initView(view);
        // Dropping the old adapter makes the next updateUploading reach its third branch, which
        // rebinds the kept task list to the newly inflated RecyclerView.
        fileUploadingAdapter = null;
        Log.e("TransUploadFragment", "onCreateView");
        // If the service connected before this view was created, data is requested again so the
        // new views get filled.
        if (uploadBinder != null) {
            Log.e("TransUploadFragment", "连接数据");
            uploadBinder.startConnectData();
        }

        return view;
    }

    private void initView(View view) {
        llDownloading = (LinearLayout) view.findViewById(R.id.llDownloading);
        tvDownloadingNum = (TextView) view.findViewById(R.id.tvDownloadingNum);
        tvAllPause = (TextView) view.findViewById(R.id.tvAllPause);
        tvTip = (TextView) view.findViewById(R.id.tvTip);
        rvDownloading = (RecyclerView) view.findViewById(R.id.rvDownloading);

        llDownloaded = (LinearLayout) view.findViewById(R.id.llDownloaded);
        tvDownloadedNum = (TextView) view.findViewById(R.id.tvDownloadedNum);
        tvTip2 = (TextView) view.findViewById(R.id.tvTip2);
        rvDownloaded = (RecyclerView) view.findViewById(R.id.rvDownloaded);

        // The footer triggers onLoad for the next page of completed tasks; stopLoad returns it to
        // its idle look.
        footerView = view.findViewById(R.id.footer);
        footerView.setOnLoadListener(this);
        //加载更多样式
        footerView.stopLoad();

        tvDelete = (TextView) view.findViewById(R.id.tvDelete);
        tvAllClear1 = (TextView) view.findViewById(R.id.tvAllClear1);
        tvAllClear2 = (TextView) view.findViewById(R.id.tvAllClear2);

        tvAllPause.setOnClickListener(this);
        tvDelete.setOnClickListener(this);
        tvAllClear1.setOnClickListener(this);
        tvAllClear2.setOnClickListener(this);

        // Only the completed-task adapter can be built here; the in-progress adapter needs the
        // task list the service supplies later.
        initAdapter2();
    }

    /**
     * Binds uploadingTasks to the in-progress list; a start/pause on a row goes through
     * refreshData and a selection change re-checks the delete button.
     */
    private void initAdapter() {
        fileUploadingAdapter = new FileUploadingAdapter(getActivity(), uploadingTasks);
        rvDownloading.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvDownloading.setAdapter(fileUploadingAdapter);
        fileUploadingAdapter.setOnItemClickListener(new FileUploadingAdapter.OnItemClickListener() {
            @Override
            public void onStartedOrPauseed() {
                refreshData();
            }

            @Override
            public void onSelect() {
                selectItem();
            }
        });

        // Requesting data right after binding lets counters, tips and the pause button be set by
        // the following callback, which now reaches its first branch because the adapter exists.
        if (uploadBinder != null) {
            uploadBinder.startConnectData();
        }

    }

    /**
     * Starts with an empty completed list; rows arrive only when updateUploaded or onLoad call
     * refreshFinishData.
     */
    private void initAdapter2() {
        uploadedTasks = new ArrayList<>();
        fileBackupedAdapter = new FileBackupedAdapter(uploadedTasks);
        rvDownloaded.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvDownloaded.setHasFixedSize(true);
        rvDownloaded.setAdapter(fileBackupedAdapter);
        fileBackupedAdapter.setOnItemClickListener(new FileBackupedAdapter.OnItemClickListener() {
            @Override
            public void onSelect() {
                selectItem();
            }
        });

        if (uploadBinder != null) {
            uploadBinder.startConnectData();
        }
    }


    /**
     * binder must not be null: it is used without a check.
     */
    public void connectedUploadService(UploadService.UploadBinder binder) {

        uploadBinder = binder;
        MyLog.show("TransUploadFragment", "上传服务连接完成");
        uploadBinder.setOnUploadListener(new UploadService.OnUploadListener() {
            @Override
            public void updateUploading(ArrayList<UploadTask> tasks) {
                MyLog.show("TransUploadFragment", "更新正在进行中任务-0");
                // Three cases: adapter present, so the held list (not the tasks argument) is
                // redrawn and counted; no list yet but views exist, so tasks is adopted and the
                // adapter built; list kept but adapter dropped by onCreateView, so only the
                // adapter is rebuilt.
                if (uploadingTasks != null && fileUploadingAdapter != null) {
                    fileUploadingAdapter.notifyDataSetChanged();
                    tvDownloadingNum.setText("(" + uploadingTasks.size() + ")");
                    MyLog.show("TransUploadFragment", "更新任务数据-0");
                } else if (uploadingTasks == null && rvDownloading != null) {
                    uploadingTasks = tasks;
                    initAdapter();
                    MyLog.show("TransUploadFragment", "初始化数据源、适配器-0");
                } else if (uploadingTasks != null && fileUploadingAdapter == null) {
                    initAdapter();
                    MyLog.show("TransUploadFragment", "初始化适配器-0");
                }

                // The pause-all button appears only while tasks exist, and the delete button is
                // re-evaluated because the task set may have changed.
                if (uploadingTasks != null && tvAllPause != null) {
                    if (uploadingTasks.size() > 0) {
                        tvAllPause.setVisibility(View.VISIBLE);
                    } else {
                        tvAllPause.setVisibility(View.GONE);
                    }
                    selectItem();
                }

                if (uploadingTasks != null && tvTip != null) {
                    if (uploadingTasks.size() > 0) {
                        tvTip.setVisibility(View.GONE);
                    } else {
                        tvTip.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void updateUploaded() {
                MyLog.show("TransUploadFragment", "更新已完成任务-1");
                // The header count comes from the database total, not from the loaded rows: with
                // 40 stored rows and only the first 15 loaded it still shows (40).
                if (uploadedTasks != null && rvDownloaded != null) {
                    page = 0;
                    DBService dbService = new DBService(MyApplication.getInstance());
                    int count = dbService.getUploadedTaskCount();
                    tvDownloadedNum.setText("(" + count + ")");
                    refreshFinishData();
                    MyLog.show("TransDownloadFragment", "初始化数据源、适配器-1");

                }

                // Checked after refreshFinishData, so the empty tip reflects the rows just loaded.
                if (uploadedTasks != null && tvTip2 != null) {
                    if (uploadedTasks.size() > 0) {
                        tvTip2.setVisibility(View.GONE);
                    } else {
                        tvTip2.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Asks for the first push right after the listener is registered, so the lists fill
        // without waiting for a change.
        binder.startConnectData();
    }

    @Override
    public void onLoad(BaseFooterView baseFooterView) {
        page++;
        refreshFinishData();
    }

    /**
     * 刷新已完成数据
     */
    private void refreshFinishData() {
        // Runs only once the completed list, its adapter and the view exist; in every case the
        // footer is stopped so a pending load indicator ends.
        if (uploadedTasks != null && fileBackupedAdapter != null && rvDownloaded != null) {
            DBService dbService = new DBService(MyApplication.getInstance());
            // This local list shadows the field, which is why the field is reached through this.
            ArrayList<UploadTask> uploadedTasks = dbService.getUploadedTask(page, size);
            // Page 0 replaces the shown rows; later pages append. After updateUploaded sets page
            // to 0 the list is rebuilt from scratch, then onLoad calls for pages 1, 2 and so on
            // are added below it.
            if (page == 0) {
                this.uploadedTasks.clear();
            }
            this.uploadedTasks.addAll(uploadedTasks);
            fileBackupedAdapter.notifyDataSetChanged();
            if (footerView != null) {
                footerView.stopLoad();
            }
        } else {
            if (footerView != null) {
                footerView.stopLoad();
            }
        }
    }

    /**
     * 刷新数据
     */
    private void refreshData() {

        if (uploadBinder != null) {
            Log.e("TransUploadFragment", "onStartedOrPauseed");
            fileUploadingAdapter.notifyDataSetChanged();
            uploadBinder.startOrPause();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvAllPause:

                // When getNetworkType returns 5 and the Wi‑Fi setting in SharedPreferencesUtils is
                // on, nothing is started; the dialog offers to open that setting instead.
                if (NetworkUtils.getNetworkType(MyApplication.getInstance()) == 5 && SharedPreferencesUtils.isEnableWifi()) {
                    DialogUtils.showDialog(getActivity(), getString(R.string.wifi_tip), "去“更多”设置", "知道了", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogUtils.closeCommonDialog();
                            // Uses the first MainActivity registered with ActivityTaskManager,
                            // switches it to tab 3, then closes every other activity so that
                            // screen is shown.
                            MainActivity mainActivity = (MainActivity) ActivityTaskManager.getInstance().getActivity("MainActivity").get(0);
                            mainActivity.onTableSelected(3);
                            //删除所有 MainActivity 界面以外的activity
                            ActivityTaskManager.getInstance().closeAllActivityExceptOne("MainActivity");
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogUtils.closeCommonDialog();
                        }
                    });
                    return;
                }
                // A network type of -1 blocks the action with a message.
                if (NetworkUtils.getNetworkType(MyApplication.getInstance()) == -1) {
                    DialogUtils.showDialog(getActivity(), "网络未连接不能上传/下载");
                    return;
                }
                /**
                 * 全部暂停，全部开始切换
                 */
                if (tvAllPause.getText().toString().equals("全部暂停")) {
                    for (UploadTask uploadTask : uploadingTasks) {
                        uploadTask.setStatus("3");
                    }
                    refreshData();
                    tvAllPause.setText("全部开始");
                } else {
                    for (UploadTask uploadTask : uploadingTasks) {
                        uploadTask.setStatus("0");
                    }
                    refreshData();
                    tvAllPause.setText("全部暂停");
                }
                break;
            case R.id.tvDelete:
                DialogUtils.showDialog(getActivity(), "确定要删除吗？", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtils.closeCommonDialog();
                        // In-progress tasks are only flagged here; the flags are set before
                        // deleteTask is called on the binder, and selected completed tasks are
                        // removed from the database first.
                        for (int i = 0; i < uploadingTasks.size(); i++) {
                            if (uploadingTasks.get(i).isSelect()) {
                                uploadingTasks.get(i).setDelete(true);
                            }

                        }
                        //删除已完成任务
                        deleteUploadedTask();
                        if (uploadBinder != null) {
                            uploadBinder.deleteTask();
                        }
                    }
                });
                break;
            case R.id.tvAllClear1:
                DialogUtils.showDialog(getActivity(), "确定要清空所有待上传任务吗？", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtils.closeCommonDialog();
                        // Clearing pending tasks is handed entirely to the binder; nothing is
                        // changed locally.
                        if (uploadBinder != null) {
                            uploadBinder.deleteAllTask();
                        }
                    }
                });
                break;
            case R.id.tvAllClear2:
                DialogUtils.showDialog(getActivity(), "确定要清空所有已上传任务记录吗？", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtils.closeCommonDialog();
                        MyLog.show("deleteBackupedTask", "删除所有已上传记录");
                        DBService dbService = new DBService(MyApplication.getInstance());
                        // The in-memory list is cleared only when the database reports success,
                        // and the binder is then asked to reconnect its data, as onCreateView
                        // does.
                        if (dbService.deleteAllUploadTask()) {
                            uploadedTasks.clear();
                        }
                        if (uploadBinder != null) {
                            uploadBinder.startConnectData();
                        }
                    }
                });
                break;
        }
    }

    /**
     * 删除已完成上传任务
     */
    public void deleteUploadedTask() {
        MyLog.show("deleteBackupedTask", "删除已备份任务操作");
        // Deletes each selected completed task from the database and, on success, from the list;
        // rows whose delete fails stay. The adapter is not notified here.
        for (int i = 0; i < uploadedTasks.size(); i++) {
            UploadTask task = uploadedTasks.get(i);
            if (task.isSelect()) {
                DBService dbService = new DBService(MyApplication.getInstance());
                if (dbService.deleteUploadTask(task.getId())) {
                    uploadedTasks.remove(task);
                    // Stepping back keeps the next element, now shifted into slot i, from being
                    // skipped: with rows 0 and 1 both selected, removing row 0 makes i go to -1
                    // and then 0, which is the former row 1.
                    i--;
                }
            }
        }
    }

    /**
     * 根据选中项数量启用或禁用删除按钮
     */
    private void selectItem() {
        // Returns early until the delete button and both lists exist. Otherwise it counts selected
        // tasks across both lists: for example, two selected uploads plus one selected completed
        // task gives 3, which enables the button, and a count of 0 disables it.
        if (tvDelete == null || uploadingTasks == null || uploadedTasks == null) {
            return;
        }
        int selectNum = 0;
        for (UploadTask uploadTask : uploadingTasks) {
            if (uploadTask.isSelect()) {
                selectNum++;
            }
        }
        for (UploadTask uploadTask : uploadedTasks) {
            if (uploadTask.isSelect()) {
                selectNum++;
            }
        }

        if (selectNum > 0) {
            tvDelete.setEnabled(true);
        } else {
            tvDelete.setEnabled(false);
        }
    }

}
