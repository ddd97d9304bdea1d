/*
 * Uploads one file, already split into chunk files tracked in a local database, on a background
 * thread and reports the outcome through the shared UploadTask. run repeatedly picks this task's
 * first chunk with status "5" (failed), "0" (waiting) or "2" (in progress) and, depending on the
 * stored storage type, sends it either as a signed multipart POST, removing a failed chunk
 * remotely before it is retried, or as a raw PUT. When no chunk remains it asks the server to
 * complete the upload, which ends the task in "4" on success or "5"/"7" on failure. Completion is
 * delivered to an OnThreadListener through a Handler that runs on the Looper of the thread that
 * built this object.
 */
package com.brasavia.clouddisk.service;

import com.brasavia.Config;

import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.brasavia.MyApplication;
import com.brasavia.db.DBService;
import com.brasavia.entity.UploadFileParams;
import com.brasavia.entity.UploadFinishParams;
import com.brasavia.entity.UploadTask;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.MyLog;
import com.brasavia.okhttp.OkHttpClientHelper;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.okhttp.ProgressRequestBody;
import com.brasavia.okhttp.ProgressRequestListener;
import com.brasavia.utils.CacheManageUtil;
import com.brasavia.utils.DocumentManagement;
import com.brasavia.utils.SharedPreferencesUtils;
import com.brasavia.utils.ToastUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Methods return nothing; each writes its result into the shared UploadTask (status, rate, upload
 * size, token) and into the database, and run reads the task status after every step to decide
 * whether to continue.
 */
public class UploadThread extends Thread {

