/*
 * Holds global settings: the API server base URL, which can be overridden by a system property at
 * startup and otherwise uses a fixed default, and a tree of local directories under external
 * storage, all built once when the class loads.
 */
package com.brasavia;

import android.os.Environment;

import java.io.File;

/**
 * 全局配置：接口服务器与本地目录
 */
public class Config {

    /** 接口服务器（系统属性 clouddisk.server 可指向别的服务器，如 http://127.0.0.1:8080） */
    public static String SERVER = System.getProperty("clouddisk.server", "https://recapi.ustc.edu.cn");

    /** SD卡根目录 */
    public static final String SD_PATH = Environment.getExternalStorageDirectory().getPath();
    /** 应用根目录 */
    public static final String APP_PATH = SD_PATH + File.separator + "CloudDisk" + File.separator;
    /** 缓存目录（以分隔符结尾） */
    public static final String CACHE_PATH = APP_PATH + "cache" + File.separator;
    /**
     * These folder paths have no trailing separator, unlike CACHE_PATH, so a child name needs
     * File.separator added, as APK_FILE_PATH does to give APP_PATH + "apk/CloudDisk.apk".
     */
    public static final String APK_PATH = APP_PATH + "apk";
    public static final String APK_FILE_PATH = APK_PATH + File.separator + "CloudDisk.apk";
    public static final String IMAGE_PATH = APP_PATH + "image";
    public static final String AUDIO_PATH = APP_PATH + "audio";
    public static final String VIDEO_PATH = APP_PATH + "video";
    public static final String DOWNLOAD_PATH = APP_PATH + "download";
    public static final String DOC_PATH = APP_PATH + "doc";
}
