/*
 * Measures and empties the app's cache locations: the internal cache dir, the external cache dir
 * and Config.CACHE_PATH are walked recursively to sum file sizes, which getFormatSize turns into
 * short text, and the clear methods delete what is inside those folders while keeping the folders
 * themselves.
 */
package com.brasavia.utils;

import android.content.Context;

import com.brasavia.Config;

import java.io.File;
import java.util.Locale;

/**
 * 缓存大小与清理
 */
public class CacheManageUtil {

    /** 缓存总大小：应用内部、外部缓存目录和 Config.CACHE_PATH */
    public static String getTotalCacheSize(Context context) {
        long size = 0;
        for (File dir : cacheDirs(context)) {
            size += getFolderSize(dir);
        }
        return getFormatSize(size);
    }

    public static void clearAllCache(Context context) {
        for (File dir : cacheDirs(context)) {
            deleteContent(dir);
        }
    }

    /** 只清应用内部缓存目录 */
    public static void clearSysCache(Context context) {
        deleteContent(context.getCacheDir());
    }

    /** 字节数格式化，如 "512B"、"1.25MB" */
    public static String getFormatSize(long size) {
        // Below 1024 bytes the raw count is shown; otherwise the value is divided by 1024 until it
        // drops below 1024 or reaches TB, e.g. 1,310,720 gives 1280.0 KB, then 1.25, shown as
        // "1.25MB".
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024.0;
        int i = 0;
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f", value) + units[i];
    }

    private static File[] cacheDirs(Context context) {
        // getExternalCacheDir can return null when external storage is unavailable; getFolderSize
        // and deleteContent both treat null as an empty folder.
        return new File[]{context.getCacheDir(), context.getExternalCacheDir(), new File(Config.CACHE_PATH)};
    }

    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }

    // 删除目录下的内容，保留目录本身
    private static void deleteContent(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteContent(f);
            }
            f.delete();
        }
    }
}
