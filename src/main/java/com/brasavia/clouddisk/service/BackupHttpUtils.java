/*
 * Resolves where each part of a backup task's file should be uploaded. getUploadAddress runs on a
 * new thread and fingerprints the file: it takes per-chunk MD5s when the file splits into several
 * chunks, and a whole-file MD5 otherwise. It shapes that fingerprint for the configured storage
 * backend and sends a GET to the server with the file's name, size and fingerprint. The reply is
 * parsed into per-chunk upload parameters that are saved in the database. The caller learns the
 * outcome through OnFileUrlListener, and the task's status string is checked between steps so that
 * a status of "3" or "5" aborts the work.
 */
package com.brasavia.clouddisk.service;

import com.brasavia.Config;

import android.accounts.NetworkErrorException;
import android.content.Context;

import com.google.gson.Gson;
import com.brasavia.MyApplication;
import com.brasavia.db.DBService;
import com.brasavia.entity.UploadFileParams;
import com.brasavia.entity.UploadTask;
import com.brasavia.entity.UploadUrlInfoParams;
import com.brasavia.entity.UploadUrlParams;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.MyLog;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.utils.DocumentManagement;
import com.brasavia.utils.MD5Util;
import com.brasavia.utils.SharedPreferencesUtils;
import com.brasavia.utils.StringUtils;

import java.io.File;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;

public class BackupHttpUtils {
    /**
     * Handed to every BaseNetCallBack created for the address request.
     */
    private Context context;

    public BackupHttpUtils(Context context) {
        this.context = context;
    }

    /**
     * finish follows a successful address lookup, created follows server error code 201, and stop
     * follows an abort or a failed request.
     */
    public interface OnFileUrlListener {
        void finish(UploadTask task);

        void created(UploadTask task);

        void stop();
    }

