/*
 * Sets up app-wide state when the process starts and sends network events to up to seven optional
 * listeners held in fields. A NetBroadcastReceiver registered for connectivity changes passes each
 * new status to the four change listeners. A runnable on the main looper polls the network type
 * every 3000 ms and passes it, with an online flag, to the three status listeners. Each listener
 * is a plain field set through its setter: setting one replaces the previous one, and setting null
 * stops delivery to it.
 */
package com.brasavia;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.brasavia.clouddisk.receiver.NetBroadcastReceiver;
import com.brasavia.utils.NetworkUtils;
import com.brasavia.utils.SharedPreferencesUtils;

/**
 * 应用入口：初始化配置，监听网络变化并定时报告网络状态
 */
public class MyApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null if called before Application.onCreate has run.
     */
    private static MyApplication instance;

    // 网络状态报告间隔
    private static final long NET_STATUS_PERIOD = 3000;

    private NetBroadcastReceiver.NetChangeListener activityNetChangeListener;
    private NetBroadcastReceiver.NetChangeListener downloadNetChangeListener;
    private NetBroadcastReceiver.NetChangeListener uploadNetChangeListener;
    private NetBroadcastReceiver.NetChangeListener backupNetChangeListener;
    private NetBroadcastReceiver.NetStatusListener downloadNetStatusListener;
    private NetBroadcastReceiver.NetStatusListener uploadNetStatusListener;
    private NetBroadcastReceiver.NetStatusListener backupNetStatusListener;

    /**
     * Bound to the main looper, so netStatusTask and every status listener it calls run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Runs before the receiver is registered and before the first poll, so neither can fire
        // before the preferences are set up.
        SharedPreferencesUtils.init();
        // Bugly：代码里没有配置 App ID，这里不调用 CrashReport.initCrashReport

        registerReceiver(new NetBroadcastReceiver(new NetBroadcastReceiver.NetChangeListener() {
            @Override
            public void onChangeListener(int status) {
                // The array is rebuilt from the fields on each broadcast, so a listener set later
                // takes effect from the next event; null slots are skipped.
                NetBroadcastReceiver.NetChangeListener[] listeners = {activityNetChangeListener,
                        downloadNetChangeListener, uploadNetChangeListener, backupNetChangeListener};
                for (NetBroadcastReceiver.NetChangeListener l : listeners) {
                    if (l != null) {
                        l.onChangeListener(status);
                    }
                }
            }
        }), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The first poll comes 3000 ms after onCreate, not at once.
        handler.postDelayed(netStatusTask, NET_STATUS_PERIOD);
    }

    // 定时把网络类型和是否连网报告给各个服务
    private final Runnable netStatusTask = new Runnable() {
        @Override
        public void run() {
            int type = NetworkUtils.getNetworkType(MyApplication.this);
            // -1 is the no-network value given on NetChangeListener; any other type counts as
            // online, for example 1 for WIFI.
            boolean isOnline = type != -1;
            NetBroadcastReceiver.NetStatusListener[] listeners = {downloadNetStatusListener,
                    uploadNetStatusListener, backupNetStatusListener};
            for (NetBroadcastReceiver.NetStatusListener l : listeners) {
                if (l != null) {
                    l.onStatusListener(type, isOnline);
                }
            }
            // Re-posts itself, so polling repeats every 3000 ms for as long as the process lives;
            // nothing here removes the callback.
            handler.postDelayed(this, NET_STATUS_PERIOD);
        }
    };

    /**
     * Each setter overwrites one slot; passing null silences that slot, because both dispatch
     * loops skip null listeners.
     */
    public void setActivityNetChangeListener(NetBroadcastReceiver.NetChangeListener listener) {
        activityNetChangeListener = listener;
    }

    public void setDownloadNetChangeListener(NetBroadcastReceiver.NetChangeListener listener) {
        downloadNetChangeListener = listener;
    }

    public void setUploadNetChangeListener(NetBroadcastReceiver.NetChangeListener listener) {
        uploadNetChangeListener = listener;
    }

    public void setBackupNetChangeListener(NetBroadcastReceiver.NetChangeListener listener) {
        backupNetChangeListener = listener;
    }

    public void setDownloadNetStatusListener(NetBroadcastReceiver.NetStatusListener listener) {
        downloadNetStatusListener = listener;
    }

    public void setUploadNetStatusListener(NetBroadcastReceiver.NetStatusListener listener) {
        uploadNetStatusListener = listener;
    }

    public void setBackupNetStatusListener(NetBroadcastReceiver.NetStatusListener listener) {
        backupNetStatusListener = listener;
    }
}
