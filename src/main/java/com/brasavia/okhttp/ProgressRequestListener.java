/*
 * Callback for upload progress: bytes written so far, the total length, and whether the two are
 * equal.
 */
package com.brasavia.okhttp;

/**
 * 请求体上传进度回调（在发送线程上调用）
 */
public interface ProgressRequestListener {
    void onRequestProgress(long bytesWritten, long contentLength, boolean done);
}
