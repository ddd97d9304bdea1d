/*
 * Runs one chunked upload task on its own thread. Each loop pass picks one chunk row for the task
 * from DBService and uploads it or cleans it up, and once no row in status "5", "0" or "2" is
 * left, the server is asked to complete the file. The storage type read from
 * SharedPreferencesUtils picks the path. "OpenStack" chunks go up as multipart form POSTs, and a
 * failed one is deleted on the server through deleteTrunk before it is sent again. "MOSS" chunks
 * go up as raw PUTs, and a failed one is sent again as it is. All methods share the UploadTask,
 * whose status, rate and upload size they write, and the per-chunk status column in the database,
 * which carries progress across runs; most exits send message 0 to mHandler, which hands the task
 * to the OnThreadListener.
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
import com.brasavia.utils.SharedPreferencesUtils;

import java.io.File;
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

public class BackupThread extends Thread {
    /**
     * The task shared with the caller; its status is read to decide when to stop and written to
     * report the outcome, and the progress callbacks update its upload size and rate while a chunk
     * is sent.
     */
    private UploadTask uploadTask;
    private OnThreadListener onThreadListener;
    /**
     * Set to true only inside the progress callbacks, when the task status turns "3" or "5"; once
     * true, the loop in run does not start another chunk.
     */
    private boolean stopThread =false;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs this BackupThread; only message 0 reaches the listener, and any other what value
     * is ignored.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (onThreadListener != null)
                    onThreadListener.finish(uploadTask);
            }
        }
    };
    /**
     * The thread name is printed by the progress callbacks through
     * Thread.currentThread().getName().
     */
    public BackupThread(UploadTask  uploadTask) {
        this.uploadTask=uploadTask;
        setName("BackupThread");
    }

    /**
     * Each pass reads the first chunk row in status "5", "0" and "2" and handles one chunk. When
     * none is left, the finish request is sent. Task status "3", "5" or "7" (reset by resetTask),
     * or stopThread, ends the loop.
     */
    @Override
    public void run() {
        super.run();
        //上传任务未结束
        while (!uploadTask.getStatus().equals("3")&&!uploadTask.getStatus().equals("5")&&!uploadTask.getStatus().equals("7")&&!stopThread){
            // The storage type is read again on every pass, so a change to the stored setting
            // takes effect at the next chunk.
            if ("OpenStack".equalsIgnoreCase(SharedPreferencesUtils.getStorage())) {
                // The order of the checks below gives "2" (a chunk begun but never given a final
                // status) priority, then "5" (failed), then "0" (not yet sent).
                UploadFileParams param5=new DBService(MyApplication.getInstance()).getBackupFileFirst(uploadTask.getId(),"5");
                UploadFileParams param=new DBService(MyApplication.getInstance()).getBackupFileFirst(uploadTask.getId(),"0");
                UploadFileParams param2=new DBService(MyApplication.getInstance()).getBackupFileFirst(uploadTask.getId(),"2");
                // No rows in these three statuses means every chunk is done, so pausing is turned
                // off and control drops out of the if chain to the completion step below.
                if (param==null&&param5==null&&param2==null){
                    uploadTask.setEnablePause(false);
                }else {
                    // A chunk still in "2" sets the task to "3" and returns with message 1, which
                    // mHandler does not pass on to the listener.
                    if (param2!=null){
                        uploadTask.setStatus("3");
                        mHandler.sendEmptyMessage(1);
                        return;
                    }
                    // deleteTrunk sets the row back to "0" once the server delete succeeds, so the
                    // next pass uploads that chunk again through uploadFile.
                    if (param5!=null){
                        deleteTrunk(param5);
                    }else {
                        if (param!=null)
                            uploadFile(param);
                    }
                    // continue returns to the while test, which stops the loop if the chunk step
                    // set the task status to "3", "5" or "7".
                    continue;
                }
            }else if ("MOSS".equalsIgnoreCase(SharedPreferencesUtils.getStorage())){
                UploadFileParams param5=new DBService(MyApplication.getInstance()).getBackupFileFirst(uploadTask.getId(),"5");
                UploadFileParams param=new DBService(MyApplication.getInstance()).getBackupFileFirst(uploadTask.getId(),"0");
                UploadFileParams param2=new DBService(MyApplication.getInstance()).getBackupFileFirst(uploadTask.getId(),"2");
                if (param==null&&param5==null&&param2==null){
                    uploadTask.setEnablePause(false);
                }else {
                    if (param2!=null){
                        uploadTask.setStatus("3");
                        mHandler.sendEmptyMessage(1);
                        return;
                    }
                    if (param5!=null){
                        // Unlike the OpenStack branch, a failed chunk is sent again directly with
                        // uploadFile2, with no server-side delete first.
                        uploadFile2(param5);
                    }else {
                        if (param!=null)
                            uploadFile2(param);
                    }
                    continue;
                }
            }else {
                //未知的存储类型，任务失败
                uploadTask.setStatus("5");
                // Status "5" makes the while test fail, so the loop ends and message 0 is sent
                // below.
                continue;
            }
            //标记为结束状态则停止任务
            if (uploadTask.getStatus().equals("3") ||uploadTask.getStatus().equals("5")||stopThread){
                mHandler.sendEmptyMessage(0);
                return;
            }
            //分块上传结束，执行上传结束操作
            uploadFileComplete();
            // run returns without sending message 0 here; on this path the finish message comes
            // from onFinish in uploadFileComplete.
            return;
        }
        //任务已结束或被停止
        mHandler.sendEmptyMessage(0);

    }


    /**
     * Time in milliseconds of the last speed update; it starts at 0 and is not reset per chunk, so
     * the first progress callback of a run always updates the speed.
     */
    private long curTime=0;
    /**
     * Bytes of the current chunk already counted at the last speed update.
     */
    private long curUploadSize=0;
    /**
     * Bytes sent between the last two speed updates, shown as a per-second rate.
     */
    private long rate=0;
    /**
     * Task bytes done before the current chunk, added to the chunk's bytesWritten to get task
     * progress.
     */
    private long recordSize=0;
    //上传单个文件
    private void uploadFile(final UploadFileParams uploadFile){
        //设置分块上传中状态
        new DBService(MyApplication.getInstance()).updateBackupFile(uploadTask.getId(),uploadFile.getPosition(),"2");
        // Reset per chunk because bytesWritten restarts at zero for each request body; without it
        // the first speed delta of a new chunk would be negative.
        curUploadSize=0;
        try {
            MyLog.show("BackupThread", "开始上传"+uploadFile.getUrl() );
            //上传进度
            final long backupSize=new DBService(MyApplication.getInstance()).getBackupSize(uploadTask.getId());
            // Progress restarts from the stored task size, so bytes of a chunk that failed
            // part-way are dropped from the display.
            uploadTask.setUploadSize(backupSize);
            recordSize=uploadTask.getUploadSize();
            // Called as the body is written; it updates the speed at most once per window longer
            // than 1000 ms and sets the task's upload size on every call.
            OkHttpClient mOkHttpClient = OkHttpClientHelper.addProgressRequestListener(new ProgressRequestListener() {
                    @Override
                    public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
                        MyLog.show("BackupThread","uploadFile--当前线程名称："+Thread.currentThread().getName());
                        long endTime;
                        //计算分块上传的速度
                        endTime = new Date().getTime();
                        //每隔1秒更新一次上传进度
                        if ((endTime - curTime) > 1000 ) {
                            curTime = endTime;
                            // Example: with curUploadSize 1048576 and bytesWritten 3145728 after
                            // 1200 ms, rate is 2097152, shown through getFormatSize with "/s",
                            // though the window can be longer than one second.
                            rate=(bytesWritten - curUploadSize);
                            uploadTask.setRate(CacheManageUtil.getFormatSize(rate)+"/s");
                            curUploadSize = bytesWritten;
                            MyLog.show("BackupThread",uploadFile.getId() + "   " + uploadTask.getFileName()+ "    rate:" + rate+ "    速度:" + uploadTask.getRate()+"    已下载："+CacheManageUtil.getFormatSize(uploadTask.getUploadSize()));
                        }
                        //标记暂停停止异常停止分块上传抛出异常跳出分块上传
                        if (uploadTask.getStatus().equals("3") ||uploadTask.getStatus().equals("5")||stopThread){
                            // Throwing from the callback ends the write of the body; the catch
                            // below treats a NumberFormatException as this stop signal, and
                            // stopThread keeps the loop from starting another chunk.
                            stopThread=true;
                            throw new NumberFormatException();
                        }
                        //更换上传计数长度总大小，否则会出现上传大于总大小的情况
                        long size=recordSize+bytesWritten;
                        // Example: recordSize 8388608 plus bytesWritten 3145728 gives 11534336;
                        // with a file size of 10485760 the shown size is capped at 10485760.
                        if (size>uploadTask.getFileSize()){
                            size=uploadTask.getFileSize();
                        }
                        uploadTask.setUploadSize(size);
                    }
                });
            //重新设置请求体
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            // The signing fields go in before the file part, as an OpenStack Swift form POST reads
            // them in order; each is created with a null media type, so its part carries no
            // Content-Type header.
            builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"max_file_size\""),
                    RequestBody.create(null, uploadFile.getMax_file_size()));
            builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"max_file_count\""),
                    RequestBody.create(null, uploadFile.getMax_file_count()));
            builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"expires\""),
                    RequestBody.create(null, uploadFile.getExpires()));
            builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"signature\""),
                    RequestBody.create(null, uploadFile.getSignature()));
            // The chunk file path comes from the row and is checked before any request is built.
            File file = new File(uploadFile.getFile0());
            //文件不存在，直接结束任务
            if (!file.exists()) {
                // A missing chunk file cannot be rebuilt here, so the whole task is reset: local
                // chunk files and rows are deleted, the database status goes to "0" with size 0,
                // and status "5" ends the loop.
                uploadTask.setStatus("5");
                uploadTask.setRate("分块文件不存在,请重试");
                uploadTask.setUploadToken("");
                uploadTask.setUploadSize(0);
                deleteUplaodCache();
                new DBService(MyApplication.getInstance()).updateBackupStatus(uploadTask.getId(),"0","");
                new DBService(MyApplication.getInstance()).updateBackupTaskUploadSize(uploadTask.getId(),0);
                MyLog.show("UploadThread", "taskId：" +uploadTask.getId() +"    FileName："+uploadTask.getFileName()+"    分块文件不存在");
                return;
            }
            RequestBody fileBody = ProgressRequestBody.create(null,file);
            // The name is URL-encoded as UTF-8 for the header value; URLEncoder turns a space into
            // a plus, so "a b.part" becomes "a+b.part".
            builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"file0\"; filename=\""+ URLEncoder.encode(file.getName(),"utf-8")+"\""), fileBody);

            Request request = new Request.Builder()
                    .url(uploadFile.getUrl())
                    .post(builder.build())
                    .build();

            // execute blocks this thread until the response arrives or the progress callback
            // throws.
            Response response = mOkHttpClient.newCall(request).execute();
            if (response.isSuccessful()){
                int code=response.code();
                // Only 200 to 203 count as success; another 2xx code such as 204 is reported as
                // "错误：204" and the chunk goes to deleteTrunk.
                if (code==200||code==201||code==202||code==203){
                    //分块上传成功，更新分块已完成
                    new DBService(MyApplication.getInstance()).updateBackupFile(uploadTask.getId(),uploadFile.getPosition(),"1");
                    // The stored task size becomes the size read before this chunk plus this
                    // chunk's length.
                    new DBService(MyApplication.getInstance()).updateBackupTaskUploadSize(uploadTask.getId(),backupSize+file.length());
                }else {
                    uploadTask.setStatus("5");
                    uploadTask.setRate("错误："+code);
                    deleteTrunk(uploadFile);
                }
            }else {
                uploadTask.setStatus("5");
                uploadTask.setRate("请求失败");
                deleteTrunk(uploadFile);
            }
        } catch (Exception e) {
            // The stop signal keeps the task status as it is and clears the rate; the chunk is
            // still deleted on the server so its row can return to "0".
            if (e instanceof NumberFormatException){
                uploadTask.setRate("");
                deleteTrunk(uploadFile);
            }else {
                // Any other exception, such as an I/O error, fails the task, and the chunk is
                // still passed to deleteTrunk.
                uploadTask.setStatus("5");
                uploadTask.setRate("网络异常");
                deleteTrunk(uploadFile);
            }
        }
    }

    //上传单个文件
    private void uploadFile2(final UploadFileParams uploadFile){
        //设置分块上传中状态
        new DBService(MyApplication.getInstance()).updateBackupFile(uploadTask.getId(),uploadFile.getPosition(),"2");
        // As in uploadFile, the speed base restarts at zero because each request body counts bytes
        // from zero.
        curUploadSize=0;
        try {
            MyLog.show("BackupThread", "开始上传"+uploadFile.getUrl() );
            //上传进度
            final long backupSize=new DBService(MyApplication.getInstance()).getBackupSize(uploadTask.getId());
            uploadTask.setUploadSize(backupSize);
            recordSize=uploadTask.getUploadSize();
            OkHttpClient mOkHttpClient = OkHttpClientHelper.addProgressRequestListener(new ProgressRequestListener() {
                @Override
                public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
                    MyLog.show("BackupThread","uploadFile--当前线程名称："+Thread.currentThread().getName());
                    long endTime;
                    //计算分块上传的速度
                    endTime = new Date().getTime();
                    //每隔1秒更新一次上传进度
                    if ((endTime - curTime) > 1000 ) {
                        curTime = endTime;
                        rate=(bytesWritten - curUploadSize);
                        uploadTask.setRate(CacheManageUtil.getFormatSize(rate)+"/s");
                        curUploadSize = bytesWritten;
                        MyLog.show("BackupThread",uploadFile.getId() + "   " + uploadTask.getFileName()+ "    rate:" + rate+ "    速度:" + uploadTask.getRate()+"    已下载："+CacheManageUtil.getFormatSize(uploadTask.getUploadSize()));
                    }
                    //标记暂停停止异常停止分块上传抛出异常跳出分块上传
                    if (uploadTask.getStatus().equals("3") ||uploadTask.getStatus().equals("5")||stopThread){
                        stopThread=true;
                        throw new NumberFormatException();
                    }
                    //更换上传计数长度总大小，否则会出现上传大于总大小的情况
                    long size=recordSize+bytesWritten;
                    if (size>uploadTask.getFileSize()){
                        size=uploadTask.getFileSize();
                    }
                    uploadTask.setUploadSize(size);
                }
            });
            File file = new File(uploadFile.getFile0());
            //文件不存在，直接结束任务
            if (!file.exists()) {
                uploadTask.setStatus("5");
                uploadTask.setRate("分块文件不存在,请重试");
                uploadTask.setUploadToken("");
                uploadTask.setUploadSize(0);
                deleteUplaodCache();
                new DBService(MyApplication.getInstance()).updateBackupStatus(uploadTask.getId(),"0","");
                new DBService(MyApplication.getInstance()).updateBackupTaskUploadSize(uploadTask.getId(),0);
                MyLog.show("UploadThread", "taskId：" +uploadTask.getId() +"    FileName："+uploadTask.getFileName()+"    分块文件不存在");
                return;
            }
            // The chunk is the raw body of a PUT of type application/octet-stream to the row's
            // URL, with no form fields and no auth header.
            RequestBody body = ProgressRequestBody.create(MediaType.parse("application/octet-stream"), file);
            Request request = new Request.Builder()
                    .url(uploadFile.getUrl())
                    .put(body)
                    .build();
            Response response = mOkHttpClient.newCall(request).execute();
            // The body is read before the status check so it can be logged and searched for
            // AccessDenied below; string() reads the whole body into memory.
            String result=response.body().string();
            MyLog.show("BackupThread", "taskId：" +uploadTask.getId() +"    上传分块："+uploadFile.getPosition()+"   结果："+result );
            int code=response.code();
            if (response.isSuccessful()){
                // Only 200 to 203 count as success here too; each failure path below leaves the
                // row at "5", so a later run sends it again before any "0" chunk.
                if (code==200||code==201||code==202||code==203){
                    //分块上传成功，更新分块已完成
                    new DBService(MyApplication.getInstance()).updateBackupFile(uploadTask.getId(),uploadFile.getPosition(),"1");
                    new DBService(MyApplication.getInstance()).updateBackupTaskUploadSize(uploadTask.getId(),backupSize+file.length());
                }else {
                    //返回状态码异常，该分块标记为错误
                    uploadTask.setStatus("5");
                    uploadTask.setRate("错误："+code);
                    new DBService(MyApplication.getInstance()).updateBackupFile(uploadTask.getId(),uploadFile.getPosition(),"5");
                    MyLog.show("BackupThread", "taskId：" +uploadTask.getId() +"    上传异常分块："+uploadFile.getPosition()+"   错误："+code );
                }
            }else {
                // AccessDenied on a 403 resets the task to "7", which ends the loop, and drops all
                // chunk rows, so the upload addresses are fetched again when the task is restarted.
                if (code == 403&&result.contains("AccessDenied")){
                   //路径失效，需要重新获取上传地址，清空所有分块重新分配
                    resetTask("");
                    MyLog.show("UploadThread", "taskId：" +uploadTask.getId() +"    上传异常分块："+uploadFile.getPosition()+"   上传地址失效    返回错误："+code);
                }else {
                    // Other failures keep the upload addresses and only fail the task, so the same
                    // URL is tried again for this chunk.
                    uploadTask.setStatus("5");
                    uploadTask.setRate("请求失败");
                    new DBService(MyApplication.getInstance()).updateBackupFile(uploadTask.getId(),uploadFile.getPosition(),"5");
                    MyLog.show("BackupThread", "taskId：" +uploadTask.getId() +"    上传异常分块："+uploadFile.getPosition()+"   返回错误" );
                }
            }
        } catch (Exception e) {
            // On the stop signal the row is still set to "5", so resuming the task retries this
            // chunk first.
            if (e instanceof NumberFormatException){
                uploadTask.setRate("");
                new DBService(MyApplication.getInstance()).updateBackupFile(uploadTask.getId(),uploadFile.getPosition(),"5");
                MyLog.show("BackupThread", "taskId：" +uploadTask.getId() +"    上传异常分块："+uploadFile.getPosition()+"   停止该任务" );
            }else {
                uploadTask.setStatus("5");
                uploadTask.setRate("网络异常");
                new DBService(MyApplication.getInstance()).updateBackupFile(uploadTask.getId(),uploadFile.getPosition(),"5");
                MyLog.show("BackupThread", "taskId：" +uploadTask.getId() +"    上传异常分块："+uploadFile.getPosition()+"   网络异常："+e.getMessage() );
            }
        }
    }



    //文件分块上传完成，请求上传完成接口
    public void uploadFileComplete() {
        // Only the task's upload token is sent, as JSON built from UploadFinishParams.
        UploadFinishParams uploadFinishParams=new UploadFinishParams();
        uploadFinishParams.setUpload_token(uploadTask.getUploadToken());
        OkHttpRequest.Builder builder = new OkHttpRequest.Builder();
        // The callbacks decide the final state: success or error code "203" marks the task "4",
        // "430" resets it with resetTask, and any other error or failure marks it "5".
        builder.url(Config.SERVER + "/api/v2/file/complete").jsonContent(uploadFinishParams)
                .post(new BaseNetCallBack() {
                    @Override
                    public void onSuccess(Call call, String data) {
                        new DBService(MyApplication.getInstance()).updateBackupStatus(uploadTask.getId(),"4","");
                        uploadTask.setStatus("4");
                        // The finish time is stored as text with minute precision in the default
                        // time zone.
                        uploadTask.setFinishDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                        // After success the local chunk files and chunk rows are no longer needed,
                        // so they are deleted.
                        deleteUplaodCache();
                        MyLog.show("BackupThread", "uploadFileComplete 上传成功："+uploadTask.getFileName() );
                    }

                    @Override
                    public void onError(Call call, String errorCode, String errorMsg) {
                        // Error code "203" is handled exactly like onSuccess.
                        if (errorCode.equals("203")){
                            new DBService(MyApplication.getInstance()).updateBackupStatus(uploadTask.getId(),"4","");
                            uploadTask.setStatus("4");
                            uploadTask.setFinishDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                            deleteUplaodCache();
                            MyLog.show("BackupThread", "taskId：" +uploadTask.getId() +"    FileName："+uploadTask.getFileName()+"    提交上传结果：上传成功："+errorCode+"  "+errorMsg);
                        }else if (errorCode.equals("430")){
                            // Code "430" resets the task to "7" and shows the server's message as
                            // the rate.
                            resetTask(errorMsg);

                            MyLog.show("BackupThread", "taskId：" +uploadTask.getId() +"    FileName："+uploadTask.getFileName()+"    提交上传结果："+errorCode+"  "+errorMsg);
                        }else {
                            // 文件上传失败
                            uploadTask.setStatus("5");
                            uploadTask.setRate("");
                            uploadTask.setUploadToken("");
                            uploadTask.setUploadSize(0);
                            deleteUplaodCache();
                            // The chunks are deleted and the database goes to status "0" with size
                            // 0, so nothing of this attempt is kept for a retry.
                            new DBService(MyApplication.getInstance()).updateBackupStatus(uploadTask.getId(),"0","");
                            new DBService(MyApplication.getInstance()).updateBackupTaskUploadSize(uploadTask.getId(),0);
                            MyLog.show("UploadThread", "taskId：" +uploadTask.getId() +"    FileName："+uploadTask.getFileName()+"    提交上传结果："+errorCode+"  "+errorMsg);
                        }
                    }

                    @Override
                    public void onFailure(Call call, Exception e) {
                        // A network failure leaves the chunk rows and the token in place, so with
                        // every row at "1" a new run goes straight back to this completion
                        // request.
                        uploadTask.setStatus("5");
                        uploadTask.setRate("网络异常,请重试");
                    }

                    @Override
                    public void onFinish() {
                        // Pausing, turned off in run once all chunks were done, is enabled again
                        // after the finish message is queued.
                        mHandler.sendEmptyMessage(0);
                        uploadTask.setEnablePause(true);
                    }
                });
    }

    //重置分块上传任务
    private void resetTask(String state) {
        // Status "7", in memory and in the database, ends the loop; with the token, every chunk
        // file and row dropped, the next start needs fresh upload addresses.
        uploadTask.setStatus("7");
        // The message is appended to an empty string, so a null message shows as the text null.
        uploadTask.setRate(""+state);
        uploadTask.setUploadToken("");
        deleteUplaodCache();
        new DBService(MyApplication.getInstance()).updateBackupStatus(uploadTask.getId(),"7","");
        new DBService(MyApplication.getInstance()).updateBackupTaskUploadSize(uploadTask.getId(),0);
    }

    private void deleteUplaodCache(){
        //删除本地缓存的分块文件
        File file;
        // Rows are read before they are deleted because the chunk file paths come only from them;
        // a file already gone is skipped.
        for (UploadFileParams p:new DBService(MyApplication.getInstance()).getBackupFile(uploadTask.getId())) {
            file=new File(p.getFile0());
            if (file.exists()){
                file.delete();
            }
        }
        new DBService(MyApplication.getInstance()).deleteBackupFiles(uploadTask.getId());
    }
    public void deleteTrunk(final UploadFileParams uploadFile){
        try {
            // The JSON body has the shape
            // {"paramslist":[{"upload_token":"…","cloud_file_key_num":"3"}]} for chunk position 3;
            // Gson takes the keys from the field names of ChunkFiles and ChunkFile.
            ChunkFiles chunkFiles=new ChunkFiles();
            ChunkFile chunkFile=new ChunkFile(uploadTask.getUploadToken(),String.valueOf(uploadFile.getPosition()));
            chunkFiles.getParamslist().add(chunkFile);
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(chunkFiles));
            // The session token from SharedPreferencesUtils goes in the X-auth-token header.
            Request request = new Request.Builder()
                    .url(Config.SERVER + "/api/v2/file/swift/batch/delete")
                    .addHeader("X-auth-token",SharedPreferencesUtils.getToken())
                    .post(body)
                    .build();
            // A plain OkHttpClient is used, without the progress listener added for uploads.
            OkHttpClient okHttpClient = new OkHttpClient();
            Response response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                //通过response获取具体的请求结果
                int code=response.code();
                // Only 200 to 203 put the row back to "0", ready for upload; any other outcome, an
                // exception included, marks the task and the row "5".
                if (code==200||code==201||code==202||code==203){
                    new DBService(MyApplication.getInstance()).updateBackupFile(uploadTask.getId(),uploadFile.getPosition(),"0");
                }else {
                    uploadTask.setStatus("5");
                    uploadTask.setRate("错误："+code);
                    new DBService(MyApplication.getInstance()).updateBackupFile(uploadTask.getId(),uploadFile.getPosition(),"5");
                }
            }else {
                uploadTask.setStatus("5");
                uploadTask.setRate("请求失败");
                new DBService(MyApplication.getInstance()).updateBackupFile(uploadTask.getId(),uploadFile.getPosition(),"5");
            }
        } catch (Exception e) {
            uploadTask.setStatus("5");
            uploadTask.setRate("网络异常");
            new DBService(MyApplication.getInstance()).updateBackupFile(uploadTask.getId(),uploadFile.getPosition(),"5");
        }
    }
    /**
     * If the listener is still null when message 0 is handled, the finish notice is dropped.
     */
    public void setOnThreadListener(OnThreadListener onThreadListener) {
        this.onThreadListener = onThreadListener;
    }

    /**
     * Receives the task when message 0 is handled, on the thread that owns mHandler's Looper.
     */
    public interface OnThreadListener {
         void finish(UploadTask uploadTask);
    }

    /**
     * Request body for the batch delete in deleteTrunk; the list is created in the constructor so
     * getParamslist can be added to at once.
     */
    private class ChunkFiles{
        private ArrayList<ChunkFile> paramslist;

        public ArrayList<ChunkFile> getParamslist() {
            return paramslist;
        }

        public void setParamslist(ArrayList<ChunkFile> paramslist) {
            this.paramslist = paramslist;
        }

        public ChunkFiles(){
            paramslist=new ArrayList<>();
        }
    }
    /**
     * One entry of the batch delete: the task's upload token and the chunk position as a string.
     */
    private class ChunkFile{
        private String upload_token;
        private String cloud_file_key_num;

        public ChunkFile(String upload_token,String cloud_file_key_num){
            this.upload_token=upload_token;
            this.cloud_file_key_num=cloud_file_key_num;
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
}
