/*
 * Keeps the list of cloud-disk download tasks, loaded from the database, and starts DownloadThread
 * workers for tasks whose status is "0", only while fewer than two workers are listed. The status
 * string on each shared DownloadTask object is the signal between service and threads: the service
 * sets "2" to stop a thread, and a thread reports back through its finish callback. The service
 * then drops that thread, removes tasks marked "3" and calls onStartTask again to fill the free
 * slot. Network and login listeners pause, resume or reload tasks and write their statuses back to
 * the database. A bound activity drives the service through DownloadBinder and gets list refreshes
 * through OnDownloadListener, fed by mHandler and a one-second timer.
 */
package com.brasavia.clouddisk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.google.gson.Gson;
import com.brasavia.MyApplication;
import com.brasavia.clouddisk.receiver.NetBroadcastReceiver;
import com.brasavia.db.DBService;
import com.brasavia.entity.DownloadTask;
import com.brasavia.okhttp.MyLog;
import com.brasavia.utils.CacheManageUtil;
import com.brasavia.utils.NetworkUtils;
import com.brasavia.utils.SharedPreferencesUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 云盘下载管理服务
 */

public class DownloadService extends Service {

    private static final String TAG = "DownloadService";

    //下载线程列表
    private ArrayList<DownloadThread> downloadThreads = new ArrayList<>();

    //服务绑定接口
    private DownloadBinder binder;

    //绑定接口用于传递数据
    public class DownloadBinder extends Binder {
        /**
         * Only one listener is kept, so a later call replaces the earlier one. Passing null stops
         * all UI callbacks, since each callback site checks for null.
         */
        public void setOnDownloadListener(OnDownloadListener onDownloadListener) {
            DownloadService.this.onDownloadListener = onDownloadListener;
        }
        //更新UI
        public void startConnectData() {
            // Both calls are direct and run on the caller's thread, unlike handler messages 0 and
            // 2, which do the same on the handler's thread.
            if (onDownloadListener != null) {
                onDownloadListener.updateDownloading(downloadingTasks);
            }
            if (onDownloadListener != null) {
                onDownloadListener.updateDownloaded();
            }
        }

        //删除任务
        public void deleteTask(boolean deleteFile) {
            MyLog.show(TAG, "删除操作");
            // Marked tasks are gathered first and removed afterwards with one removeAll, because
            // removing inside the indexed loop would shift later tasks and skip one.
            ArrayList<DownloadTask> deleteList = new ArrayList<>();
            for (int i = 0; i < downloadingTasks.size(); i++) {
                DownloadTask downloadTask = downloadingTasks.get(i);
                if (downloadTask.isDelete()) {
                    // Setting "2" makes a worker still running this task leave its read loop at
                    // its next chunk, so it stops writing once its record is gone.
                    downloadTask.setStatus("2");
                    //删除数据库中的记录
                    new DBService(MyApplication.getInstance()).deleteDownloadTask(downloadTask.getId());
                    deleteList.add(downloadTask);
                }
            }
            for (DownloadTask deleteTask : deleteList) {
                if (deleteFile) {
                    // The path is the final file name under the task's own download path.
                    // isInFolder blocks the delete when the name leads out of that folder.
                    File file = new File(deleteTask.getDownloadPath() + "/" + deleteTask.getFileName() + "." + deleteTask.getFileExt());
                    if (file.exists() && isInFolder(deleteTask.getDownloadPath(), file)) {
                        file.delete();
                    }
                }

            }
            downloadingTasks.removeAll(deleteList);
            //更新界面
            startConnectData();
        }

        //删除所有任务
        public void deleteAllTask(boolean deleteFile) {
            // As in deleteTask, each task is set to "2" so a running thread stops, and its row is
            // deleted.
            MyLog.show(TAG, "删除全部记录");
            ArrayList<DownloadTask> deleteList = new ArrayList<>();
            for (DownloadTask deleteTask : downloadingTasks) {
                deleteTask.setStatus("2");
                new DBService(MyApplication.getInstance()).deleteDownloadTask(deleteTask.getId());
                if (deleteFile) {
                    File file = new File(deleteTask.getDownloadPath() + "/" + deleteTask.getFileName() + "." + deleteTask.getFileExt());
                    if (file.exists() && isInFolder(deleteTask.getDownloadPath(), file)) {
                        file.delete();
                    }
                }
            }
            downloadingTasks.clear();
            //更新界面
            startConnectData();
        }

