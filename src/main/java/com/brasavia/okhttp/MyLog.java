/*
 * Logging wrappers gated by the public static showLog flag: show logs at error level, showInfo at
 * info level.
 */
package com.brasavia.okhttp;

import android.util.Log;

public class MyLog {

    public static boolean showLog = true;

    public static void show(String tag, String msg) {
        if (showLog) {
            Log.e(tag, msg);
        }
    }

    public static void showInfo(String tag, String msg) {
        if (showLog) {
            Log.i(tag, msg);
        }
    }

}
