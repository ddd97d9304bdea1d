/*
 * Pairs a local File with a selection flag for one row of a folder-picking list; the file is
 * fixed, while select starts false and can change.
 */
package com.brasavia.entity;

import java.io.File;

/**
 * 本地文件夹选择列表的一行
 */
public class FolderEntity {
    private File file;
    private boolean select;

    public FolderEntity(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
