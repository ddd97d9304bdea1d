/*
 * Reads a stream to its end into memory and decodes the bytes as UTF-8 in one step, so characters
 * split across reads stay intact; the caller closes the stream.
 */
package com.brasavia.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件读取
 */
public class FileUtil {

    /** 把整个流读成UTF-8文本 */
    public static String readFileStr(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toString("UTF-8");
    }
}
