/*
 * Shows two lists of backup uploads: tasks still running, which a bound BackupService pushes
 * through its binder listener, and finished tasks, read from DBService one page at a time.
 * connectedBackupService must be called with the binder. Its listener's updateBackuping takes over
 * the service's lists and builds the running-task adapter on first use, while updateBackuped
 * resets to page 0 and reloads the finished records. The footer's load callback fetches further
 * pages. The isSelect flags on tasks in both lists enable the delete button, and the buttons send
 * delete, clear and pause or resume actions to the binder or the database.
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

import com.brasavia.MyApplication;
import com.brasavia.adapter.FileBackupedAdapter;
import com.brasavia.adapter.FileBackupingAdapter;
import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.service.BackupService;
import com.brasavia.db.DBService;
import com.brasavia.entity.UploadTask;
import com.brasavia.okhttp.MyLog;
import com.brasavia.utils.DialogUtils;
import com.brasavia.utils.NetworkUtils;
import com.havik.base.BaseFragment;
import com.ybao.pullrefreshview.layout.BaseFooterView;

import java.util.ArrayList;

/**
 * 下备份
 */
public class TransBackupFragment extends BaseFragment implements View.OnClickListener, BaseFooterView.OnLoadListener {

    private FileBackupingAdapter fileBackupingAdapter;
    private FileBackupedAdapter fileBackupedAdapter;
    private TextView tvDelete;
    private TextView tvAllClear1;
    private TextView tvAllClear2;
    private TextView tvAllPause;
    private LinearLayout llDownloading;
    private TextView tvDownloadingNum;
    private TextView tvTip;
    private TextView tvTip2;
    private RecyclerView rvDownloading;
    private LinearLayout llDownloaded;
    private TextView tvDownloadedNum;
    private RecyclerView rvDownloaded;

    private BaseFooterView footerView;
    /**
     * backupingTasks and allBackupingTasks are the list objects passed in by the service's first
     * updateBackuping call and are never reassigned after that, so later updates only refresh the
     * adapter; backupedTasks is created and filled by this fragment.
     */
    private ArrayList<UploadTask> backupingTasks;
    private ArrayList<UploadTask> backupedTasks;
    private ArrayList<UploadTask> allBackupingTasks;