    private UploadTask uploadTask;
    private OnThreadListener onThreadListener;
    /**
     * Set to true only by the progress listeners when they abort a request; once set, run leaves
     * its loop at the next check and the completion request is skipped.
     */
    private boolean stopThread = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that runs the field initialiser,
     * so the listener callback and the toast run there rather than on this worker thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The normal end signal, sent once when run leaves its loop or from the completion
                // request's onFinish.
                case 0:
                    if (onThreadListener != null) {
                        onThreadListener.finish(uploadTask);
                    }
                    break;
                // Sent only when run finds a chunk still marked "2"; run sets status "3" just
                // before sending, so the toast always shows on this path.
                case 1:
                    if (onThreadListener != null) {
                        if (uploadTask.getStatus().equals("3")) {
                            ToastUtil.showShortToast(MyApplication.getInstance(), "操作太频繁");
                        }
                        onThreadListener.finish(uploadTask);
                    }
                    break;
            }
        }
    };

    @Override
    public void run() {
        super.run();
        MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    开始上传任务：" + uploadTask.getFileName());
        MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    当前线程名称：" + Thread.currentThread().getName() + "    线程ID：" + Thread.currentThread().getId());
        // The loop ends as soon as the task status becomes "3", "5" or "7" (reset by resetTask) or
        // stopThread is set. Every chunk method reports failure by setting one of these, so a
        // failed chunk ends this run.
        while (!uploadTask.getStatus().equals("3") && !uploadTask.getStatus().equals("5") && !uploadTask.getStatus().equals("7") && !stopThread) {

            //select查询待上传分块
            UploadFileParams uploadFileParams5 = new DBService(MyApplication.getInstance()).getUploadFileFirst(uploadTask.getId(), "5");
            // Each pass re-reads the first row per status, so the loop sees the status each chunk
            // method has just written. For example, a chunk that deleteTrunk reset to "0" is found
            // on the next pass.
            UploadFileParams uploadFileParams0 = new DBService(MyApplication.getInstance()).getUploadFileFirst(uploadTask.getId(), "0");
            UploadFileParams uploadFileParams2 = new DBService(MyApplication.getInstance()).getUploadFileFirst(uploadTask.getId(), "2");
            MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    待上传任务：" + uploadFileParams0 + "    进行中任务：" + uploadFileParams2 + "    异常任务：" + uploadFileParams5);
            // The storage type is read again on every pass and chooses both the request format and
            // how failed chunks are retried.
            if("OpenStack".equalsIgnoreCase(SharedPreferencesUtils.getStorage())){
                if(null != uploadFileParams0 || null != uploadFileParams5 || null != uploadFileParams2){
                    // Every path of uploadFile and uploadFile2 moves its chunk off "2" before
                    // returning, so a row still in "2" here was left by an earlier run that did
                    // not finish. The task is stopped with status "3" instead of being uploaded.
                    if(null != uploadFileParams2){
                        uploadTask.setStatus("3");
                        mHandler.sendEmptyMessage(1);
                        return;
                    }
                    // Failed chunks come before waiting ones. deleteTrunk removes the remote part
                    // and, if that succeeds, sets the chunk back to "0", so the next pass uploads
                    // it through uploadFile.
                    if(null != uploadFileParams5){
                        deleteTrunk(uploadFileParams5);
                    }else{
                        if(null != uploadFileParams0){
                            uploadFile(uploadFileParams0);
                        }
                    }
                }else{
                    // All chunks are past the states queried above. Pausing is disabled while the
                    // upload is being completed; getFileChunkDetail turns it back on.
                    uploadTask.setEnablePause(false);
                    // The status is checked again because a chunk method in the previous pass may
                    // have just set "3" or "5".
                    if (!uploadTask.getStatus().equals("3") && !uploadTask.getStatus().equals("5") && !stopThread) {
                        uploadFileComplete();
                    } else {
                        mHandler.sendEmptyMessage(0);
                    }
                    // Returning here skips the end-of-run message below. On the completion path,
                    // message 0 comes from the request's onFinish, so the listener is not told
                    // twice.
                    return;
                }
            }else if("MOSS".equalsIgnoreCase(SharedPreferencesUtils.getStorage())){
                if(null != uploadFileParams0 || null != uploadFileParams5 || null != uploadFileParams2){
                    if(null != uploadFileParams2){
                        uploadTask.setStatus("3");
                        mHandler.sendEmptyMessage(1);
                        return;
                    }
                    if(null != uploadFileParams5){
                        // Unlike the first branch, a failed chunk is sent again directly with
                        // uploadFile2, with no remote delete first.
                        uploadFile2(uploadFileParams5);
                    }else{
                        if(null != uploadFileParams0){
                            uploadFile2(uploadFileParams0);
                        }
                    }
                }else{
                    uploadTask.setEnablePause(false);
                    if (!uploadTask.getStatus().equals("3") && !uploadTask.getStatus().equals("5") && !stopThread) {
                        uploadFileComplete();
                    } else {
                        mHandler.sendEmptyMessage(0);
                    }
                    return;
                }
            }else{
                // Neither storage type is handled, so the task fails instead of looping.
                uploadTask.setStatus("5");
            }

        }
        MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    停止线程名称：" + Thread.currentThread().getName() + "    线程ID：" + Thread.currentThread().getId());
        // Reached when the loop condition fails, for example after a chunk method set status "5"
        // or "7" or stopThread became true.
        mHandler.sendEmptyMessage(0);
    }

    /**
     * Because the Handler field is initialised during construction, this constructor must run on a
     * thread that has a Looper; a no-argument Handler cannot be created on any other thread.
     */
    public UploadThread(UploadTask mUploadTask) {
        this.uploadTask = mUploadTask;
        this.setName("UploadThread");
    }

    /**
     * Progress state shared by both upload methods. curUploadSize is reset for each chunk, curTime
     * is kept across chunks, and recordSize holds the task total from before the current chunk.
     */
    private long curTime = 0, curUploadSize = 0, rate = 0, recordSize = 0;

    /**
     * Sends one chunk as a multipart form POST to the chunk's own URL, together with its size
     * limit, count limit, expiry and signature fields. Success records the chunk and adds its
     * length to the stored total; any failure sends the chunk to deleteTrunk.
     */
    private void uploadFile(UploadFileParams uploadFileParams) {
        // The chunk is marked "2" before any network work, so a run cut short here leaves a row
        // that the next run treats as in progress.
        new DBService(MyApplication.getInstance()).updateUploadFile(uploadTask.getId(), uploadFileParams.getPosition(), "2");
        curUploadSize = 0;
        try {

            MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    开始上传分块：" + uploadFileParams.getPosition() + "    块文件大小：" + new File(uploadFileParams.getFile0()).length() + "    进行中任务：" + uploadFileParams.getFile0());
            // The stored total of the earlier chunks, kept in a local variable so that the new
            // total on success is this value plus the chunk length, not the value the listener
            // changed in the meantime.
            long uploadSize = new DBService(MyApplication.getInstance()).getUploadSize(uploadTask.getId());
            uploadTask.setUploadSize(uploadSize);
            recordSize = uploadTask.getUploadSize();
            OkHttpClient okHttpClient = OkHttpClientHelper.addProgressRequestListener(new ProgressRequestListener() {
                @Override
                public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {

                    // The rate is sampled at most once a second as bytes written since the last
                    // sample. For example, 300000 bytes now against 100000 at the previous sample
                    // gives a rate of 200000, shown as a formatted size per second.
                    if (new Date().getTime() - curTime > 1000) {
                        curTime = new Date().getTime();
                        rate = bytesWritten - curUploadSize;
                        uploadTask.setRate(CacheManageUtil.getFormatSize(rate) + "/s");
                        curUploadSize = bytesWritten;
                        MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    分块：" + uploadFileParams.getPosition() + "   " + uploadTask.getFileName() + "    rate:" + rate + "    速度:" + uploadTask.getRate() + "    已下载：" + CacheManageUtil.getFormatSize(uploadTask.getUploadSize()));
                    }
                    // Throwing from the listener aborts the request while it is sending.
                    // NumberFormatException serves only as a marker that the catch block below
                    // tells apart from real network errors.
                    if (uploadTask.getStatus().equals("3") || uploadTask.getStatus().equals("5") || stopThread) {
                        stopThread = true;
                        throw new NumberFormatException();
                    } else {
                        // The progress total is capped at the file size. For example, recordSize 4
                        // MB plus 1.5 MB written against a 5 MB file gives 5 MB, not 5.5 MB.
                        long compleSize = recordSize + bytesWritten;
                        if (recordSize + bytesWritten > uploadTask.getFileSize()) {
                            compleSize = uploadTask.getFileSize();
                        }
                        uploadTask.setUploadSize(compleSize);
                    }

                }
            });
            RequestBody requestBody = null;
            String content_disposition = "Content-Disposition";
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // A null media type gives each form field a part without a Content-Type header; only
            // Content-Disposition names it.
            requestBody = RequestBody.create(null, uploadFileParams.getMax_file_size());
            multipartBuilder.addPart(Headers.of(content_disposition, "form-data; name=\"max_file_size\""), requestBody);

            requestBody = RequestBody.create(null, uploadFileParams.getMax_file_count());
            multipartBuilder.addPart(Headers.of(content_disposition, "form-data; name=\"max_file_count\""), requestBody);

            requestBody = RequestBody.create(null, uploadFileParams.getExpires());
            multipartBuilder.addPart(Headers.of(content_disposition, "form-data; name=\"expires\""), requestBody);

            requestBody = RequestBody.create(null, uploadFileParams.getSignature());
            multipartBuilder.addPart(Headers.of(content_disposition, "form-data; name=\"signature\""), requestBody);

            File file0 = new File(uploadFileParams.getFile0());
            // A missing chunk file cannot be rebuilt here, so the whole task is reset. Local
            // chunks and their rows are deleted, the token is cleared, and the stored status and
            // size are set back to "0" and 0.
            if (!file0.exists()) {
                uploadTask.setStatus("5");
                uploadTask.setRate("分块文件不存在,请重试");
                uploadTask.setUploadToken("");
                uploadTask.setUploadSize(0);
                deleteUplaodCache();
                new DBService(MyApplication.getInstance()).updateUploadStatus(uploadTask.getId(), "0", "");
                new DBService(MyApplication.getInstance()).updateUploadTaskUploadSize(uploadTask.getId(), 0);
                MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    FileName：" + uploadTask.getFileName() + "    分块文件不存在");
                return;
            }
            requestBody = ProgressRequestBody.create(null, file0);
            // The file name is URL-encoded as UTF-8 so that it fits inside the quoted filename of
            // the Content-Disposition header.
            String encodeFileName0 = URLEncoder.encode(file0.getName(), "utf-8");
            multipartBuilder.addPart(Headers.of(content_disposition, "form-data; name=\"file0\"; filename=\"" + encodeFileName0 + "\""), requestBody);

            MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    开始上传分块：" + uploadFileParams.getPosition() + "    上传接口  URL：" + uploadFileParams.getUrl());
            Request request = new Request.Builder()
                    .url(uploadFileParams.getUrl())
                    .post(multipartBuilder.build())
                    .build();
            //命令请求服务器
            okhttp3.Response response = okHttpClient.newCall(request).execute();
            // The body can be read only once and is read here just for logging; the checks below
            // use only the status code.
            MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    上传分块：" + uploadFileParams.getPosition() + "   结果：" + response.body().string());
            if (response.isSuccessful()) {
                int errorCode = response.code();
                // Only 200, 201, 202 and 203 count as success. Any other 2xx code, such as 204,
                // still takes the error branch.
                if (errorCode == HttpURLConnection.HTTP_ACCEPTED || errorCode == HttpURLConnection.HTTP_CREATED || errorCode == HttpURLConnection.HTTP_OK || errorCode == HttpURLConnection.HTTP_NOT_AUTHORITATIVE) {
                    new DBService(MyApplication.getInstance()).updateUploadFile(uploadTask.getId(), uploadFileParams.getPosition());
                    new DBService(MyApplication.getInstance()).updateUploadTaskUploadSize(uploadTask.getId(), uploadSize + file0.length());
                } else {
                    uploadTask.setStatus("5");
                    uploadTask.setRate("错误：" + errorCode);
                    // deleteTrunk may set the chunk back to "0", but the task status stays "5", so
                    // run still leaves its loop after this call.
                    deleteTrunk(uploadFileParams);
                    MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    上传异常分块：" + uploadFileParams.getPosition() + "   错误：" + errorCode);
                }
            } else {
                uploadTask.setStatus("5");
                uploadTask.setRate("请求失败");
                deleteTrunk(uploadFileParams);
                MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    上传异常分块：" + uploadFileParams.getPosition() + "   返回错误");
            }

        } catch (Exception e) {
            // The cancel path leaves the status as it is, because the listener throws only when
            // the status is already "3" or "5" or stopThread is set. The partly sent chunk is
            // still removed remotely.
            if (e instanceof NumberFormatException) {
                uploadTask.setRate("");
                deleteTrunk(uploadFileParams);
                MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    上传异常分块：" + uploadFileParams.getPosition() + "   停止该任务");
            } else {
                uploadTask.setStatus("5");
                uploadTask.setRate("网络异常");
                deleteTrunk(uploadFileParams);
                MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    上传异常分块：" + uploadFileParams.getPosition() + "   网络异常：" + e.getMessage());
            }
        }
    }

    /**
     * Gson serialises these fields by name, so the field names are the JSON keys the batch-delete
     * request sends; renaming them changes the request.
     */
    private class ChunkFile {
        private String upload_token;
        private String cloud_file_key_num;

        public ChunkFile(String upload_token, String cloud_file_key_num) {
            this.upload_token = upload_token;
            this.cloud_file_key_num = cloud_file_key_num;
        }

        public String getUpload_token() {
            return upload_token;
        }

        public void setUpload_token(String upload_token) {
            this.upload_token = upload_token;
        }

        public String getCloud_file_key_num() {
            return cloud_file_key_num;
        }

        public void setCloud_file_key_num(String cloud_file_key_num) {
            this.cloud_file_key_num = cloud_file_key_num;
        }
    }

    /**
     * Wraps the chunk entries as a "paramslist" array. deleteTrunk always sends a single entry.
     */
    private class ChunkFiles {
        private ArrayList<ChunkFile> paramslist = new ArrayList<>();

        public ArrayList<ChunkFile> getParamslist() {
            return paramslist;
        }

        public void setParamslist(ArrayList<ChunkFile> paramslist) {
            this.paramslist = paramslist;
        }
    }

    /**
     * Asks the server to delete one chunk, identified by the task's upload token and the chunk
     * position. On success the chunk goes back to "0" for re-upload; on any failure both the task
     * and the chunk are set to "5", so the next run tries the delete again first.
     */
    public void deleteTrunk(UploadFileParams uploadFileParams) {
        try {
            MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    分块：" + uploadFileParams.getPosition() + "   删除分块");
            ChunkFiles chunkFiles = new ChunkFiles();
            // The position is sent as a string under the cloud_file_key_num key.
            chunkFiles.getParamslist().add(new ChunkFile(uploadTask.getUploadToken(), String.valueOf(uploadFileParams.getPosition())));

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(chunkFiles));
            MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    分块：" + uploadFileParams.getPosition() + "    删除块文件  URL：" + Config.SERVER + "/api/v2/file/swift/batch/delete    body:" + new Gson().toJson(chunkFiles));
            Request request = new Request.Builder().url(Config.SERVER + "/api/v2/file/swift/batch/delete")
                    .addHeader("X-auth-token", SharedPreferencesUtils.getToken())
                    .post(requestBody)
                    .build();
            // A new client without the progress listener is used, so a delete never triggers the
            // cancel check in the upload listeners.
            Response response = new OkHttpClient().newCall(request).execute();
            MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    分块：" + uploadFileParams.getPosition() + "   删除分块结果：" + response.body().string());
            if (response.isSuccessful()) {
                int errorCode = response.code();
                if (errorCode == HttpURLConnection.HTTP_ACCEPTED || errorCode == HttpURLConnection.HTTP_CREATED || errorCode == HttpURLConnection.HTTP_OK || errorCode == HttpURLConnection.HTTP_NOT_AUTHORITATIVE) {
                    new DBService(MyApplication.getInstance()).updateUploadFile(uploadTask.getId(), uploadFileParams.getPosition(), "0");
                    MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    分块：" + uploadFileParams.getPosition() + "   删除分块成功");
                } else {
                    // Both the task and the chunk are set to "5": the task so that run stops, the
                    // chunk so that it is picked first next time.
                    uploadTask.setStatus("5");
                    uploadTask.setRate("错误：" + errorCode);
                    new DBService(MyApplication.getInstance()).updateUploadFile(uploadTask.getId(), uploadFileParams.getPosition(), "5");
                    MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    分块：" + uploadFileParams.getPosition() + "   删除分块错误：" + errorCode);
                }
            } else {
                uploadTask.setStatus("5");
                uploadTask.setRate("请求失败");
                new DBService(MyApplication.getInstance()).updateUploadFile(uploadTask.getId(), uploadFileParams.getPosition(), "5");
                MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    分块：" + uploadFileParams.getPosition() + "   删除分块失败");
            }
        } catch (Exception e) {
            uploadTask.setStatus("5");
            uploadTask.setRate("网络异常");
            new DBService(MyApplication.getInstance()).updateUploadFile(uploadTask.getId(), uploadFileParams.getPosition(), "5");
            MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    分块：" + uploadFileParams.getPosition() + "   删除分块网络异常：" + e.getMessage());
        }

    }

    /**
     * Completes the upload under the task's upload token. The callbacks set the final status
     * (success, reset, or failure), and onFinish sends message 0 to the listener.
     */
    public void uploadFileComplete() {
        // Called before the completion request. Besides logging the chunk detail, it turns pausing
        // back on.
        getFileChunkDetail();
        MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    FileName：" + uploadTask.getFileName() + "    提交上传完成请求");
        UploadFinishParams uploadFinishParams = new UploadFinishParams();
        uploadFinishParams.setUpload_token(uploadTask.getUploadToken());
        new OkHttpRequest.Builder()
                .url(Config.SERVER + "/api/v2/file/complete")
                .jsonContent(uploadFinishParams)
                .post(new BaseNetCallBack() {
                    @Override
                    public void onSuccess(Call call, String result) {
                        new DBService(MyApplication.getInstance()).updateUploadStatus(uploadTask.getId(), "4", "");
                        uploadTask.setStatus("4");
                        uploadTask.setFinishDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                        deleteUplaodCache();
                        MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    FileName：" + uploadTask.getFileName() + "    提交上传结果：上传成功");
                    }

                    @Override
                    public void onError(Call call, String errorCode, String errorMsg) {
                        // Error code "203" is treated exactly like success: status "4", a finish
                        // time in minutes, and the local chunk cache removed.
                        if (errorCode.equals("203")) {
                            new DBService(MyApplication.getInstance()).updateUploadStatus(uploadTask.getId(), "4", "");
                            uploadTask.setStatus("4");
                            uploadTask.setFinishDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                            deleteUplaodCache();
                            MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    FileName：" + uploadTask.getFileName() + "    提交上传结果：上传成功：" + errorCode + "  " + errorMsg);
                        } else if (errorCode.equals("430")) {
                            resetTask(errorMsg);
                            MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    FileName：" + uploadTask.getFileName() + "    提交上传结果：" + errorCode + "  " + errorMsg);
                        } else {
                            uploadTask.setStatus("5");
                            uploadTask.setRate("");
                            uploadTask.setUploadToken("");
                            uploadTask.setUploadSize(0);
                            deleteUplaodCache();
                            new DBService(MyApplication.getInstance()).updateUploadStatus(uploadTask.getId(), "0", "");
                            new DBService(MyApplication.getInstance()).updateUploadTaskUploadSize(uploadTask.getId(), 0);
                            MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    FileName：" + uploadTask.getFileName() + "    提交上传结果：" + errorCode + "  " + errorMsg);
                        }
                    }

                    @Override
                    public void onFailure(Call call, Exception e) {
                        uploadTask.setStatus("5");
                        uploadTask.setRate("网络异常,请重试");
                        MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    FileName：" + uploadTask.getFileName() + "    提交上传结果：onFailure  网络异常,请重试  " + e.getMessage());
                    }

                    @Override
                    public void onFinish() {
                        mHandler.sendEmptyMessage(0);
                        getFileChunkDetail();
                    }
                });
    }

    /**
     * Fetches the chunk detail for the current upload token and only logs it. Every exception is
     * swallowed, and pausing is re-enabled whether the request succeeds or not.
     */
    public void getFileChunkDetail() {

        try {
            String url = Config.SERVER + "/api/v2/file/swift/";
            // The upload token is appended as the last path segment. After a reset clears the
            // token, the request goes to the bare prefix.
            url = url + uploadTask.getUploadToken();
            MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    分片文件详情接口  URL：" + url);
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("X-auth-token", SharedPreferencesUtils.getToken())
                    .get()
                    .build();
            Response response = new OkHttpClient().newCall(request).execute();
            MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "   分片文件详情结果：" + response.body().string());
            if (response.isSuccessful()) {
                response.code();
            }
        } catch (Exception e) {
        }
        MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    获取分块详情：onFinish");
        uploadTask.setEnablePause(true);
    }

    /**
     * Status "7" ends the run loop, and the rate field carries the server message. The stored
     * upload size goes to 0, but the in-memory upload size is left as it was.
     */
    private void resetTask(String errorMsg) {
        uploadTask.setStatus("7");
        uploadTask.setRate(errorMsg);
        uploadTask.setUploadToken("");
        deleteUplaodCache();
        new DBService(MyApplication.getInstance()).updateUploadStatus(uploadTask.getId(), "7", "");
        new DBService(MyApplication.getInstance()).updateUploadTaskUploadSize(uploadTask.getId(), 0);
    }

    /**
     * Deletes the local chunk files listed for this task, then their rows. The files are deleted
     * first because their paths come from the rows.
     */
    private void deleteUplaodCache() {
        ArrayList<UploadFileParams> uploadFileList = new DBService(MyApplication.getInstance()).getUploadFile(uploadTask.getId());
        MyLog.show("UploadThread", "待删除文件：" + new Gson().toJson(uploadFileList));
        for (UploadFileParams params : uploadFileList) {
            File file = new File(params.getFile0());
            // Only files that still exist are deleted; every row is then removed in one call,
            // whether or not its file was present.
            if (file.exists()) {
                file.delete();
                MyLog.show("UploadThread", "已删除：" + params.getFile0());
            }
        }
        new DBService(MyApplication.getInstance()).deleteUploadFiles(uploadTask.getId());
    }

    /**
     * Called on the Handler's thread when the task has stopped, either finished or ended by an
     * error, a reset or a cancel.
     */
    public interface OnThreadListener {
        void finish(UploadTask uploadTask);
    }

    /**
     * The Handler checks for null before each call, so a listener set late or never only loses the
     * notification.
     */
    public void setOnThreadListener(OnThreadListener listener) {
        onThreadListener = listener;
    }

    /**
     * Sends one chunk as a raw octet-stream PUT to the chunk's URL. Failures mark the chunk "5"
     * locally without any remote delete, and an AccessDenied 403 resets the whole task.
     */
    private void uploadFile2(UploadFileParams uploadFileParams) {
        new DBService(MyApplication.getInstance()).updateUploadFile(uploadTask.getId(), uploadFileParams.getPosition(), "2");
        curUploadSize = 0;
        try {

            MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    开始上传分块：" + uploadFileParams.getPosition() + "    块文件大小：" + new File(uploadFileParams.getFile0()).length() + "    进行中任务：" + uploadFileParams.getFile0());
            long uploadSize = new DBService(MyApplication.getInstance()).getUploadSize(uploadTask.getId());
            uploadTask.setUploadSize(uploadSize);
            recordSize = uploadTask.getUploadSize();
            OkHttpClient okHttpClient = OkHttpClientHelper.addProgressRequestListener(new ProgressRequestListener() {
                @Override
                public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {

                    if (new Date().getTime() - curTime > 1000) {
                        curTime = new Date().getTime();
                        rate = bytesWritten - curUploadSize;
                        uploadTask.setRate(CacheManageUtil.getFormatSize(rate) + "/s");
                        curUploadSize = bytesWritten;
                        MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    分块：" + uploadFileParams.getPosition() + "   " + uploadTask.getFileName() + "    rate:" + rate + "    速度:" + uploadTask.getRate() + "    已下载：" + CacheManageUtil.getFormatSize(uploadTask.getUploadSize()));
                    }
                    if (uploadTask.getStatus().equals("3") || uploadTask.getStatus().equals("5") || stopThread) {
                        stopThread = true;
                        throw new NumberFormatException();
                    } else {
                        long compleSize = recordSize + bytesWritten;
                        if (recordSize + bytesWritten > uploadTask.getFileSize()) {
                            compleSize = uploadTask.getFileSize();
                        }
                        uploadTask.setUploadSize(compleSize);
                    }

                }
            });
            File file0 = new File(uploadFileParams.getFile0());
            String md5 = DocumentManagement.getFileMD5(file0);
            MyLog.show("UploadThread", "生成分块文件的 MD5："+md5);
            if (!file0.exists()) {
                uploadTask.setStatus("5");
                uploadTask.setRate("分块文件不存在,请重试");
                uploadTask.setUploadToken("");
                uploadTask.setUploadSize(0);
                deleteUplaodCache();
                new DBService(MyApplication.getInstance()).updateUploadStatus(uploadTask.getId(), "0", "");
                new DBService(MyApplication.getInstance()).updateUploadTaskUploadSize(uploadTask.getId(), 0);
                MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    FileName：" + uploadTask.getFileName() + "    分块文件不存在");
                return;
            }

            // The request body is the chunk file itself, with no form fields. The progress
            // listener on the client still tracks its bytes.
            RequestBody requestBody = ProgressRequestBody.create(MediaType.parse("application/octet-stream"),file0);

            MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    开始上传分块：" + uploadFileParams.getPosition() + "    上传接口  URL：" + uploadFileParams.getUrl());
            Request request = new Request.Builder()
                    .url(uploadFileParams.getUrl())
                    .put(requestBody)
                    .build();
            //命令请求服务器
            okhttp3.Response response = okHttpClient.newCall(request).execute();
            // The body is kept as a string because the error branch below looks in it for
            // "AccessDenied".
            String resultBody = response.body().string();
            MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    上传分块：" + uploadFileParams.getPosition() + "   结果：" + resultBody);
            // The code is read before the success check because the failure branch also needs it.
            int errorCode = response.code();
            if (response.isSuccessful()) {

                if (errorCode == HttpURLConnection.HTTP_ACCEPTED || errorCode == HttpURLConnection.HTTP_CREATED || errorCode == HttpURLConnection.HTTP_OK || errorCode == HttpURLConnection.HTTP_NOT_AUTHORITATIVE) {
                    new DBService(MyApplication.getInstance()).updateUploadFile(uploadTask.getId(), uploadFileParams.getPosition());
                    new DBService(MyApplication.getInstance()).updateUploadTaskUploadSize(uploadTask.getId(), uploadSize + file0.length());
                } else {
                    uploadTask.setStatus("5");
                    uploadTask.setRate("错误：" + errorCode);
                    new DBService(MyApplication.getInstance()).updateUploadFile(uploadTask.getId(), uploadFileParams.getPosition(), "5");
                    MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    上传异常分块：" + uploadFileParams.getPosition() + "   错误：" + errorCode);
                }
            } else {
                // A 403 whose body contains "AccessDenied" goes to resetTask with an empty
                // message, which sets status "7". Other failures only mark this chunk and the task
                // as "5".
                if(403 == errorCode && resultBody.contains("AccessDenied")){
                    resetTask("");
                    MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    上传异常分块：" + uploadFileParams.getPosition() + "   上传地址失效" + "    返回错误：" + errorCode);
                }else {
                    uploadTask.setStatus("5");
                    uploadTask.setRate("请求失败");
                    new DBService(MyApplication.getInstance()).updateUploadFile(uploadTask.getId(), uploadFileParams.getPosition(), "5");
                    MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    上传异常分块：" + uploadFileParams.getPosition() + "   返回错误：" + errorCode);
                }
            }

        } catch (Exception e) {
            // The cancel path marks the chunk "5" but leaves the task status alone, since the
            // listener already saw "3", "5" or stopThread before throwing.
            if (e instanceof NumberFormatException) {
                uploadTask.setRate("");
                new DBService(MyApplication.getInstance()).updateUploadFile(uploadTask.getId(), uploadFileParams.getPosition(), "5");
                MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    上传异常分块：" + uploadFileParams.getPosition() + "   停止该任务");
            } else {
                uploadTask.setStatus("5");
                uploadTask.setRate("网络异常");
                new DBService(MyApplication.getInstance()).updateUploadFile(uploadTask.getId(), uploadFileParams.getPosition(), "5");
                MyLog.show("UploadThread", "taskId：" + uploadTask.getId() + "    上传异常分块：" + uploadFileParams.getPosition() + "   网络异常：" + e.getMessage());
            }
        }
    }
}
