/*
 * Pairs a local file path with a selection flag for one row of a file-picking list; the path is
 * fixed, and select starts false.
 */
package com.brasavia.entity;

/**
 * 本地文件选择列表的一行
 */
public class NativeFileEntity {
    private String filePath;
    private boolean select;

    public NativeFileEntity(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
