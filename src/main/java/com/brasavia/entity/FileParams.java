/*
 * Immutable pair naming the file or folder an operation acts on. It is Serializable, so it can be
 * put into an Intent or a Bundle.
 */
package com.brasavia.entity;

import java.io.Serializable;

/**
 * 操作对象：文件或文件夹的编号与类型（"file"/"folder"）
 */
public class FileParams implements Serializable {
    private String number;
    /**
     * Not checked against "file" or "folder".
     */
    private String type;

    public FileParams(String number, String type) {
        this.number = number;
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }
}