    /**
     * A task already at status "3" or "5" gets stop at once and no thread is started.
     */
    public void getUploadAddress(final UploadTask uploadTask, final OnFileUrlListener onFileUrlListener) {
        if (uploadTask.getStatus().equals("3") || uploadTask.getStatus().equals("5")) {
            if (onFileUrlListener != null) {
                onFileUrlListener.stop();
            }
            return;
        }
        // Set on the calling thread before the worker starts, so the task leaves status "3" or "5"
        // as soon as this method returns.
        uploadTask.setStatus("6");
        Thread thread = new Thread(new Runnable() {
            public void run() {
                final File targFile = new File(uploadTask.getFilePath());
                // The endpoint is keyed by the task's number, and the file details travel as query
                // parameters added below.
                String FILE_IP = Config.SERVER + "/api/v2/file/" + uploadTask.getNumber();
                String currentFileName = targFile.getName();
                String currentFileLength = String.valueOf(targFile.length());
                // n is the chunk count for the configured chunk size; the loop below reads the
                // chunk files named by StringUtils.getSubFileName(k, path), so they must exist
                // after this call.
                int n = DocumentManagement.getSplitFile(targFile, SharedPreferencesUtils.getChunkSize());
                String fingerprintTemp = "";
                ArrayList<String> md5s = new ArrayList<String>();
                String md5 = "";
                // For n = 3, md5 becomes the three hex digests joined in chunk order and md5s
                // holds the same three digests as separate entries.
                if (n > 1) {
                    for (int k = 0; k < n; k++) {
                        if (uploadTask.getStatus().equals("3") || uploadTask.getStatus().equals("5")) {
                            if (onFileUrlListener != null) {
                                onFileUrlListener.stop();
                            }
                            return;
                        }
                        MyLog.show("BackupService", "生成分块文件的 MD5 Code：" + k);
                        if (uploadTask.getStatus().equals("3")) // 停止上传
                            return;
                        File file1 = new File(StringUtils.getSubFileName(k, targFile.getPath()));
                        fingerprintTemp = DocumentManagement.getFileMD5(file1);
                        System.out.println("md5--" + file1.getName() + "==" + fingerprintTemp);
                        md5 += fingerprintTemp;
                        md5s.add(fingerprintTemp);
                    }
                } else {
                    MyLog.show("BackupService", "生成分块文件的 MD5 Code");
                    fingerprintTemp = MD5Util.getFileMD5(targFile);
                    md5 = fingerprintTemp;
                }
                MyLog.show("BackupService", "分块文件编码完成");
                // OpenStack sends the MD5 of the md5 string, so a single-chunk file sends the MD5
                // of its file MD5. MOSS with n = 3 sends getMD5_MOSS(md5s) followed by "-3", and
                // MOSS with one chunk keeps the whole-file MD5. Any other storage sends an empty
                // fingerprint.
                if ("OpenStack".equalsIgnoreCase(SharedPreferencesUtils.getStorage())) {
                    fingerprintTemp = MD5Util.encodeByMD5(md5);
                } else if ("MOSS".equalsIgnoreCase(SharedPreferencesUtils.getStorage())) {
                    if (n > 1) {
                        fingerprintTemp = MD5Util.getMD5_MOSS(md5s) + "-" + n;
                    }
                } else {
                    fingerprintTemp = "";
                }
                // Hashing large files can take a while, so the status is checked again before the
                // network request.
                if (uploadTask.getStatus().equals("3") || uploadTask.getStatus().equals("5")) {
                    if (onFileUrlListener != null) {
                        onFileUrlListener.stop();
                    }
                    return;
                }
                // If encoding throws, file_name is sent as an empty string.
                String encodingCurrentFileName = "";
                try {
                    encodingCurrentFileName = URLEncoder.encode(currentFileName, "utf-8");
                } catch (Exception e) {
                    e.getMessage();
                }
                // group_number is always sent empty, and byte carries the whole file's length
                // rather than a chunk size.
                OkHttpRequest.Builder builder = new OkHttpRequest.Builder().url(FILE_IP).addRequestParams("group_number", "").addRequestParams("storage", SharedPreferencesUtils.getStorage()).addRequestParams("disk_type", uploadTask.getDiskType()).addRequestParams("file_name", encodingCurrentFileName).addRequestParams("byte", currentFileLength).addRequestParams("fingerprint", fingerprintTemp);
                builder.get(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String saveJsonResult) {
                        UploadFileParams uploadFileParams = new UploadFileParams();
                        Gson gson = new Gson();
                        // upload_params is a list of lists in which inner list i holds the
                        // key/value pairs for chunk position i.
                        UploadUrlInfoParams infoParams = gson.fromJson(saveJsonResult, UploadUrlInfoParams.class);
                        ArrayList<ArrayList<UploadUrlParams>> file_upload_params = infoParams.getUpload_params();
                        // One database row is added per inner list. The same UploadFileParams
                        // object is reused for every chunk, so a key absent from one inner list
                        // keeps the value set for an earlier chunk.
                        for (int i = 0; i < file_upload_params.size(); i++) {
                            ArrayList<UploadUrlParams> paramsArrayList = file_upload_params.get(i);
                            // Keys are matched exactly and unknown keys are ignored; for any
                            // storage other than OpenStack or MOSS, only position and file0 are
                            // set.
                            if ("OpenStack".equalsIgnoreCase(SharedPreferencesUtils.getStorage())) {
                                for (UploadUrlParams params : paramsArrayList) {
                                    if (params.getKey().equals("max_file_count")) {
                                        uploadFileParams.setMax_file_count(params.getValue());
                                    }
                                    if (params.getKey().equals("max_file_size")) {
                                        uploadFileParams.setMax_file_size(params.getValue());
                                    }
                                    if (params.getKey().equals("expires")) {
                                        uploadFileParams.setExpires(params.getValue());
                                    }
                                    if (params.getKey().equals("signature")) {
                                        uploadFileParams.setSignature(params.getValue());
                                    }
                                    if (params.getKey().equals("url")) {
                                        uploadFileParams.setUrl(params.getValue());
                                    }
                                }
                            } else if ("MOSS".equalsIgnoreCase(SharedPreferencesUtils.getStorage())) {
                                for (UploadUrlParams params : paramsArrayList) {
                                    if (params.getKey().equals("Authorization")) {
                                        uploadFileParams.setAuthorization(params.getValue());
                                    }
                                    if (params.getKey().equals("Date")) {
                                        uploadFileParams.setDate(params.getValue());
                                    }
                                    if (params.getKey().equals("url")) {
                                        uploadFileParams.setUrl(params.getValue());
                                    }

                                }
                            }
                            // Ties the stored row to the local chunk path for position i, using
                            // the same naming used for hashing.
                            String fileName = StringUtils.getSubFileName(i, targFile.getPath());
                            uploadFileParams.setPosition(i);
                            uploadFileParams.setFile0(fileName);
                            new DBService(MyApplication.getInstance()).addBackupFile(uploadTask.getId(), uploadFileParams);
                        }
                        // The status and upload token are persisted before the in-memory task is
                        // updated and finish is called, so the listener sees state already saved.
                        new DBService(MyApplication.getInstance()).updateBackupStatus(uploadTask.getId(), "1", infoParams.getUpload_token());
                        uploadTask.setUploadToken(infoParams.getUpload_token());
                        uploadTask.setStatus("1");
                        MyLog.show("BackupService", "获取地址完成");
                        if (onFileUrlListener != null) {
                            onFileUrlListener.finish(uploadTask);
                        }
                    }

                    @Override
                    public void onError(Call call, String errorCode, String message) {
                        // Code 201 means the file needs no upload, so the task is recorded as
                        // status "4" with an empty token and no chunk rows are stored.
                        if (errorCode.equals("201")) {//秒传
                            MyLog.show("BackupService", "秒传完成");
                            new DBService(MyApplication.getInstance()).updateBackupStatus(uploadTask.getId(), "4", "");
                            uploadTask.setStatus("4");
                            // The finish time has minute precision in year-month-day hours:minutes
                            // form.
                            uploadTask.setFinishDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                            if (onFileUrlListener != null) {
                                onFileUrlListener.created(uploadTask);
                            }
                        } else {
                            MyLog.show("BackupService", "上传异常");
                            uploadTask.setStatus("5");
                            // Any message containing this phrase is replaced by a fuller fixed
                            // message before being stored in the task's rate field.
                            if (message.contains("服务暂不可用")) {
                                message = "存储维护，服务暂不可用";
                            }
                            uploadTask.setRate(message);
                            if (onFileUrlListener != null) {
                                onFileUrlListener.stop();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call call, Exception e) {
                        // Every transport failure sets status "5" and stores a message chosen by
                        // exception type in the rate field; none of these four types subclasses
                        // another, so the order of the checks does not change the result.
                        uploadTask.setStatus("5");
                        if (e instanceof NetworkErrorException) {
                            uploadTask.setRate("请检查您的网络");
                        } else if (e instanceof NoRouteToHostException) {
                            uploadTask.setRate("服务器连接异常，请稍后重试");
                        } else if (e instanceof SocketTimeoutException) {
                            uploadTask.setRate("当前网络环境较差，请稍后重试");
                        } else if (e instanceof ConnectException) {
                            uploadTask.setRate("服务器连接失败！");
                        } else {
                            uploadTask.setRate("网络异常，检查重试");
                        }
                        if (onFileUrlListener != null) {
                            onFileUrlListener.stop();
                        }
                    }
                });
            }
        });
        // The method returns right away, and every result reaches the caller only through the
        // listener.
        thread.start();
    }
}