        //暂停或开始
        public void startOrPause() {
            MyLog.show(TAG, "暂停或开始");
            // Nothing is toggled here: the caller has already set statuses on the task objects,
            // and this only starts workers for tasks at "0".
            onStartTask();
        }

        //新增任务
        public void addTasks(ArrayList<DownloadTask> data) {
            MyLog.show(TAG, "新增任务：" + new Gson().toJson(data));
            // The new tasks join the shared list as given, and those already at "0" start if a
            // worker slot is free.
            downloadingTasks.addAll(data);
            onStartTask();
        }
        //获取正在处理的任务数量
        public int getTaskingNum() {
            if (downloadingTasks == null)
                return 0;
            return downloadingTasks.size();
        }
    }

    /**
     * Both paths are resolved canonically, so "..", "." and symbolic links are followed before
     * comparing. A separator is appended so that folder "/a/dl" does not accept "/a/dl2/x". For
     * example, folder "/a/dl" and file "/a/dl/../x.txt" resolve to "/a/x.txt", which does not
     * start with "/a/dl/", so the result is false. An IOException while resolving also gives
     * false, so nothing is deleted.
     */
    private static boolean isInFolder(String folder, File file) {
        try {
            String basePath = new File(folder + "/").getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    //刷新UI，初始化
    Timer refreshTimer;

    //传递监听给activity
    public interface OnDownloadListener {
        /**
         * Receives the live list itself, so the listener sees later changes to the same task
         * objects.
         */
        void updateDownloading(ArrayList<DownloadTask> data);

        void updateDownloaded();
    }

    private OnDownloadListener onDownloadListener;


    /**
     * Shared by the binder, mHandler, the network listeners and the worker finish callbacks. The
     * tasks here are the same objects the workers change.
     */
    private ArrayList<DownloadTask> downloadingTasks = new ArrayList<>();

    /**
     * Built with no looper argument, so it is bound to the looper of the thread that constructs
     * the service. Messages posted from the timer or the listeners are handled there. Message 0
     * pushes the list, 1 starts ready tasks, 2 refreshes the downloaded view and 3 reloads from
     * the database. Other values are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //刷新正在下载的信息
                case 0:
                    if (onDownloadListener != null) {
                        onDownloadListener.updateDownloading(downloadingTasks);
                    }
                    break;
                //启动任务
                case 1:
                    onStartTask();
                    break;
                //刷新已下载界面
                case 2:
                    if (onDownloadListener != null) {
                        onDownloadListener.updateDownloaded();
                    }
                    break;
                //退出登录刷新
                case 3:
                    initTask();
                    break;
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        MyLog.showInfo(TAG, "执行 onBind");
        // Android calls onCreate before onBind, so binder, which is set at the end of onCreate, is
        // ready by then.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //初始化任务
        initTask();
        //网络监听，非wifi时按设置暂停
        initNet();
        //启动刷新实时刷新下载UI
        startRefreshTimer();
        //启动网络检测，适合退出登录
        startNetTimer();
        // The order matters: tasks are loaded before initNet may pause them. On mobile data with
        // the wifi-only setting on, they are left at "2", and this call starts nothing.
        onStartTask();
        binder=new DownloadBinder();
    }

    /**
     * 初始化并检测网络，切换时暂停
     */
    private void initNet() {
        //设置非wifi暂停（5：移动网络）
        if (NetworkUtils.getNetworkType(MyApplication.getInstance()) == 5) {
            // On mobile data (type 5) with the wifi-only setting on, every loaded task is paused
            // before any worker starts.
            if (SharedPreferencesUtils.isEnableWifi()) {
                pauseAll();
            }
        }
        MyApplication.getInstance().setDownloadNetChangeListener(new NetBroadcastReceiver.NetChangeListener() {
            @Override
            public void onChangeListener(int type) {
                MyLog.show(TAG, "网络状态：" + type);
                //1：wifi，5：移动网络
                if (type != 1) {
                    if (type == 5) {
                        if (SharedPreferencesUtils.isEnableWifi()) {
                            pauseAll();
                        }
                    } else {
                        pauseAll();
                    }
                }
            }
        });
    }

    /**
     * 初始化任务
     */
    private void initTask() {
        // The rows read here replace the list rather than merge with it, so tasks held only in
        // memory are dropped.
        ArrayList<DownloadTask> data = new DBService(MyApplication.getInstance()).getDownloadTask(false);
        downloadingTasks.clear();
        downloadingTasks.addAll(data);
        if (onDownloadListener != null) {
            onDownloadListener.updateDownloading(downloadingTasks);
        }
        MyLog.show(TAG, "初始化任务:" + new Gson().toJson(downloadingTasks));
        if (onDownloadListener != null) {
            onDownloadListener.updateDownloaded();

        }
        // Also queued through mHandler, so the list is still pushed if a listener is set before
        // the message is handled.
        mHandler.sendEmptyMessage(0);
    }


    /**
     * 开始下载任务（新任务）
     */
    public void onStartTask() {
        MyLog.show(TAG, "onStartTask:" + downloadingTasks.size());
        for (DownloadTask downloadTask : downloadingTasks) {
            // Only "0" is started. "1" and "4" are set by running workers, "2" means paused, and
            // "5" is set by a worker that failed.
            if (downloadTask.getStatus().equals("0")) {
                MyLog.show(TAG, "就绪  线程数量：" + downloadThreads.size());
                // The count is rechecked for each task, and downloadFile adds the thread to
                // downloadThreads at once. With two running, the rest stay at "0" until a finish
                // callback calls this again.
                if (downloadThreads.size() < 2)//最多开启2个下载进程
                {
                    MyLog.show(TAG, "开始下载任务");
                    downloadFile(downloadTask);
                }
            }
        }
        MyLog.show(TAG, "以获取所有备份任务");
        mHandler.sendEmptyMessage(0);
    }

    /**
     * 下载初始化
     *
     * @param downloadTask
     */
    private void downloadFile(DownloadTask downloadTask) {
        DownloadThread downloadThread = new DownloadThread(downloadTask);
        // The worker sends finish through its own handler for every way it ends: completed, paused
        // or failed.
        downloadThread.setOnThreadListener(new DownloadThread.OnThreadListener() {
            @Override
            public void finish(DownloadTask downloadTask) {
                CacheManageUtil.clearSysCache(MyApplication.getInstance());
                MyLog.show(TAG, "下载线程结束");
                // Only a completed task leaves the list. Paused or failed ones stay so they can be
                // resumed.
                if (downloadTask.getStatus().equals("3")) {
                    MyLog.show(TAG, "文件下载完成");
                    downloadingTasks.remove(downloadTask);
                }
                downloadThreads.remove(downloadThread);
                mHandler.sendEmptyMessage(2);
                MyLog.show(TAG, "下载线程数：" + downloadThreads.size() + "    正在下载数：" + downloadingTasks.size() + "   downloadingTasks:" + downloadingTasks.size());
                // The slot is freed first, so this call can start the next ready task.
                onStartTask();
            }
        });
        downloadThread.start();
        downloadThreads.add(downloadThread);

    }

    /**
     * 启动刷新，初始化
     */
    private void startRefreshTimer() {
        refreshTimer = new Timer();
        // The TimerTask runs on the timer's own thread, so it only posts message 0 and lets
        // mHandler call the listener. The first run comes after 200 ms, then one every 1000 ms,
        // and only while a worker is listed.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (onDownloadListener != null && downloadThreads.size() > 0) {
                    mHandler.sendEmptyMessage(0);
                }
            }
        }, 200, 1000);
    }

    //网络状态监听
    private void startNetTimer() {
        //网络设置改变监听
        MyApplication.getInstance().setDownloadNetStatusListener(new NetBroadcastReceiver.NetStatusListener() {
            @Override
            public void onStatusListener(int type, boolean isConnect) {
                // isInintTask is set only by a logout below, so the reload through message 3 runs
                // once, on the first status event after logging back in.
                if (SharedPreferencesUtils.isLoginSuccess() && isInintTask) {
                    isInintTask = false;
                    mHandler.sendEmptyMessage(3);
                }
                if (!SharedPreferencesUtils.isLoginSuccess()) {
                    MyLog.show(TAG, "退出登录");
                    // After a logout the tasks are paused and then dropped from memory. Their
                    // database rows are left as they were, so the reload after the next login
                    // brings them back.
                    pauseAll();
                    downloadingTasks.clear();
                    isInintTask = true;
                }
                if (type == 1) {
                    MyLog.show(TAG, "WIFI网络");
                    if (isConnect) {
                        MyLog.show(TAG, "已连接外网");
                        for (DownloadTask downloadTask : downloadingTasks) {
                            // Only tasks that failed with "5" are resumed, while paused tasks at
                            // "2" stay paused. The rate text is cleared to remove the error
                            // message the worker left there.
                            if (downloadTask.getStatus().equals("5")) {
                                downloadTask.setStatus("0");
                                downloadTask.setRate("");
                                // Sent once per resumed task. Each message runs onStartTask, which
                                // starts nothing more once two workers run.
                                mHandler.sendEmptyMessage(1);
                            }
                        }
                    } else {
                        MyLog.show(TAG, "未连接外网");
                    }
                } else if (type == 5) {
                    MyLog.show(TAG, "移动网络");
                    if (isConnect) {
                        MyLog.show(TAG, "已连接外网");
                        //仅wifi
                        if (SharedPreferencesUtils.isEnableWifi()) {
                            pauseAll();
                        } else {
                            for (DownloadTask downloadTask : downloadingTasks) {
                                if (downloadTask.getStatus().equals("5")) {
                                    if (SharedPreferencesUtils.isEnableWifi()) {
                                        downloadTask.setStatus("2");
                                    } else {
                                        downloadTask.setStatus("0");
                                        downloadTask.setRate("");
                                    }
                                    mHandler.sendEmptyMessage(1);
                                }
                            }
                        }
                    } else {
                        MyLog.show(TAG, "未连接外网");
                    }
                } else {
                    MyLog.show(TAG, "无网络");
                }
                // Runs on every status event, including the logout case, where the list is already
                // empty and nothing is written.
                saveTaskStatus();
            }
        });
    }

    //暂停所有
    private void pauseAll() {
        // Workers check for "2" only between chunks, so they stop at their next read rather than
        // at once.
        for (DownloadTask downloadTask : downloadingTasks) {
            downloadTask.setStatus("2");
        }
        mHandler.sendEmptyMessage(0);
    }

    //开始所有
    private void startAll() {
        for (DownloadTask downloadTask : downloadingTasks) {
            downloadTask.setStatus("0");
        }
        onStartTask();
    }

    //保存任务状态，下载中和连接中的任务保存为就绪状态
    private void saveTaskStatus() {
        // Statuses "1" and "4" belong to running workers and are stored as "0", so after a restart
        // those tasks count as ready again. Every other status is stored as it stands. For
        // example, a task downloading at "1" is saved as "0", and one paused at "2" is saved as
        // "2".
        for (int i = 0; i < downloadingTasks.size(); i++) {
            DownloadTask downloadTask = downloadingTasks.get(i);
            if (!downloadTask.getStatus().equals("1") && !downloadTask.getStatus().equals("4")) {
                new DBService(MyApplication.getInstance()).updateDownloadStatus(downloadTask.getId(), downloadTask.getStatus());
            } else {
                new DBService(MyApplication.getInstance()).updateDownloadStatus(downloadTask.getId(), "0");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer and the network listeners would otherwise outlive the service.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        MyApplication.getInstance().setDownloadNetChangeListener(null);
        MyApplication.getInstance().setDownloadNetStatusListener(null);
        MyLog.show(TAG, "onDestroy");
    }


    /**
     * Set on logout and cleared once the reload after the next login has been queued.
     */
    private boolean isInintTask = false;
}
