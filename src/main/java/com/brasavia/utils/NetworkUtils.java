/*
 * Reads the active network through ConnectivityManager; a missing service, no active network and a
 * network that is not yet connected all count as offline.
 */
package com.brasavia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络类型
 */
public class NetworkUtils {

    /** 1 WIFI；5 移动网络（及其他非WIFI连接）；-1 无网络 */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 5;
    }
}
