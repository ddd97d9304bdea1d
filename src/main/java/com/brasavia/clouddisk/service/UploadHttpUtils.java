/*
 * Asks the server where and how to upload one file, after computing the fingerprint the configured
 * storage expects. getUploadAddress marks the task busy, then on a new thread hashes the file or
 * its chunks and sends a GET with the file's name, size and fingerprint. A success reply becomes
 * one database row per chunk before the task is marked ready. A "201" reply instead marks the task
 * finished without sending data, and errors or a stop request mark it stopped with a message in
 * its rate field. Outcomes reach the caller through OnFileUrlListener: finish when ready, created
 * on the "201" path, stop when stopped or failed.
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

/**
 * Keeps only the Context handed to each BaseNetCallBack and no per-task state, so one instance can
 * serve many tasks.
 */
public class UploadHttpUtils {
    private Context context;

    public UploadHttpUtils(Context context) {
        this.context = context;
    }

    //获取上传地址 异步请求
    public void getUploadAddress(UploadTask uploadTask, OnFileUrlListener onFileUrlListener) {
        // Status "3" or "5" reports stop at once; any other status becomes "6" before the thread
        // starts. The same two values are checked again between chunks and before the request, so
        // a task stopped meanwhile halts the work.
        if (!uploadTask.getStatus().equals("3") && !uploadTask.getStatus().equals("5")) {
            uploadTask.setStatus("6");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    File targFile = new File(uploadTask.getFilePath());
                    // The task's folder number is part of the request path.
                    String url = Config.SERVER + "/api/v2/file/" + uploadTask.getNumber();
                    String name = targFile.getName();
                    String byteNum = String.valueOf(targFile.length());

                    // Chunking follows the current chunk size preference; with one chunk or fewer
                    // the whole file is hashed instead.
                    int chunkCount = DocumentManagement.getSplitFile(targFile, SharedPreferencesUtils.getChunkSize());
                    ArrayList<String> md5Array = new ArrayList<>();

                    String fingerprint = "";
                    if (chunkCount > 1) {
                        //文件分块，计算分块文件的指纹
                        for (int i = 0; i < chunkCount; i++) {
                            // Checked once per chunk because hashing many chunks can take long; a
                            // stop seen here calls stop, and no request is sent.
                            if (uploadTask.getStatus().equals("3") || uploadTask.getStatus().equals("5")) {
                                //调用停止上传的回调函数
                                if (onFileUrlListener != null) {
                                    onFileUrlListener.stop();
                                }
                                return;
                            }
                            MyLog.show("UploadHttpUtils", "生成分块文件的 MD5 Code：" + i);

                            if (uploadTask.getStatus().equals("3")) {
                                return;
                            }
                            File file = new File(StringUtils.getSubFileName(i, targFile.getPath()));

                            //计算分块文件的指纹(MD5)
                            String md5 = DocumentManagement.getFileMD5(file);
                            System.out.println("md5--" + file.getName() + "==" + md5);
                            MyLog.show("UploadHttpUtils", "生成分块文件的 MD5：" + md5);
                            // Chunk MD5s are joined in order with no separator, so a then b gives
                            // ab.
                            fingerprint = fingerprint + md5;

                            md5Array.add(md5);
                        }
                    } else {
                        MyLog.show("UploadHttpUtils", "生成分块文件的 MD5 Code");

                        fingerprint = MD5Util.getFileMD5(targFile);
                    }
                    MyLog.show("UploadHttpUtils", "分块文件编码完成");

                    //根据不同的存储厂家编码fingerprint字段
                    if ("OpenStack".equalsIgnoreCase(SharedPreferencesUtils.getStorage())) {
                        fingerprint = MD5Util.encodeByMD5(fingerprint);
                    } else if ("MOSS".equalsIgnoreCase(SharedPreferencesUtils.getStorage())) {
                        if (chunkCount > 1) {
                            fingerprint = MD5Util.getMD5_MOSS(md5Array) + "-" + chunkCount;
                        }
                    } else {
                        fingerprint = "";
                    }
                    // Lowercased so the hex case is the same whichever encoding produced it.
                    fingerprint = fingerprint.toLowerCase();
                    MyLog.show("UploadHttpUtils", "fingerprint MD5：" + fingerprint);

                    if (uploadTask.getStatus().equals("3") || uploadTask.getStatus().equals("5")) {
                        //调用停止上传的回调函数
                        if (onFileUrlListener != null) {
                            onFileUrlListener.stop();
                        }
                        return;
                    }

                    String newName = "";
                    try {
                        // URLEncoder with UTF-8 sends "a b.jpg" as "a+b.jpg"; if encoding throws,
                        // newName stays empty.
                        newName = URLEncoder.encode(name, "utf-8");
                    } catch (Exception e) {
                        e.getMessage();
                    }

                    // group_number is always sent empty; storage repeats the preference that
                    // picked the fingerprint encoding, so the server sees which scheme was used.
                    new OkHttpRequest.Builder()
                            .url(url)
                            .addRequestParams("group_number", "")
                            .addRequestParams("storage", SharedPreferencesUtils.getStorage())
                            .addRequestParams("disk_type", uploadTask.getDiskType())
                            .addRequestParams("file_name", newName)
                            .addRequestParams("byte", byteNum)
                            .addRequestParams("fingerprint", fingerprint)
                            .get(new BaseNetCallBack(context) {
                                @Override
                                public void onSuccess(Call call, String result) {
                                    // One params object serves every chunk; position and file0 are
                                    // set again for each chunk before it is written.
                                    UploadFileParams uploadFileParams = new UploadFileParams();
                                    Gson gson = new Gson();
                                    UploadUrlInfoParams uploadUrlInfoParams = gson.fromJson(result, UploadUrlInfoParams.class);

                                    // upload_params holds one list of key/value pairs per chunk,
                                    // and list i is tied to chunk file i through getSubFileName.
                                    ArrayList<ArrayList<UploadUrlParams>> arrayList = uploadUrlInfoParams.getUpload_params();
                                    for (int i = 0; i < arrayList.size(); i++) {
                                        ArrayList<UploadUrlParams> uploadUrlParams = arrayList.get(i);
                                        // OpenStack copies max_file_count, max_file_size, expires,
                                        // signature and url; MOSS copies Authorization, Date and
                                        // url; any other storage copies no keys, but a row is
                                        // still written for each chunk.
                                        if ("OpenStack".equalsIgnoreCase(SharedPreferencesUtils.getStorage())) {
                                            for (UploadUrlParams uploadUrlParams1 : uploadUrlParams) {
                                                if (uploadUrlParams1.getKey().equals("max_file_count")) {
                                                    uploadFileParams.setMax_file_count(uploadUrlParams1.getValue());
                                                }
                                                if (uploadUrlParams1.getKey().equals("max_file_size")) {
                                                    uploadFileParams.setMax_file_size(uploadUrlParams1.getValue());
                                                }
                                                if (uploadUrlParams1.getKey().equals("expires")) {
                                                    uploadFileParams.setExpires(uploadUrlParams1.getValue());
                                                }
                                                if (uploadUrlParams1.getKey().equals("signature")) {
                                                    uploadFileParams.setSignature(uploadUrlParams1.getValue());
                                                }
                                                if (uploadUrlParams1.getKey().equals("url")) {
                                                    uploadFileParams.setUrl(uploadUrlParams1.getValue());
                                                }
                                            }
                                        } else if ("MOSS".equalsIgnoreCase(SharedPreferencesUtils.getStorage())) {
                                            for (UploadUrlParams uploadUrlParams1 : uploadUrlParams) {
                                                if (uploadUrlParams1.getKey().equals("Authorization")) {
                                                    uploadFileParams.setAuthorization(uploadUrlParams1.getValue());
                                                }
                                                if (uploadUrlParams1.getKey().equals("Date")) {
                                                    uploadFileParams.setDate(uploadUrlParams1.getValue());
                                                }
                                                if (uploadUrlParams1.getKey().equals("url")) {
                                                    uploadFileParams.setUrl(uploadUrlParams1.getValue());
                                                }
                                            }
                                        }

                                        String filePath = StringUtils.getSubFileName(i, targFile.getPath());
                                        uploadFileParams.setPosition(i);
                                        uploadFileParams.setFile0(filePath);

                                        //添加一块任务到数据库
                                        DBService dbService = new DBService(MyApplication.getInstance());
                                        // Each chunk's row is stored under the task id.
                                        dbService.addUploadFile(uploadTask.getId(), uploadFileParams);
                                    }

                                    //更新状态为已准备
                                    new DBService(MyApplication.getInstance()).updateUploadStatus(uploadTask.getId(), "1", uploadUrlInfoParams.getUpload_token());
                                    //更新运行时状态
                                    uploadTask.setUploadToken(uploadUrlInfoParams.getUpload_token());
                                    uploadTask.setStatus("1");
                                    MyLog.show("UploadHttpUtils", "获取地址完成");

                                    if (onFileUrlListener != null) {
                                        onFileUrlListener.finish(uploadTask);
                                    }
                                }

                                @Override
                                public void onError(Call call, String code, String result) {
                                    // A "201" reply finishes the task without an upload: status
                                    // "4" goes to the database and to the task, which also gets a
                                    // finish time in yyyy-MM-dd HH:mm form.
                                    if (code.equals("201")) {
                                        //秒传完成
                                        MyLog.show("UploadHttpUtils", "秒传完成");
                                        //更新状态为秒传完成
                                        new DBService(MyApplication.getInstance()).updateUploadStatus(uploadTask.getId(), "4", "");
                                        uploadTask.setStatus("4");
                                        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                        uploadTask.setFinishDate(sf.format(new Date()));

                                        if (onFileUrlListener != null) {
                                            onFileUrlListener.created(uploadTask);
                                        }
                                    } else {
                                        // Any other code stops the task with status "5" and stores
                                        // the server message in rate, replaced by a fixed
                                        // maintenance text when it contains the unavailable
                                        // phrase.
                                        MyLog.show("UploadHttpUtils", "上传异常");
                                        String message = result;
                                        uploadTask.setStatus("5");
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
                                    // Transport failures also set status "5"; the message stored
                                    // in rate depends on the exception class, with a general
                                    // network message for anything else.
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
            }).start();
        } else {
            // A task already at "3" or "5" gets stop on the caller's thread, with no hashing or
            // request.
            if (onFileUrlListener != null) {
                onFileUrlListener.stop();
            }
        }
    }

    /**
     * Calls come from the worker thread started above or from BaseNetCallBack, so implementations
     * should not count on a particular thread.
     */
    public interface OnFileUrlListener {
        void created(UploadTask uploadTask);

        void finish(UploadTask uploadTask);

        void stop();
    }
}
