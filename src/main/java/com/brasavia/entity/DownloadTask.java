/*
 * Plain mutable record for one row of the DownloadTask table, with no logic of its own. Every
 * field has a setter, and all but spendTime also have a getter. Callers build the local file path
 * from three of the fields, and list screens use the in-memory flags.
 */
package com.brasavia.entity;

/**
 * 下载任务（表 DownloadTask 的一行）。
 * 本地完整路径 = downloadPath + "/" + fileName + "." + fileExt。
 * rate、select、delete 只在内存中使用。
 */
public class DownloadTask {
    /**
     * The id is a String here, while UploadTask uses an int id.
     */
    private String id;
    private String fileNumber;
    private String fileName;
    /**
     * The extension is stored without its dot; the dot is added when the path is joined. For
     * example, downloadPath "/sdcard/CloudDisk/download", fileName "report" and fileExt "pdf" give
     * "/sdcard/CloudDisk/download/report.pdf".
     */
    private String fileExt;
    private String fileType;
    /**
     * fileSize and downloadSize are longs, so sizes beyond the 2 GB limit of an int still fit.
     */
    private long fileSize;
    private String fileUrl;
    private String downloadPath;
    /**
     * status is text, so compare it with equals rather than ==.
     */
    private String status;
    private long downloadSize;
    private long spendTime;
    private String finishDate;
    /**
     * rate is display text computed at run time and is not read back from the table.
     */
    private String rate;
    /**
     * select and delete both start false for each new instance.
     */
    private boolean select;
    private boolean delete;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileNumber() {
        return fileNumber;
    }

    public void setFileNumber(String fileNumber) {
        this.fileNumber = fileNumber;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileExt() {
        return fileExt;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public void setSpendTime(long spendTime) {
        this.spendTime = spendTime;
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
}
