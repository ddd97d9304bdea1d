/*
 * Mutable record for one upload or backup task, stored as a row in either the UploadTask or the
 * BackupTask table. status is a string code, so it must be compared with equals, for example
 * "4".equals(task.getStatus()) for a finished task. The fields rate, select, delete and
 * enablePause are runtime state for list screens. enablePause starts true, so every new task can
 * be paused until a caller turns that off. storage and spendTime have setters only.
 */
package com.brasavia.entity;

/**
 * 上传/备份任务（表 UploadTask、BackupTask 的一行）。
 * status: "0" 等待, "1" 已获取上传地址, "3" 暂停, "4" 完成, "5" 失败。
 * rate、select、delete、enablePause 只在内存中使用。
 */
public class UploadTask {
    /**
     * An int, unlike DownloadTask's String id.
     */
    private int id;
    private String fileName;
    private String filePath;
    /**
     * fileSize and uploadSize are longs, so files larger than 2 GB still fit.
     */
    private long fileSize;
    /**
     * Kept as text and not checked here.
     */
    private String diskType;
    /**
     * 目标文件夹编号
     */
    private String number;
    /**
     * Kept per task alongside status, which moves to "1" once an upload address has been obtained.
     */
    private String uploadToken;
    private String status;
    private long uploadSize;
    /**
     * An int here, while DownloadTask keeps spendTime as a long.
     */
    private int spendTime;
    /**
     * Has a setter only; it holds the backend name, such as "MOSS" or "OpenStack" from
     * LoginInfoEntity.
     */
    private String storage;
    private String finishDate;
    /**
     * 速度或状态说明文字
     */
    private String rate;
    private boolean select;
    private boolean delete;
    /**
     * Starts true for every new instance, so a caller must set it false to block pausing.
     */
    private boolean enablePause = true;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getDiskType() {
        return diskType;
    }

    public void setDiskType(String diskType) {
        this.diskType = diskType;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getUploadSize() {
        return uploadSize;
    }

    public void setUploadSize(long uploadSize) {
        this.uploadSize = uploadSize;
    }

    public void setSpendTime(int spendTime) {
        this.spendTime = spendTime;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public String getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(String finishDate) {
        this.finishDate = finishDate;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isEnablePause() {
        return enablePause;
    }

    public void setEnablePause(boolean enablePause) {
        this.enablePause = enablePause;
    }
}
