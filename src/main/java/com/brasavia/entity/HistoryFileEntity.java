/*
 * Read-only record of one past version of a file. Only select has a setter, so the other fields
 * must be filled by something that writes fields directly, such as a JSON parser.
 */
package com.brasavia.entity;

/**
 * 文件历史版本。bytes 是字符串，计算前需先解析。
 */
public class HistoryFileEntity {
    private String number;
    private String name;
    private String type;
    private String file_type;
    private String file_ext;
    /**
     * Holds text such as "1048576", which must go through Long.parseLong before any arithmetic; a
     * null or non-numeric value throws when parsed.
     */
    private String bytes;
    private String last_update_date;
    private boolean select;

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getFile_type() {
        return file_type;
    }

    public String getFile_ext() {
        return file_ext;
    }

    public String getBytes() {
        return bytes;
    }

    public String getLast_update_date() {
        return last_update_date;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
