/*
 * Holds an upload token, a per-chunk size kept as a string, and a two-level list of
 * UploadUrlParams objects.
 */
package com.brasavia.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 上传文件参数
 */
public class UploadUrlInfoParams implements Serializable{
    /**
     * 上传token
     */
    private String upload_token;
    /**
     * 每块文件大小
     */
    private String upload_chunk_size;
    /**
     * 上传相关参数
     */
    private ArrayList<ArrayList<UploadUrlParams>> upload_params;

    /**
     * Both the outer list and its inner lists are returned as held here; the chunk size is text,
     * so callers must parse it before any arithmetic.
     */
    public ArrayList<ArrayList<UploadUrlParams>> getUpload_params() {
        return upload_params;
    }

    public void setUpload_params(ArrayList<ArrayList<UploadUrlParams>> upload_params) {
        this.upload_params = upload_params;
    }

    public String getUpload_chunk_size() {
        return upload_chunk_size;
    }

    public void setUpload_chunk_size(String upload_chunk_size) {
        this.upload_chunk_size = upload_chunk_size;
    }

    public String getUpload_token() {
        return upload_token;
    }

    public void setUpload_token(String upload_token) {
        this.upload_token = upload_token;
    }
}
