/*
 * Runs the background upload of media files as an Android service. Unfinished tasks are loaded
 * from the local database into backupTasks, and the first ten form backupingTasks, the active
 * window. onStartTask schedules that window with at most two address requests and two file uploads
 * at a time. Completion callbacks remove finished tasks, delete their part files and rows, and
 * call onStartTask again, so the queue drains itself. A one-minute scan adds new files on WIFI,
 * network listeners pause or resume tasks by their string status, and mHandler carries listener
 * updates and scheduling requests posted from other threads.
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

public class BackupService extends Service {

    /**
     * Address requests in flight. onStartTask starts a new one only while fewer than two are
     * listed, and every callback of a request removes its entry.
     */
    private ArrayList<BackupHttpUtils> uploadThreads = new ArrayList<>();
    /**
     * Running upload threads, capped at two by onStartTask. An entry is removed in its thread's
     * finish callback.
     */
    private ArrayList<BackupThread> uploadFileThreads = new ArrayList<>();
    /**
     * Size of the active window: at most this many tasks from backupTasks are copied into
     * backupingTasks.
     */
    int limitTaskNum = 10;
    /**
     * Every unfinished task: database order first, then tasks that the scan appends.
     */
    private ArrayList<UploadTask> backupTasks = new ArrayList<>();
    /**
     * A prefix of backupTasks. initTask copies the first ones, onStartTask appends the next ones
     * in order, and each removal takes a task out of both lists. Because of this, index
     * backupingTasks.size() in backupTasks is the next task to admit.
     */
    private ArrayList<UploadTask> backupingTasks = new ArrayList<>();
    private OnBackupListener onBackupListener;
    /**
     * Fires every second after a 200 ms delay to refresh progress. It is cancelled in stopService
     * and onDestroy.
     */
    Timer refreshTimer;
    /**
     * Runs the media scan every 60 seconds after a 200 ms delay.
     */
    Timer scanTimer;
    /**
     * Set to false while a scan runs, so a later tick returns early instead of overlapping it.
     * Every completion and failure callback of the scan sets it back to true.
     */
    private boolean enableScan = true;
    private BackupBinder binder;

    /**
     * Created on the thread that creates the service, so work posted here from Timer threads and
     * network callbacks runs on that thread. Codes: 0 sends both lists to the listener, 1 runs a
     * scheduling pass, 2 calls updateBackuped, and 3 reloads the tasks from the database.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (onBackupListener != null)
                        onBackupListener.updateBackuping(backupingTasks, backupTasks);
                    break;
                case 1:
                    onStartTask();
                    break;
                case 2:
                    if (onBackupListener != null) {
                        onBackupListener.updateBackuped();
                    }
                    break;
                case 3:
                    initTask();
                    break;
            }
        }
    };

    /**
     * Set after a logout has cleared both lists, so that the next status event with a valid login
     * reloads the tasks once through message 3.
     */
    private boolean isInintTask = false;

    // 开始所有任务
    private void startAll() {
        // Every active task is set to ready before scheduling, except one still uploading ("2")
        // or getting its address ("6"), and a failure that the network status listener does not
        // retry either.
        for (UploadTask task : backupingTasks) {
            if (task.getStatus().equals("2") || task.getStatus().equals("6") || (task.getStatus().equals("5")
                    && task.getRate() != null && (task.getRate().contains("敏感词") || task.getRate().contains("服务暂不可用")))) {
                continue;
            }
            // Paused ("3"), retryable failed and ready tasks all become "0", which the scheduling
            // pass below then picks up.
            task.setStatus("0");
        }
        onStartTask();
    }

    /**
     * Marks every task in the window "3", including ones whose upload or address request is still
     * running, then refreshes the listener. The method itself stops no thread and leaves tasks
     * outside the window alone.
     */
    private void pauseAll() {
        for (UploadTask task : backupingTasks) {
            task.setStatus("3");
        }
        mHandler.sendEmptyMessage(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initTask();
        initNet();
        startRefreshTimer();
        startNetTimer();
        startScanTimer();//备份新照片和视频(每1分钟搜索一次)
        onStartTask();//开始任务
        binder = new BackupBinder();
    }

    /*监听网络状态*/
    private void initNet() {
        // 仅WIFI上传时，移动网络下暂停
        if (NetworkUtils.getNetworkType(MyApplication.getInstance()) == 5 && SharedPreferencesUtils.isEnableWifi()) {
            pauseAll();
        }
        MyApplication.getInstance().setBackupNetChangeListener(new NetBroadcastReceiver.NetChangeListener() {
            @Override
            public void onChangeListener(int status) {
                MyLog.show("BackupService", "网络状态：" + status);
                // Status 1 is WIFI and 5 is mobile. Every other status also pauses, so only WIFI
                // restarts tasks through this listener.
                if (status == 1) {
                    // WIFI下，任务开启
                    startAll();
                } else if (status == 5) {
                    //移动网络下，任务暂停
                    pauseAll();
                } else {
                    pauseAll();
                }
            }
        });
    }

    // 初始化待上传任务
    private void initTask() {
        // 获取待上传任务
        ArrayList<UploadTask> uploadTasks_temp = new DBService(MyApplication.getInstance()).getBackupTask(false);
        // 重置已经获取地址的任务status
        for (UploadTask itemTask : uploadTasks_temp) {
            // 将此任务中已经获取了地址，但是没有完成上传的内容的状态重新初始化为初始值0
            UploadFileParams uploadFile = new DBService(MyApplication.getInstance())
                    .getBackupFileFirst(itemTask.getId(), "2");
            if (uploadFile != null) {
                new DBService(MyApplication.getInstance()).updateBackupFile(itemTask.getId(), uploadFile.getPosition(), "0");
            }
        }
        // Both lists are rebuilt from the database rows, so earlier in-memory statuses are
        // replaced by the stored ones.
        backupTasks.clear();
        backupTasks.addAll(uploadTasks_temp);
        backupingTasks.clear();
        // Example: 25 loaded tasks give a window of the first 10, while 4 loaded tasks give a
        // window of all 4.
        if (backupTasks.size() >= limitTaskNum) {
            backupingTasks.addAll(backupTasks.subList(0, limitTaskNum));
        } else {
            backupingTasks.addAll(backupTasks.subList(0, backupTasks.size()));
        }
        // The listener is told directly here and again through message 0.
        if (onBackupListener != null)
            onBackupListener.updateBackuping(backupingTasks, backupTasks);
        mHandler.sendEmptyMessage(0);
        // 非WIFI网络暂停
        if (NetworkUtils.getNetworkType(MyApplication.getInstance()) != 1) {
            pauseAll();
        }
    }

    /**
     * 开始备份
     */
    public void onStartTask() {
        //初始化任务
        while ((backupingTasks.size() < backupTasks.size()) &&
                (backupingTasks.size() < limitTaskNum)) {
            // Admits tasks in backupTasks order until the window holds limitTaskNum tasks or every
            // task. Example: with 15 tasks and 8 active, indices 8 and 9 are added, giving 10.
            backupingTasks.add(backupTasks.get(backupingTasks.size()));
        }
        MyLog.show("BackupService", "onStartTask:" + backupingTasks.size());
        // Only statuses "0" and "1" lead to work below. Paused, failed and running tasks are left
        // as they are.
        for (UploadTask task : backupingTasks) {
            // A ready task without an upload token first needs an address. While two requests
            // already run, the task waits for a later pass, which a callback triggers.
            if (task.getStatus().equals("0") && (task.getUploadToken() == null || task.getUploadToken().equals(""))) {
                MyLog.show("BackupService", "就绪（未获取地址）");
                if (uploadThreads.size() < 2) getUploadAddress(task);
            }
            // A ready task that already holds a token goes straight to upload, again only while
            // fewer than two upload threads run.
            if (task.getStatus().equals("0") && task.getUploadToken() != null && !task.getUploadToken().equals("")) {
                MyLog.show("BackupService", "就绪（已获取地址）" + " " + " 线程数量：" + uploadFileThreads.size());
                if (uploadFileThreads.size() < 2) {
                    MyLog.show("BackupService", "onStartTask2");
                    uploadFile(task);
                }
            }
            // Status "1" goes to upload whether or not a token is set.
            if (task.getStatus().equals("1")) {
                MyLog.show("BackupService", "开始上传任务");
                if (uploadFileThreads.size() < 2) {
                    MyLog.show("BackupService", "onStartTask3");
                    uploadFile(task);
                }
            }
        }
        MyLog.show("BackupService", "以获取所有备份任务");
        if (mHandler != null) mHandler.sendEmptyMessage(0);
    }

    /**
     * 获取上传地址
     */
    private void getUploadAddress(final UploadTask task) {
        MyLog.show("BackupService", "开始获取地址1");
        final BackupHttpUtils backupHttpUtils = new BackupHttpUtils(this);
        // The callbacks decide what follows. finish reschedules, created treats the file as
        // already backed up and drops the task, and stop only refreshes the listener.
        backupHttpUtils.getUploadAddress(task, new BackupHttpUtils.OnFileUrlListener() {
            @Override
            public void finish(UploadTask backupTask) {
                // 正常状态
                uploadThreads.remove(backupHttpUtils);
                // Frees a request slot and lets a new scheduling pass move this task on or start
                // another request.
                onStartTask();
            }

            @Override
            public void created(UploadTask backupTask) {
                // 已备份
                backupingTasks.remove(backupTask);
                // Removed from both lists to keep the window a prefix of backupTasks. The
                // onStartTask call below refills the window.
                backupTasks.remove(backupTask);
                uploadThreads.remove(backupHttpUtils);
                MyLog.show("BackupService", "getUploadAddress--created ：" + backupTask.getFileName());
                mHandler.sendEmptyMessage(2);
                ArrayList<UploadFileParams> uploadFiles = new DBService(
                        MyApplication.getInstance()).getUploadFile(backupTask.getId());
                // Local part files are deleted through the paths in the part rows, so the files go
                // before deleteUploadFiles removes those rows.
                for (UploadFileParams uploadFile : uploadFiles) {
                    File file = new File(uploadFile.getFile0());
                    if (file.exists()) file.delete();
                }
                new DBService(MyApplication.getInstance()).deleteUploadFiles(backupTask.getId());
                onStartTask();
            }

            @Override
            public void stop() {
                // 暂停、失败状态
                uploadThreads.remove(backupHttpUtils);
                // No reschedule after a stop. A paused or failed task stays as it is until a
                // network event, a scan or startOrPause runs onStartTask.
                mHandler.sendEmptyMessage(0);
            }
        });
        // The list size is what limits onStartTask to two concurrent requests.
        uploadThreads.add(backupHttpUtils);
    }

    private void uploadFile(final UploadTask task) {
        // Set to "2" before the thread starts, so a later scheduling pass never starts the same
        // task a second time.
        task.setStatus("2");
        final BackupThread uploadThread = new BackupThread(task);
        uploadThread.setOnThreadListener(new BackupThread.OnThreadListener() {
            @Override
            public void finish(UploadTask uploadTask) {
                MyLog.show("BackupService", "uploadFile--finish ：" + uploadTask.getFileName());
                // Only a task that ends with status "4" is removed and has its part files and rows
                // deleted. Any other status keeps it in the window as it ended.
                if (uploadTask.getStatus().equals("4")) {
                    MyLog.show("BackupService", "uploadFile--finish 开始获取地址2");
                    backupingTasks.remove(uploadTask);
                    backupTasks.remove(uploadTask);
                    ArrayList<UploadFileParams> uploadFiles = new DBService(
                            MyApplication.getInstance()).getUploadFile(uploadTask.getId());
                    for (UploadFileParams uploadFile : uploadFiles) {
                        File file = new File(uploadFile.getFile0());
                        if (file.exists())
                            file.delete();
                    }
                    new DBService(MyApplication.getInstance()).deleteUploadFiles(uploadTask.getId());
                }
                // The thread slot is freed in every case, and onStartTask below fills it with the
                // next ready task.
                uploadFileThreads.remove(uploadThread);
                mHandler.sendEmptyMessage(2);
                MyLog.show("BackupService", "uploadFile--finish 线程数：" + uploadFileThreads.size() +
                        "    正在备份数：" + backupingTasks.size() +
                        "    backupingTasks:" + backupingTasks.size()
                );
                onStartTask();
            }
        });
        uploadThread.start();
        uploadFileThreads.add(uploadThread);
    }

    @Override
    public IBinder onBind(Intent intent) {
        MyLog.show("BackupService", "执行 onBind");
        mHandler.sendEmptyMessage(0);
        return binder;
    }

    // 刷新状态
    private void startRefreshTimer() {
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Posts only while an upload thread runs. The refresh itself then runs on the
                // handler's thread, not on the timer's.
                if (onBackupListener != null && uploadFileThreads.size() > 0)
                    mHandler.sendEmptyMessage(0);
            }
        }, 200, 1000);
    }

    private void startScanTimer() {
        MyLog.show("BackupService", "开启扫描定时器");
        scanTimer = new Timer();
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // 网络处理 && 初始化介质分类及云端目录
                    int type = NetworkUtils.getNetworkType(MyApplication.getInstance());
                    // Scans run only on WIFI. Any other network type skips this tick without
                    // touching enableScan.
                    if (type != 1) return;
                    if (!enableScan) {
                        MyLog.show("BackupService", "正在扫描中  请等待");
                        return;
                    }
                    enableScan = false;
                    MyLog.show("BackupService", "开始扫描任务");
                    // Snapshot of the tasks known before the scan, used to skip files already
                    // queued. Tasks that the scan itself appends are not in it.
                    final ArrayList<UploadTask> unfinishTasks = new ArrayList<>();
                    unfinishTasks.addAll(backupTasks);
                    // The cloud folders are set up first. The media scan starts only once the
                    // folder step reports completion.
                    CreateBackupFolder.setOnCreateFolderCompletedListener(new CreateBackupFolder.OnCreateFolderCompletedListener() {
                        @Override
                        public void onCompleted() {
                            MyLog.show("BackupService", "初始化云目录 onCompleted");
                            ScanPicVideoBackup scanPicVideoBackup = new ScanPicVideoBackup();
                            scanPicVideoBackup.setOnScanCompletedListener(new ScanPicVideoBackup.OnScanCompletedListener() {
                                @Override
                                public void onCompleted(ArrayList<UploadTask> uploadTasks) {
                                    // Checked again because the network may have changed during
                                    // the scan. Off WIFI, the window is paused and nothing is
                                    // added.
                                    int type = NetworkUtils.getNetworkType(MyApplication.getInstance());
                                    if (type != 1) {
                                        pauseAll();
                                        enableScan = true;
                                        return;
                                    }
                                    if (uploadTasks == null) {
                                        enableScan = true;
                                        return;
                                    }
                                    for (int i = 0; i < uploadTasks.size(); i++) {
                                        UploadTask task = uploadTasks.get(i);
                                        // 过滤掉已存在的待备份任务
                                        boolean enable = true;
                                        // A found file counts as a duplicate when both its file
                                        // name and its path equal those of a queued task.
                                        for (UploadTask itemTask : unfinishTasks) {
                                            if (itemTask.getFileName().equals(task.getFileName()) &&
                                                    itemTask.getFilePath().equals(task.getFilePath())) {
                                                enable = false;
                                                break;
                                            }
                                        }
                                        if (enable) {
                                            new DBService(MyApplication.getInstance()).addBackupTask(
                                                    new File(task.getFilePath()), "backup", task.getNumber());
                                            // The id is read back from the last inserted backup
                                            // task and set on the in-memory task, so that later
                                            // status updates reach that row.
                                            task.setId(new DBService(MyApplication.getInstance()).getLastBackupTask().getId());
                                            // New tasks go to the end of backupTasks, and
                                            // onStartTask admits them once the window has room.
                                            backupTasks.add(task);
                                        }
                                    }
                                    // 有更新提交任务
                                    mHandler.sendEmptyMessage(1);
                                    MyLog.show("BackupService", "扫描 onCompleted:" + new Gson().toJson(uploadTasks));
                                    enableScan = true;
                                }

                                @Override
                                public void onFailed() {
                                    MyLog.show("BackupService", "扫描 onFailed");
                                    enableScan = true;
                                }
                            });
                            scanPicVideoBackup.start();
                        }

                        @Override
                        public void onFailed() {
                            MyLog.show("BackupService", "初始化云目录 onFailed");
                            enableScan = true;
                        }
                    });
                    // Starts the folder step, which drives the callbacks registered above.
                    CreateBackupFolder.init();
                } catch (Exception e) {
                    // An exception only ends this tick. Because it is caught, the timer keeps
                    // firing.
                    e.getMessage();
                }
            }
        }, 200, 60000);
    }

    /**
     * Registers a network status listener; no timer is created. Each event handles login changes,
     * then resumes or pauses tasks, then saves their statuses.
     */
    private void startNetTimer() {
        MyApplication.getInstance().setBackupNetStatusListener(new NetBroadcastReceiver.NetStatusListener() {
            @Override
            public void onStatusListener(int type, boolean isConnected) {
                // After a logout has cleared the lists, the first event with a valid login reloads
                // them through message 3, only once.
                if (SharedPreferencesUtils.isLoginSuccess() && isInintTask) {
                    isInintTask = false;
                    mHandler.sendEmptyMessage(3);
                }
                // Without a login, every task is paused and both lists are emptied. As a result,
                // the saveTaskStatus call at the end writes nothing.
                if (!SharedPreferencesUtils.isLoginSuccess()) {
                    pauseAll();
                    backupingTasks.clear();
                    backupTasks.clear();
                    isInintTask = true;
                }
                if (type == 1) {
                    MyLog.show("Backup_Net", "WIFI网络");
                    if (isConnected) {
                        MyLog.show("Backup_Net", "已连接外网");
                        for (UploadTask task : backupingTasks) {
                            // A failed task is retried unless its rate text contains one of the
                            // two phrases, and a null rate counts as retryable. One message 1 is
                            // posted for each retried task.
                            if (task.getStatus().equals("5") &&
                                    (task.getRate() == null ||
                                            !(task.getRate().contains("敏感词") ||
                                                    task.getRate().contains("服务暂不可用"))
                                    )) {
                                task.setStatus("0");
                                task.setRate("");
                                mHandler.sendEmptyMessage(1);
                            }
                        }
                    } else {
                        MyLog.show("Backup_Net", "未连接外网");
                    }
                } else if (type == 5) {
                    MyLog.show("Backup_Net", "移动网络");
                    if (isConnected) {
                        MyLog.show("Backup_Net", "已连接外网");
                        // With WIFI-only uploads on, mobile data pauses the window. Otherwise
                        // failed tasks are retried as on WIFI.
                        if (SharedPreferencesUtils.isEnableWifi()) {
                            pauseAll();
                        } else {
                            for (UploadTask task : backupingTasks) {
                                if (task.getStatus().equals("5") &&
                                        (task.getRate() == null ||
                                                !(task.getRate().contains("敏感词") ||
                                                        task.getRate().contains("服务暂不可用"))
                                        )) {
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
                        MyLog.show("Backup_Net", "未连接外网");
                    }
                } else {
                    MyLog.show("Backup_Net", "无网络");
                }
                // Runs after every event, whatever the network type.
                saveTaskStatus();
            }
        });
    }

    /**
     * Writes each window task's status with an empty rate. "2" and "6" are stored as "0", so a
     * task cut off mid-request or mid-upload is ready again after the next load. Tasks outside the
     * window are not written.
     */
    private void saveTaskStatus() {
        for (int i = 0; i < backupingTasks.size(); i++) {
            UploadTask task = backupingTasks.get(i);
            if (task.getStatus().equals("2") || task.getStatus().equals("6")) {
                new DBService(MyApplication.getInstance()).updateBackupStatus(task.getId(), "0", "");
            } else {
                new DBService(MyApplication.getInstance()).updateBackupStatus(task.getId(), task.getStatus(), "");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timers and the network listeners would otherwise outlive the service, and a
        // network change could start backups again after it stopped.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        MyApplication.getInstance().setBackupNetChangeListener(null);
        MyApplication.getInstance().setBackupNetStatusListener(null);
        MyLog.show("BackupService", "onDestroy");
    }

    /**
     * Returned from onBind. Its methods act on the service's lists and timers directly, not
     * through mHandler.
     */
    public class BackupBinder extends Binder {

        public void setBackupListener(OnBackupListener onBackupListener) {
            BackupService.this.onBackupListener = onBackupListener;
        }

        /**
         * Calls the listener on the caller's thread, with the same list objects the service keeps
         * changing.
         */
        public void startConnectData() {
            if (onBackupListener != null)
                onBackupListener.updateBackuping(backupingTasks, backupTasks);
            if (onBackupListener != null)
                onBackupListener.updateBackuped();
        }

        /**
         * Deletes only window tasks flagged by isDelete. Each one gets status "3", and its local
         * part files and its database task are removed. Matches are collected first and taken out
         * of both lists after the loop, because removing inside the index loop would skip the task
         * that follows.
         */
        public void deleteTask() {
            MyLog.show("BackupService", "删除操作");
            ArrayList<UploadTask> deleteTasks = new ArrayList<>();
            for (int i = 0; i < backupingTasks.size(); i++) {
                UploadTask task = backupingTasks.get(i);
                if (task.isDelete()) {
                    task.setStatus("3");
                    ArrayList<UploadFileParams> uploadFiles = new DBService(
                            MyApplication.getInstance()).getBackupFile(task.getId());
                    MyLog.show("BackupService", "待删除文件：" + new Gson().toJson(uploadFiles));
                    for (UploadFileParams uploadFile : uploadFiles) {
                        File file = new File(uploadFile.getFile0());
                        if (file.exists()) {
                            file.delete();
                            MyLog.show("BackupService", "已删除：" + uploadFile.getFile0());
                        }
                    }
                    new DBService(MyApplication.getInstance()).deleteBackupTask(task.getId());
                    deleteTasks.add(task);
                }
            }
            backupingTasks.removeAll(deleteTasks);
            backupTasks.removeAll(deleteTasks);
            startConnectData();
        }

        /**
         * Deletes every task in backupTasks, not only the window, then empties both lists.
         */
        public void deleteAllTask() {
            MyLog.show("BackupService", "删除操作");
            ArrayList<UploadTask> deleteTasks = new ArrayList<>();
            for (int i = 0; i < backupTasks.size(); i++) {
                UploadTask task = backupTasks.get(i);
                task.setStatus("3");
                ArrayList<UploadFileParams> uploadFiles = new DBService(
                        MyApplication.getInstance()).getBackupFile(task.getId());
                MyLog.show("BackupService", "待删除文件：" + new Gson().toJson(uploadFiles));
                for (UploadFileParams uploadFile : uploadFiles) {
                    File file = new File(uploadFile.getFile0());
                    if (file.exists()) {
                        file.delete();
                        MyLog.show("BackupService", "已删除：" + uploadFile.getFile0());
                    }
                }
                new DBService(MyApplication.getInstance()).deleteBackupTask(task.getId());
            }
            backupingTasks.clear();
            backupTasks.clear();
            startConnectData();
        }

        // 暂停或开启
        public void startOrPause() {
            // Changes no status itself. It only runs a scheduling pass, so whichever window tasks
            // are "0" or "1" get started.
            MyLog.show("BackupService", "暂停或开始");
            onStartTask();
        }


        public void stopService() {
            // Timers are cancelled and tasks paused before stopSelf. onDestroy then clears the
            // network listeners, and its null checks skip the timers cancelled here.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            if (scanTimer != null) {
                scanTimer.cancel();
                scanTimer = null;
            }
            pauseAll();
            stopSelf();
        }

        /**
         * Number of tasks in the active window, at most limitTaskNum.
         */
        public int getTaskingNum() {
            if (backupingTasks == null) {
                return 0;
            }
            return backupingTasks.size();

        }

    }

    /**
     * Set through the binder. updateBackuping receives the window and the full list, and
     * updateBackuped follows an upload thread's end, an address request that finds the file backed
     * up, and startConnectData.
     */
    public interface OnBackupListener {

        void updateBackuping(ArrayList<UploadTask> uploadTasks, ArrayList<UploadTask> uploadTasks_all);

        void updateBackuped();
    }

}
