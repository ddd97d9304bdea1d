/*
 * Keeps a list of upload tasks loaded from the local database and moves each one through two
 * stages: fetching an upload address with UploadHttpUtils, then sending the file with an
 * UploadThread. Each stage allows at most two jobs at a time. onStartTask does the scheduling, and
 * every completion callback calls it again, so when one job ends the next waiting task starts.
 * Network and login callbacks registered on the application pause tasks, clear them, or reset
 * failed ones, and then write the statuses to the database. A one-second timer and the handler
 * push list changes to the listener that a bound client sets through the binder.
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
import com.brasavia.entity.UploadFileParams;
import com.brasavia.entity.UploadTask;
import com.brasavia.okhttp.MyLog;
import com.brasavia.utils.NetworkUtils;
import com.brasavia.utils.SharedPreferencesUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class UploadService extends Service {
    private UploadBinder binder;

    /**
     * Address fetches in flight; its size is checked against 2 before a new fetch starts, and each
     * fetch callback removes its own entry.
     */
    private ArrayList<UploadHttpUtils> uploadThreads = new ArrayList<>();
    /**
     * Running upload threads; its size caps uploads at two, and the timer only sends refreshes
     * while it is non-empty.
     */
    private ArrayList<UploadThread> uploadFileThreads = new ArrayList<>();
    /**
     * Shared task list read and changed by the scheduler, the callbacks, the network listeners and
     * the binder. The listener receives this same list object.
     */
    private ArrayList<UploadTask> uploadingTasks = new ArrayList<>();
    private OnUploadListener onUploadListener;

    /**
     * Message 0 pushes the current list to the listener, 1 runs the scheduler again, and 2 reports
     * a change to the finished list. Work posted from the timer thread and the network callbacks
     * runs on the thread that owns this handler.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (onUploadListener != null)
                        onUploadListener.updateUploading(uploadingTasks);
                    break;
                case 1:
                    onStartTask();
                    break;
                case 2:
                    if (onUploadListener != null)
                        onUploadListener.updateUploaded();
                    break;
                case 3:
                    mHandler.sendEmptyMessage(3);
                    break;
            }
        }
    };

    /**
     * Set when a logged-out status callback clears the list, so that the first callback after
     * login reloads tasks from the database once.
     */
    private boolean isInintTask = false;

    private void startAll() {
        for (UploadTask task : uploadingTasks) {
            task.setStatus("0");
        }
        onStartTask();
    }

    /**
     * Status "3" matches none of the branches in onStartTask, so paused tasks are skipped until
     * something sets them back to "0" or "1".
     */
    private void pauseAll() {
        for (UploadTask task : uploadingTasks) {
            task.setStatus("3");
        }
        MyLog.show("UploadService", "暂停所有");

        mHandler.sendEmptyMessage(0);
    }

    @Override
    public void onCreate() {
        // initTask fills the list before initNet can pause tasks and before onStartTask schedules
        // them, so tasks paused at startup never get a slot.
        super.onCreate();
        initTask();
        initNet();
        startRefreshTimer();
        startNetTimer();
        onStartTask();
        binder = new UploadBinder();
    }

    /*初始化网络*/
    private void initNet() {
        // If the service starts on network type 5 and the preference is on, every loaded task is
        // set to "3" before the first onStartTask, so nothing starts.
        if (NetworkUtils.getNetworkType(MyApplication.getInstance()) == 5 &&
                SharedPreferencesUtils.isEnableWifi()) {
            pauseAll();
        }
        MyApplication.getInstance().setUploadNetChangeListener(new NetBroadcastReceiver.NetChangeListener() {
            @Override
            public void onChangeListener(int status) {
                MyLog.show("Upload_Net", "网络状态：" + status);
                // Type 1 leaves tasks alone, type 5 pauses them only when the preference is on,
                // and any other value pauses every task.
                switch (status) {
                    case 1:
                        break;
                    case 5:
                        if (SharedPreferencesUtils.isEnableWifi()) {
                            pauseAll();
                        }
                        break;
                    default:
                        pauseAll();
                        break;
                }
            }
        });
    }

    /*初始化任务*/
    private void initTask() {
        ArrayList<UploadTask> tasks = new DBService(MyApplication.getInstance()).getUploadTask(false);
        for (UploadTask task : tasks) {
            // For each loaded task, the first file record in state "2" is rewritten to "0" before
            // the task is listed.
            UploadFileParams uploadFile = new DBService(MyApplication.getInstance()).getUploadFileFirst(task.getId(), "2");
            if (uploadFile != null) {
                new DBService(MyApplication.getInstance()).updateUploadFile(task.getId(), uploadFile.getPosition(), "0");
            }
        }
        // Clearing before adding replaces the list, so a reload after login does not duplicate
        // tasks.
        uploadingTasks.clear();
        uploadingTasks.addAll(tasks);
        if (onUploadListener != null) {
            onUploadListener.updateUploading(uploadingTasks);
        }
        mHandler.sendEmptyMessage(0);
    }

    /*启动就绪的上传任务*/
    public void onStartTask() {
        MyLog.show("UploadService", "onStartTask:" + uploadingTasks.size());
        for (UploadTask task : uploadingTasks) {
            if (task.getStatus().equals("0") && (task.getUploadToken() == null || task.getUploadToken().equals(""))) {
                MyLog.show("UploadService", "就绪（未获取地址）");
                if (uploadThreads.size() < 2)
                    getUploadAddress(task);
            }
            if (task.getStatus().equals("0") && (task.getUploadToken() != null && !task.getUploadToken().equals(""))) {
                MyLog.show("UploadService", "就绪（已获取地址）  线程数量：" + uploadFileThreads.size());
                if (uploadFileThreads.size() < 2) {
                    MyLog.show("UploadService", "onStartTask2");
                    uploadFile(task);
                }
            }
            if (task.getStatus().equals("1")) {
                MyLog.show("UploadService", "开始上传任务");
                if (uploadFileThreads.size() < 2) {
                    MyLog.show("UploadService", "onStartTask3");
                    uploadFile(task);
                }
            }
        }
        MyLog.show("UploadService", "以获取所有备份任务");

        // Posts message 0 so the listener sees any status changes made during this pass.
        if (mHandler != null) mHandler.sendEmptyMessage(0);
    }

    /*获取地址*/
    private void getUploadAddress(UploadTask task) {
        MyLog.show("UploadService", "开始获取地址1");
        // The helper is added to uploadThreads after the request is issued, and each of the three
        // callbacks removes it so that its slot frees.
        UploadHttpUtils uploadHttpUtils = new UploadHttpUtils(UploadService.this);
        uploadHttpUtils.getUploadAddress(task, new UploadHttpUtils.OnFileUrlListener() {
            @Override
            public void finish(UploadTask task) {
                // Runs the scheduler again so the task, which may now have a token, can move to
                // the upload branch.
                uploadThreads.remove(uploadHttpUtils);
                onStartTask();
            }

            @Override
            public void created(UploadTask task) {
                // Takes the task out of the list as finished, reports it with message 2, deletes
                // the local files of its records and the records themselves, then fills the freed
                // slot.
                uploadingTasks.remove(task);
                uploadThreads.remove(uploadHttpUtils);
                mHandler.sendEmptyMessage(2);
                ArrayList<UploadFileParams> files = new DBService(MyApplication.getInstance()).getUploadFile(task.getId());
                for (UploadFileParams file : files) {
                    File f = new File(file.getFile0());
                    if (f.exists()) {
                        f.delete();
                    }
                }
                new DBService(MyApplication.getInstance()).deleteUploadFiles(task.getId());
                onStartTask();
            }

            @Override
            public void stop() {
                // Only frees the slot and refreshes the list; the scheduler is not run again here.
                uploadThreads.remove(uploadHttpUtils);
                mHandler.sendEmptyMessage(0);
            }
        });
        uploadThreads.add(uploadHttpUtils);
    }

    /*上传*/
    private void uploadFile(UploadTask task) {
        // Setting "2" before the thread starts keeps later onStartTask passes from picking the
        // task again, because "2" matches neither "0" nor "1".
        task.setStatus("2");
        UploadThread uploadThread = new UploadThread(task);
        uploadThread.setOnThreadListener(new UploadThread.OnThreadListener() {
            @Override
            public void finish(UploadTask task) {
                MyLog.show("UploadService", "uploadFile--finish 开始获取地址1");
                // Only status "4" removes the task and deletes its files and records. A task left
                // in "0" or "1" stays in the list and is started again by the onStartTask call
                // below.
                if (task.getStatus().equals("4")) {
                    MyLog.show("UploadService", "uploadFile--finish 开始获取地址2");
                    uploadingTasks.remove(task);
                    ArrayList<UploadFileParams> files = new DBService(MyApplication.getInstance()).getUploadFile(task.getId());
                    for (UploadFileParams file : files) {
                        File f = new File(file.getFile0());
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                    new DBService(MyApplication.getInstance()).deleteUploadFiles(task.getId());
                }
                // The thread is removed before onStartTask runs, so its slot already counts as
                // free.
                uploadFileThreads.remove(uploadThread);
                mHandler.sendEmptyMessage(2);
                MyLog.show("UploadService", "uploadFile--finish 线程数：" + uploadFileThreads.size() + "    " +
                        "正在备份数：" + uploadingTasks.size() + "    uploadingTasks:" + uploadingTasks.size());
                onStartTask();
            }
        });
        uploadThread.start();
        uploadFileThreads.add(uploadThread);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class UploadBinder extends Binder {
        /*设置上传监听*/
        public void setOnUploadListener(OnUploadListener onUploadListener) {
            UploadService.this.onUploadListener = onUploadListener;
        }

        /**
         * Calls the listener directly on the caller's thread, not through the handler.
         */
        public void startConnectData() {
            if (onUploadListener != null) {
                onUploadListener.updateUploading(uploadingTasks);
            }
            if (onUploadListener != null) {
                onUploadListener.updateUploaded();
            }
        }

        /*删除*/
        public void deleteTask() {
            MyLog.show("UploadService", "删除操作");
            ArrayList<UploadTask> deleteTasks = new ArrayList<>();
            // Flagged tasks are collected and removed after the index loop ends, so the list does
            // not shrink while it is being walked.
            for (int i = 0; i < uploadingTasks.size(); i++) {
                UploadTask task = uploadingTasks.get(i);
                if (task.isDelete()) {
                    // Status "3" keeps the task out of scheduling before its files and database
                    // task are deleted.
                    task.setStatus("3");
                    ArrayList<UploadFileParams> files = new DBService(MyApplication.getInstance()).getUploadFile(task.getId());
                    MyLog.show("UploadService", "待删除文件：" + (new Gson().toJson(files)));
                    for (UploadFileParams file : files) {
                        File f = new File(file.getFile0());
                        if (f.exists()) {
                            f.delete();
                            MyLog.show("UploadService", "已删除：" + file.getFile0());
                        }
                    }
                    new DBService(MyApplication.getInstance()).deleteUploadTask(task.getId());
                    deleteTasks.add(task);
                }
            }
            uploadingTasks.removeAll(deleteTasks);
            startConnectData();
        }

        public void deleteAllTask() {
            MyLog.show("UploadService", "删除操作");
            // Same cleanup as deleteTask but for every task. The list is cleared only after the
            // for-each loop, since removing during it would throw.
            for (UploadTask task : uploadingTasks) {
                task.setStatus("3");
                ArrayList<UploadFileParams> files = new DBService(MyApplication.getInstance()).getUploadFile(task.getId());
                MyLog.show("UploadService", "待删除文件：" + (new Gson().toJson(files)));
                for (UploadFileParams file : files) {
                    File f = new File(file.getFile0());
                    if (f.exists()) {
                        f.delete();
                        MyLog.show("UploadService", "已删除：" + file.getFile0());
                    }
                }
                new DBService(MyApplication.getInstance()).deleteUploadTask(task.getId());
            }
            uploadingTasks.clear();
            startConnectData();
        }

        /*暂停或开始*/
        public void startOrPause() {
            MyLog.show("UploadService", "暂停或开始");
            // Changes no status itself; it only runs the scheduler so that tasks already in "0" or
            // "1" get any free slot.
            onStartTask();
        }

        /*新增任务*/
        public void addTasks(ArrayList<UploadTask> tasks) {
            MyLog.show("UploadService", "新增任务：" + (new Gson().toJson(tasks)));
            // Appends without a duplicate check, then schedules at once.
            uploadingTasks.addAll(tasks);
            onStartTask();
        }

        public int getTaskingNum() {
            return uploadingTasks == null ? 0 : uploadingTasks.size();
        }
    }

    public interface OnUploadListener {
        void updateUploading(ArrayList<UploadTask> tasks);

        void updateUploaded();
    }

    Timer refreshTimer;

    /**
     * After 200 ms and then every 1000 ms, on the timer's own thread, posts message 0 only while a
     * listener is set and at least one upload thread runs, so refreshes stop when uploads are
     * idle.
     */
    private void startRefreshTimer() {
        refreshTimer = new Timer();
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (onUploadListener != null) {
                    if (uploadFileThreads.size() > 0) {
                        mHandler.sendEmptyMessage(0);
                    }
                }
            }
        };
        refreshTimer.schedule(timerTask, 200, 1000);
    }

    private void startNetTimer() {
        MyLog.show("Upload_Net", "启动网络监控");
        // Each status callback first handles login: a reload once after logging back in, or pause,
        // clear and flag when logged out. It then reacts to the network type and saves every
        // task's status.
        MyApplication.getInstance().setUploadNetStatusListener(new NetBroadcastReceiver.NetStatusListener() {
            @Override
            public void onStatusListener(int status, boolean isOnline) {
                /*登陆成功后初始化*/
                if (SharedPreferencesUtils.isLoginSuccess() && isInintTask) {
                    isInintTask = false;
                    initTask();
                }
                MyLog.show("Upload_Net", "status=" + status + "    networkOnline=" + isOnline);
                /*未登录*/
                if (!SharedPreferencesUtils.isLoginSuccess()) {
                    pauseAll();
                    uploadingTasks.clear();
                    isInintTask = true;
                }
                if (status == 1) {
                    MyLog.show("Upload_Net", "WIFI网络");
                    if (isOnline) {
                        MyLog.show("Upload_Net", "已连接外网");
                        for (UploadTask task : uploadingTasks) {
                            // On network 1 and online, a task in "5" whose rate text contains
                            // neither of the two error texts is reset to "0" with an empty rate,
                            // and message 1 reschedules it. Tasks whose rate has one of those
                            // texts stay in "5".
                            if (task.getStatus().equals("5") && (task.getRate() == null ||
                                    (!task.getRate().contains("敏感词") && !task.getRate().contains("服务暂不可用")))) {
                                task.setStatus("0");
                                task.setRate("");
                                mHandler.sendEmptyMessage(1);
                            }
                        }
                    } else {
                        MyLog.show("Upload_Net", "未连接外网");
                    }
                } else if (status == 5) {
                    MyLog.show("Upload_Net", "移动网络");
                    if (isOnline) {
                        MyLog.show("Upload_Net", "已连接外网");
                        // With the preference on, mobile data pauses everything. Otherwise the
                        // same "5" reset as on network 1 applies.
                        if (SharedPreferencesUtils.isEnableWifi()) {
                            pauseAll();
                        } else {
                            for (UploadTask task : uploadingTasks) {
                                if (task.getStatus().equals("5") && (task.getRate() == null ||
                                        (!task.getRate().contains("敏感词") && !task.getRate().contains("服务暂不可用")))) {
                                    if (SharedPreferencesUtils.isEnableWifi()) {
                                        task.setStatus("3");
                                    } else {
                                        task.setStatus("0");
                                        task.setRate("");
                                    }
                                    mHandler.sendEmptyMessage(1);
                                }
                            }
                        }
                    } else {
                        MyLog.show("Upload_Net", "未连接外网");
                    }
                } else {
                    MyLog.show("Upload_Net", "无网络");
                }
                // Runs on every callback, whatever the network type, so statuses are saved even
                // when nothing changed.
                saveTaskStatus();
            }
        });
    }

    /**
     * Statuses "2" and "6" are saved as "0", so a task stored while in either state gets scheduled
     * when it is loaded again. Every other status is saved unchanged, and the rate text is always
     * saved empty.
     */
    private void saveTaskStatus() {
        for (int i = 0; i < uploadingTasks.size(); i++) {
            UploadTask task = uploadingTasks.get(i);
            if (task.getStatus().equals("2") || task.getStatus().equals("6")) {
                new DBService(MyApplication.getInstance()).updateUploadStatus(task.getId(), "0", "");
            } else {
                new DBService(MyApplication.getInstance()).updateUploadStatus(task.getId(), task.getStatus(), "");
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
        MyApplication.getInstance().setUploadNetChangeListener(null);
        MyApplication.getInstance().setUploadNetStatusListener(null);
        MyLog.show("UploadService", "onDestroy");
    }
}
