/*
 * Downloads a URL into a local folder synchronously over HttpURLConnection, naming the file after
 * the last path segment.
 */
package com.brasavia.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载
 */
public class FileTools {

    /**
     * 同步下载 url 到目录 dirPath（文件名取URL最后一段），成功返回文件路径，失败返回null。
     * 须在子线程调用。
     */
    public static String downLoadFile2(String url, String dirPath) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status other than 200 counts as failure, and nothing is written.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The query and fragment are not part of getPath, so "a/b.apk?x=1" is saved as b.apk;
            // a URL ending in "/" falls back to the current time in milliseconds as the name.
            String name = new URL(url).getPath();
            name = name.substring(name.lastIndexOf('/') + 1);
            if (name.isEmpty()) {
                name = String.valueOf(System.currentTimeMillis());
            }
            File dir = new File(dirPath);
            dir.mkdirs();
            File file = new File(dir, name);
            // An existing file with the same name is overwritten.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early returns, so the connection is released each
            // time.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
