/*
 * Splits a file into fixed-size chunk files and exposes the MD5 helper used on a chunk.
 */
package com.brasavia.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件分块
 */
public class DocumentManagement {

    /**
     * 把文件切成 chunkSize 大小的块，第 i 块写到 StringUtils.getSubFileName(i, 原路径)。
     * 至少写一块（空文件写一个空块），返回块数；读写失败返回0。
     */
    public static int getSplitFile(File file, long chunkSize) {
        // Ceiling division gives the chunk count, e.g. 5000 bytes with chunkSize 2048 gives 3
        // chunks of 2048, 2048 and 904; an empty file still gives 1, so one empty chunk is
        // written.
        int count = (int) Math.max(1, (file.length() + chunkSize - 1) / chunkSize);
        byte[] buf = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            for (int i = 0; i < count; i++) {
                File chunk = new File(StringUtils.getSubFileName(i, file.getPath()));
                chunk.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(chunk)) {
                    long left = chunkSize;
                    int len;
                    // Each read is capped by the bytes left in this chunk, so a chunk never takes
                    // bytes belonging to the next one.
                    while (left > 0 && (len = in.read(buf, 0, (int) Math.min(buf.length, left))) != -1) {
                        out.write(buf, 0, len);
                        left -= len;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        return count;
    }

    /** 分块文件的MD5 */
    public static String getFileMD5(File file) {
        return MD5Util.getFileMD5(file);
    }
}
