/*
 * Handles connectivity broadcasts and passes the current network type from NetworkUtils to the one
 * listener given at construction. It also declares the two listener interfaces that MyApplication
 * sends events to.
 */
package com.brasavia.clouddisk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.brasavia.utils.NetworkUtils;

/**
 * 网络变化广播，由MyApplication动态注册，把网络类型转给监听
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

    /**
     * Has no null check, so a null listener throws on the first connectivity broadcast.
     */
    private final NetChangeListener listener;

    public NetBroadcastReceiver(NetChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action are ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            listener.onChangeListener(NetworkUtils.getNetworkType(context));
        }
    }

    /** status：1 WIFI，5 移动网络，-1 无网络 */
    public interface NetChangeListener {
        void onChangeListener(int status);
    }

    /** type 同上；isOnline 是否已连网 */
    public interface NetStatusListener {
        void onStatusListener(int type, boolean isOnline);
    }
}
