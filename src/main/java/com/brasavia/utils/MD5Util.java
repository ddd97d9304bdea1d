/*
 * Computes MD5 digests of strings, files and lists of hex digests, each rendered as lowercase hex
 * through toHex; any failure returns an empty string instead of throwing.
 */
package com.brasavia.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * MD5工具，结果均为小写十六进制
 */
public class MD5Util {

    /** 字符串(UTF-8)的MD5 */
    public static String encodeByMD5(String s) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /** 文件的MD5，读取失败返回"" */
    public static String getFileMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[64 * 1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                md.update(buf, 0, len);
            }
            return toHex(md.digest());
        } catch (Exception e) {
            return "";
        }
    }

    /** MOSS(S3分块)指纹：各分块MD5的二进制值依次拼接后再取MD5，调用方再加"-块数" */
    public static String getMD5_MOSS(ArrayList<String> md5List) {
        // Each hex MD5 is turned back into raw bytes before hashing, e.g. "0a1b" becomes bytes
        // 0x0a and 0x1b, so the digest covers 16 raw bytes per 32-character part rather than the
        // hex text; a non-hex entry makes parseInt throw and the result empty.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (String hex : md5List) {
                byte[] b = new byte[hex.length() / 2];
                for (int i = 0; i < b.length; i++) {
                    b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                }
                md.update(b);
            }
            return toHex(md.digest());
        } catch (Exception e) {
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes positive, and %02x pads to two digits, e.g.
            // byte -1 becomes "ff" and 5 becomes "05".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
