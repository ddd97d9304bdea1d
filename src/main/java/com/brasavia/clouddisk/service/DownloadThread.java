/*
 * Downloads one task's file into a ".temp" file in the save folder, resuming after the byte count
 * stored in the database, and renames it to the final name when the stream ends. The task object
 * is shared with the service: this thread writes status, size and rate on it, and checks its
 * status between chunks, so a "2" or "5" set elsewhere stops it. Completing, stopping on a status
 * and a caught failure each post message 0, which calls the OnThreadListener's finish on the
 * handler's thread. On failure the written size is saved for resume, and for some errors a new URL
 * is fetched and stored for the next attempt.
 */
package com.brasavia.clouddisk.service;

import com.brasavia.Config;

import android.accounts.NetworkErrorException;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.brasavia.MyApplication;
import com.brasavia.db.DBService;
import com.brasavia.entity.DownloadTask;
import com.brasavia.entity.FileIdEntity;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.MyLog;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.utils.CacheManageUtil;
import com.brasavia.utils.SharedPreferencesUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLException;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 云盘文件下载
 */

public class DownloadThread extends Thread
{
    private static final String TAG = "DownloadThread";

    /**
     * Endpoint that returns fresh file URLs keyed by file number, used by getDownloadAddress.
     */
    private static final String DOWNLOAD_ADDRESS_URL = Config.SERVER + "/api/v2/download";

    /**
     * The same object the service holds in its list, so status changes flow both ways.
     */
    private DownloadTask downloadTask;

    public DownloadThread(DownloadTask downloadTask)
    {
        this.downloadTask = downloadTask;
        this.setName("DownloadThread");
    }

