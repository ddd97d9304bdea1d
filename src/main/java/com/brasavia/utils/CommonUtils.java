/*
 * Helpers shared across the app, holding no state beyond the character table; the file-list pair
 * is meant to be chained, with toArray wrapping a listFiles result (null becomes an empty list)
 * and toSort ordering that list in place.
 */
package com.brasavia.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.brasavia.MyApplication;
import com.brasavia.entity.FolderEntity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

/**
 * 通用工具
 */
public class CommonUtils {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** 应用版本名 */
    public static String getVersionName(Context context) {
        try {
            // Any failure, such as the package not being found, yields an empty string instead of
            // an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** 长度为 length 的随机字母数字串 */
    public static String getRandom(int length) {
        // java.util.Random picks each of the length characters from the 62-character table; a
        // length of 0 or less yields an empty string.
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /** 复制到剪贴板 */
    public static boolean copy(String text) {
        // Uses the application instance, so no activity is needed; false is returned only when the
        // clipboard service is missing.
        ClipboardManager cm = (ClipboardManager) MyApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            return false;
        }
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
        return true;
    }

    /** Base64解码为UTF-8文本 */
    public static String getDecodeBase64(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    /** 文件数组转为列表，null 时为空列表 */
    public static ArrayList<FolderEntity> toArray(File[] files) {
        ArrayList<FolderEntity> list = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                list.add(new FolderEntity(file));
            }
        }
        return list;
    }

    /** 文件夹在前，再按名称排序 */
    public static ArrayList<FolderEntity> toSort(ArrayList<FolderEntity> list) {
        // Sorts the given list in place and returns that same list: directories before files, then
        // names compared ignoring case, so "b.txt" comes before "C.txt".
        Collections.sort(list, new Comparator<FolderEntity>() {
            @Override
            public int compare(FolderEntity a, FolderEntity b) {
                boolean da = a.getFile().isDirectory();
                boolean db = b.getFile().isDirectory();
                if (da != db) {
                    return da ? -1 : 1;
                }
                return a.getFile().getName().compareToIgnoreCase(b.getFile().getName());
            }
        });
        return list;
    }
}