    /**
     * page is the page index given to getBackupedTask together with size; it goes back to 0
     * whenever finished data is reloaded from the start.
     */
    int page = 0;
    int size = 15;
    /**
     * Stays null until connectedBackupService runs, so each use checks it first.
     */
    BackupService.BackupBinder backupBinder = null;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transmission_backup, container, false);
        initView(view);
        // Dropping the adapter while backupingTasks is kept means the next updateBackuping takes
        // its third branch and binds a new adapter to this new RecyclerView.
        fileBackupingAdapter = null;
        Log.e("TransBackupFragment","onCreateView");
        // When the view is recreated after the service is already bound, this asks the service to
        // push its data again so the fresh views get filled.
        if (null != backupBinder){
            Log.e("TransBackupFragment","连接数据");
            backupBinder.startConnectData();
        }
        return view;
    }

    private void initView(View view) {
        llDownloading = view.findViewById(R.id.llDownloading);
        tvDownloadingNum = view.findViewById(R.id.tvDownloadingNum);
        tvAllPause = view.findViewById(R.id.tvAllPause);

        tvTip = view.findViewById(R.id.tvTip);
        rvDownloading = view.findViewById(R.id.rvDownloading);

        llDownloaded = view.findViewById(R.id.llDownloaded);
        tvDownloadedNum = view.findViewById(R.id.tvDownloadedNum);
        tvTip2 = view.findViewById(R.id.tvTip2);
        rvDownloaded = view.findViewById(R.id.rvDownloaded);

        footerView = (BaseFooterView) view.findViewById(R.id.footer);
        footerView.setOnLoadListener(this);
        // The footer starts in a stopped state; it only loads when the user pulls it, which calls
        // onLoad.
        footerView.stopLoad();

        tvDelete = view.findViewById(R.id.tvDelete);
        tvAllClear1 = view.findViewById(R.id.tvAllClear1);
        tvAllClear2 = view.findViewById(R.id.tvAllClear2);

        tvAllPause.setOnClickListener(this);
        tvDelete.setOnClickListener(this);
        tvAllClear1.setOnClickListener(this);
        tvAllClear2.setOnClickListener(this);

        // Only the finished-task adapter is built here, because the running-task list does not
        // exist until the service first sends it.
        initAdapter2();
    }
    private void initAdapter() {
        // Needs backupingTasks to be set already; it is only called from the listener branches
        // that have assigned it.
        fileBackupingAdapter = new FileBackupingAdapter(getActivity(), backupingTasks);
        rvDownloading.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvDownloading.setAdapter(fileBackupingAdapter);
        fileBackupingAdapter.setOnItemClickListener(new FileBackupingAdapter.OnItemClickListener() {
            @Override
            public void onStartedOrPauseed() {
                refreshData();
            }

            @Override
            public void onSelect() {
                selectItem();
            }
        });
        if (null != backupBinder) backupBinder.startConnectData();
    }
    private void initAdapter2() {
        // A new list is made on each view creation, so it starts empty until updateBackuped
        // refills it from page 0.
        backupedTasks = new ArrayList<>();
        fileBackupedAdapter = new FileBackupedAdapter(backupedTasks);
        rvDownloaded.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvDownloaded.setHasFixedSize(true);
        rvDownloaded.setAdapter(fileBackupedAdapter);
        fileBackupedAdapter.setOnItemClickListener(new FileBackupedAdapter.OnItemClickListener(){
            @Override
            public void onSelect() {
                selectItem();
            }
        });
        if (null != backupBinder) backupBinder.startConnectData();
    }

    //连接下备份服务完成
    public void connectedBackupService(BackupService.BackupBinder backupBinder){
        this.backupBinder = backupBinder;
        Log.e("TransBackupFragment","下备份服务连接完成");
        backupBinder.setBackupListener(new BackupService.OnBackupListener() {
            @Override
            //更新备份正在进行中任务
            public void updateBackuping(ArrayList<UploadTask> tasks, ArrayList<UploadTask> allTasks) {
                MyLog.show("TransBackupFragment","更新正在进行中任务-0");
                // The three branches cover data and adapter both present (refresh only), no data
                // yet (adopt the lists and build the adapter), and data kept across a view rebuild
                // with no adapter (rebuild the adapter).
                if (null != backupingTasks && null != fileBackupingAdapter){              //数据源和适配器不为空，更新数据
                    fileBackupingAdapter.notifyDataSetChanged();
                    // The counter shows the size of allTasks, not of the tasks list the adapter
                    // shows.
                    tvDownloadingNum.setText("("+ allTasks.size() +")");
                    MyLog.show("TransBackupFragment","更新任务数据-0");
                }else if(null == backupingTasks && null != rvDownloading){             //数据源为空，rvDownloading不为空，初始化数据源、适配器
                    backupingTasks = tasks;
                    allBackupingTasks = allTasks;
                    initAdapter();
                    MyLog.show("TransBackupFragment","初始化数据源、适配器-0");
                }else if (null != backupingTasks && null == fileBackupingAdapter ){   //数据源不为空，初始化适配器
                    initAdapter();
                    MyLog.show("TransBackupFragment","初始化适配器-0");
                }
                if (null != backupingTasks && null != tvAllPause){
                    if (backupingTasks.size() > 0) tvAllPause.setVisibility(View.VISIBLE);
                    else tvAllPause.setVisibility(View.GONE);    //若存在沒完成的任务，则显示，否则隐藏
                    // List contents may have changed, so the delete button's enabled state is
                    // worked out again.
                    selectItem();
                }
                if (null != backupingTasks && null !=tvTip){
                    if (backupingTasks.size() > 0) tvTip.setVisibility(View.GONE);
                    else tvTip.setVisibility(View.VISIBLE);    //若存在沒完成的任务，则隐藏，否则显示
                }
            }

            @Override
            public void updateBackuped() {
                MyLog.show("TransBackupFragment","更新已完成任务-1");
                if (null != backupedTasks && null != rvDownloaded){           //重置页码并刷新已完成数据
                    page = 0;
                    // The counter shows the total row count from the database, not how many pages
                    // are loaded; for example, 40 records with one page of 15 loaded still shows
                    // (40).
                    int count = new DBService(MyApplication.getInstance()).getBackupedTaskCount();
                    tvDownloadedNum.setText("(" + count + ")");
                    refreshFinishData();
                    MyLog.show("TransBackupFragment","初始化数据源、适配器-1");
                }
                // This runs after refreshFinishData, so the empty-state tip reflects the page just
                // loaded.
                if (null != backupedTasks && null !=tvTip2){
                    if (backupedTasks.size() > 0) tvTip2.setVisibility(View.GONE);
                    else tvTip2.setVisibility(View.VISIBLE);    //若存在已完成的任务，则隐藏，否则显示
                }
            }
        });
        backupBinder.startConnectData();
    }

    @Override
    public void onLoad(BaseFooterView view) {
        // Pages add up: after page 0 is shown, one pull loads page 1 and appends it, because only
        // page 0 clears the list.
        page++;
        //更新已完成数据
        refreshFinishData();
    }

    private void refreshFinishData(){
        // Before the view and adapter exist there is nothing to fill, but the footer is still
        // stopped so its loading state does not stay on.
        if (null == backupedTasks || null == fileBackupedAdapter || null == rvDownloaded){
            if (null != footerView) footerView.stopLoad();      //停止加载
            return;
        }
        ArrayList<UploadTask> tasks = new DBService(MyApplication.getInstance()).getBackupedTask(page,size);
        if (page == 0) backupedTasks.clear();        //重置页码置0，则清空原有数据
        backupedTasks.addAll(tasks);
        fileBackupedAdapter.notifyDataSetChanged();
        if (null != footerView) footerView.stopLoad();      //停止加载
    }

    /**
     * Used by an item's start or pause and by pause-all or start-all: the adapter redraws first,
     * then the service is told to act on the statuses now set on the tasks.
     */
    private void refreshData(){
        if (null != backupBinder){
            Log.e("TransBackupFragment","onStartedOrPauseed");
            fileBackupingAdapter.notifyDataSetChanged();
            backupBinder.startOrPause();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvDelete:             //删除
                DialogUtils.showDialog(getActivity(), "确定要删除吗？", new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        DialogUtils.closeCommonDialog();
                        //设置选中的该删除任务的状态为已删除状态
                        for (UploadTask task : backupingTasks){
                            if (task.isSelect()){
                                task.setDelete(true);
                            }
                        }
                        deleteBackupedTask();
                        if (null != backupBinder){
                            backupBinder.deleteTask();
                        }
                    }
                });
                break;
            case R.id.tvAllClear1:          //全部清空
                DialogUtils.showDialog(getActivity(), "确定要清空所有待备份任务吗？", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.closeCommonDialog();
                        if (null != backupBinder) backupBinder.deleteAllTask();
                    }
                });
                break;
            case R.id.tvAllClear2:
                DialogUtils.showDialog(getActivity(), "确定要清空所有已备份任务记录吗？", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.closeCommonDialog();
                        MyLog.show("deleteBackupedTask","删除所有已备份记录");
                        // The displayed list is cleared only if the database delete reports
                        // success; either way the service is asked to push data again.
                        if (new DBService(MyApplication.getInstance()).deleteAllBackupedTask()){
                            backupedTasks.clear();
                        }
                        if (null != backupBinder) backupBinder.startConnectData();
                    }
                });
                break;
            case R.id.tvAllPause:           //全部开始/全部暂停
                // Any network type other than 1 shows a dialog and blocks the action.
                if (NetworkUtils.getNetworkType(MyApplication.getInstance()) != 1){
                    DialogUtils.showDialog(getActivity(), "当前非WIFI网络，不可操作");
                    return;
                }
                // The button's current label picks the mode: every task in allBackupingTasks gets
                // status "3" or "0", the service is told through refreshData, and then the label
                // switches to the opposite action.
                if (tvAllPause.getText().toString().equals("全部暂停")){
                    for (UploadTask task : allBackupingTasks){
                        task.setStatus("3");
                    }
                    refreshData();
                    tvAllPause.setText("全部开始");

                }else{
                    for (UploadTask task : allBackupingTasks){
                        task.setStatus("0");
                    }
                    refreshData();
                    tvAllPause.setText("全部暂停");
                }
                break;
            default:
                break;
        }
    }

    public void deleteBackupedTask(){
        MyLog.show("deleteBackupedTask","删除已备份任务操作");
        // A row leaves the list only when its database delete returns true. The i-- makes up for
        // the shift: if index 2 is removed, the item that was at 3 moves to 2 and is checked next.
        for (int i = 0; i < backupedTasks.size(); i++){
            UploadTask task = backupedTasks.get(i);
            if (task.isSelect()){
                if (new DBService(MyApplication.getInstance()).deleteBackupTask(task.getId())){
                    backupedTasks.remove(task);
                    i--;
                }
            }
        }
    }

    //选择文件
    private void selectItem(){
        // Selections in both lists are counted together, so one selected item in either list is
        // enough to enable delete.
        if (null == tvDelete || null == backupingTasks || null == backupedTasks ) return;      //尚未初始化不需要显示
        int count = 0;      //选中文件数目
        for (UploadTask task : backupingTasks){
            if (task.isSelect() ) count++;
        }
        for (UploadTask task : backupedTasks){
            if (task.isSelect() ) count++;
        }
        if (count > 0){ //选中文件
            tvDelete.setEnabled(true);
        }else{  //未选中文件
            tvDelete.setEnabled(false);
        }
    }
}