    @Override
    public void run()
    {
        super.run();

        MyLog.show(TAG, "开始连接" + downloadTask.getFileName() + "." + downloadTask.getFileExt());
        // Status "4" marks connecting. The service counts it as running and saves it as "0".
        downloadTask.setStatus("4");
        InputStream is = null;
        FileOutputStream fos = null;
        long downloadSize = 0;
        byte[] buffer;
        int len = 0;
        try
        {
            File saveFile = new File(SharedPreferencesUtils.getSavePosition());
            if (!saveFile.exists())
            {
                saveFile.mkdirs();
            }
            // fileInSaveFolder throws when the name leads outside the save folder, and that ends
            // up in the catch as a failure.
            File file = fileInSaveFolder(downloadTask.getFileName() + "." + downloadTask.getFileExt() + ".temp");
            // The resume point comes from the database row rather than the in-memory task, because
            // the row is what gets written on pause and failure.
            DownloadTask dataTask = new DBService(MyApplication.getInstance()).getDownloadTaskById(downloadTask.getId());
            downloadSize = dataTask.getDownloadSize();
            buffer = new byte[1024 * 10];
            // A size of zero starts over and truncates any old temp file. Any other size appends
            // after the bytes already there.
            if (downloadSize == 0)
            {
                fos = new FileOutputStream(file, false);
            } else
            {
                fos = new FileOutputStream(file, true);
            }
            mHandler.sendEmptyMessage(3);

            //得到请求url对应内容的字节流
            URL resourceUrl = new URL(downloadTask.getFileUrl());
            HttpURLConnection conn = (HttpURLConnection) resourceUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            is = conn.getInputStream();
            // A pause set during the connect is caught here, before any byte is read or written.
            if (downloadTask.getStatus().equals("2")) {
                mHandler.sendEmptyMessage(0);
                return;
            }
            // The request carries no range, so the full body is fetched. The first downloadSize bytes
            // are discarded so the appended data lines up with the temp file. skip may pass over
            // fewer bytes than asked, so it is repeated until all are skipped or the stream ends.
            long skipped = 0;
            while (skipped < downloadSize) {
                long n = is.skip(downloadSize - skipped);
                if (n <= 0) {
                    // Skipping nothing does not mean the end; one read tells.
                    if (is.read() < 0) {
                        break;
                    }
                    n = 1;
                }
                skipped += n;
            }

            if (downloadTask.getStatus().equals("2")) {
                mHandler.sendEmptyMessage(0);
                return;
            }
            MyLog.show(TAG, "连接完成");
            downloadTask.setStatus("1");
            downloadTask.setRate("");
            // The expected size is taken from the database row read above.
            downloadTask.setFileSize(dataTask.getFileSize());
            long currentTime = new Date().getTime();
            // t counts reads between progress updates, and olderSize is the size at the last rate
            // update.
            int t = 0;
            long olderSize=downloadSize;
            while (true)
            {
                //将内容读取到缓存区
                //读取内容大于0，说明读取到了数据
                //读取内容小于0，说明读取完毕
                //循环读取流，读完为止
                if ((len = is.read(buffer)) <= 0) {
                    break;

                }

                //暂停或网络切换时保存已下载大小并退出
                if (downloadTask.getStatus().equals("2")||downloadTask.getStatus().equals("5")) {
                    // This check sits after the read but before the write and downloadSize grows, so
                    // the saved size equals the bytes written. The chunk just read is dropped and
                    // fetched again on resume.
                    new DBService(MyApplication.getInstance()).updateDownloadSize(downloadTask.getId(), downloadSize);
                    mHandler.sendEmptyMessage(0);
                    return;
                }
                //缓存区的数据写入到指定文件中
                // Written before downloadSize grows, so a failed write is not counted in the resume
                // size saved by the catch below.
                fos.write(buffer, 0, len);
                downloadSize += len;
                // The size is published every sixth read, as t runs from 0 to 5, and the rate at
                // most about once a second. For example, if 1,500,000 bytes arrived since
                // olderSize and 1,050 ms passed, the rate shows the formatted 1,500,000 bytes with
                // "/s", treating the whole interval as one second.
                if (t >= 5) {
                    downloadTask.setDownloadSize(downloadSize);
                    if (new Date().getTime() - currentTime > 1000) {
                        downloadTask.setRate(CacheManageUtil.getFormatSize(downloadSize - olderSize) + "/s");
                        currentTime = new Date().getTime();
                        olderSize=downloadSize;
                    }
                    t = 0;
                } else {
                    t++;
                }
            }

            MyLog.show(TAG, "下载完成" + downloadTask.getFileName() + "." + downloadTask.getFileExt());
            // Both names go through the same folder check again, and the temp file takes the final
            // name in the same folder.
            File fileTemp = fileInSaveFolder(downloadTask.getFileName() + "." + downloadTask.getFileExt() + ".temp");
            File fileNew = fileInSaveFolder(downloadTask.getFileName() + "." + downloadTask.getFileExt());
            fileTemp.renameTo(fileNew);
            // The task is set to "3" before the database. The service's status save stores a task
            // still running as "0", so a save that reads the task after this line stores "3" and
            // no longer undoes the database's "3" while it waits for this write. Only a save that
            // read the task just before this line can still store "0". The service's finish
            // callback then drops the task from its list.
            downloadTask.setStatus("3");
            //数据库修改对应任务的状态
            new DBService(MyApplication.getInstance()).updateDownloadStatus(downloadTask.getId(), "3");
            // The finish date is set only on the in-memory task, after the database write.
            downloadTask.setFinishDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            //通知下载完成
            mHandler.sendEmptyMessage(0);
        } catch (Exception e)
        {
            e.printStackTrace();
            //用作断点续传的大小
            new DBService(MyApplication.getInstance()).updateDownloadSize(downloadTask.getId(), downloadSize);
            // Status "5" keeps the task in the service's list and lets the network listener set it
            // back to "0" when a connection returns.
            downloadTask.setStatus("5");
            // HttpURLConnection reports error responses such as 404 as FileNotFoundException when
            // the body is opened, and opening the local file can also throw it. Both this and a
            // malformed URL lead to fetching a fresh URL.
            if (e instanceof FileNotFoundException) {
                downloadTask.setRate("");
                //获取下载链接
                getDownloadAddress();
            } else if (e instanceof MalformedURLException) {
                downloadTask.setRate("");
                //获取下载链接
                getDownloadAddress();
            } else if (e instanceof NetworkErrorException) {
                // In these branches the rate field carries the error text for the task.
                downloadTask.setRate("无网络，请检查");
            } else if (e instanceof SocketException) {
                downloadTask.setRate("无网络，请检查！");
            }else if (e instanceof SSLException) {
                downloadTask.setRate("网络异常，请检查！");
            } else {
                downloadTask.setRate("网络异常，请检查！");
            }
            mHandler.sendEmptyMessage(0);
        } finally
        {
            // Closing runs on every exit, including the early returns for a pause.
            try
            {
                if (fos != null)
                {
                    fos.close();
                }
                if (is != null)
                {
                    is.close();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Created along with the thread object, so it is bound to the looper of the thread that calls
     * the constructor, not this download thread. finish therefore runs there. Only message 0 is
     * handled.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 0:
                    if (onThreadListener != null)
                    {
                        onThreadListener.finish(downloadTask);
                    }
                    break;
            }
        }
    };

    /**
     * Uses the same canonical-path check as the service's isInFolder. For a save folder "/s/dl"
     * and name "../x.temp", the path resolves to "/s/x.temp", which is outside "/s/dl/", so an
     * IOException is thrown instead of returning a file.
     */
    private static File fileInSaveFolder(String name) throws IOException {
        String savePosition = SharedPreferencesUtils.getSavePosition();
        String basePath = new File(savePosition + "/").getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        File file = new File(savePosition + "/" + name);
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    //获取下载链接
    private void getDownloadAddress() {
        // Requests a new URL for this one file number. The reply is read as a JSON object whose
        // key is that file number.
        FileIdEntity fileIdEntity = new FileIdEntity();
        fileIdEntity.getFiles_list().add(downloadTask.getFileNumber());
        //获取下载链接
        MyLog.show(TAG, "传值：" + new Gson().toJson(downloadTask));
        MyLog.show(TAG, "参数：" + new Gson().toJson(fileIdEntity));
        new OkHttpRequest.Builder().url(DOWNLOAD_ADDRESS_URL)
                .jsonContent(fileIdEntity).post(
                new BaseNetCallBack(MyApplication.getInstance()) {
                    @Override
                    public void onSuccess(Call call, String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // The new URL is stored in the database and on the task, so the next
                            // start of this task connects to it. The request is asynchronous, so
                            // the reply may arrive after this thread has ended.
                            new DBService(MyApplication.getInstance()).updateDownloadUrl(downloadTask.getId(), jsonObject.getString(downloadTask.getFileNumber()));
                            downloadTask.setFileUrl(jsonObject.getString(downloadTask.getFileNumber()));
                        } catch (Exception e) {
                            String error=e.getMessage();
                        }
                    }
                }
        );
    }

    /**
     * Must be set before start so that message 0 finds it; otherwise finish is skipped.
     */
    public void setOnThreadListener(OnThreadListener onThreadListener)
    {
        this.onThreadListener = onThreadListener;
    }

    public interface OnThreadListener
    {
        void finish(DownloadTask downloadTask);
    }

    private OnThreadListener onThreadListener;

}
