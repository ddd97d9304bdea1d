/*
 * Mutable record for one chunk of an upload, stored as a row in both the UploadFile and BackupFile
 * tables. It carries two groups of request fields, one for each storage backend named in
 * LoginInfoEntity.storage. The OpenStack group holds the form fields max_file_size,
 * max_file_count, expires and signature. The MOSS group holds the authorization and date headers.
 * Every value is kept as text exactly as received, and none of them is checked here.
 */
package com.brasavia.entity;

/**
 * 一个分块（表 UploadFile、BackupFile 的一行）。
 * file0 是分块文件路径（列 filePath），url 是上传地址（列 uploadUrl）；
 * max_file_size、max_file_count、expires、signature 为 OpenStack 表单字段，
 * authorization、date 为 MOSS 请求头。
 */
public class UploadFileParams {
    private String id;
    /**
     * Names the task this chunk belongs to; it is a String, while UploadTask.id is an int, so a
     * conversion is needed to match them.
     */
    private String taskId;
    /**
     * The chunk's place within its task.
     */
    private int position;
    /**
     * Has a setter but no getter in this class.
     */
    private long uploadSize;
    /**
     * The path of the chunk's own file on disk, not the path of the whole source file.
     */
    private String file0;
    private String url;
    /**
     * Kept as strings, so any number among them must be parsed before it is compared.
     */
    private String max_file_size;
    private String max_file_count;
    private String expires;
    private String signature;
    /**
     * Sent as HTTP header values; date is the header text, not a parsed date.
     */
    private String authorization;
    private String date;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setUploadSize(long uploadSize) {
        this.uploadSize = uploadSize;
    }

    public String getFile0() {
        return file0;
    }

    public void setFile0(String file0) {
        this.file0 = file0;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMax_file_size() {
        return max_file_size;
    }

    public void setMax_file_size(String max_file_size) {
        this.max_file_size = max_file_size;
    }

    public String getMax_file_count() {
        return max_file_count;
    }

    public void setMax_file_count(String max_file_count) {
        this.max_file_count = max_file_count;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
