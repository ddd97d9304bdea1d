/*
 * Downloads an APK from a URL passed through the binder, writes it to Config.APK_FILE_PATH on a
 * worker thread, and opens the package installer when the stream ends. The worker reports through
 * the handler: message 1 carries a percentage for the progress dialog and the ongoing
 * notification, 0 starts the install, 3 reports failure, and 2 cancels the notification. The
 * binder and the worker share canceled, progress and lastRate. Binder start must run first,
 * because the handler uses the notification and activity context that it sets up.
 */
package com.brasavia.clouddisk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import androidx.core.content.FileProvider;

import com.brasavia.Config;
import com.brasavia.clouddisk.R;
import com.brasavia.ui.ApkUpdateProgressDialog;
import com.brasavia.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class VersionUpdateService extends Service {
    private DownloadBinder binder;
    private Notification mNotification;
    private boolean serviceIsDestroy = false;

    private boolean canceled;
    private static final int NOTIFY_ID = 0;

    private String apkUrl;
    private Context activityContext;
    private Context mContext = this;
    private NotificationManager mNotificationManager;
    private Thread downLoadThread;

    private int progress;


    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Closes the dialog, removes the notification and opens the installer.
                    ApkUpdateProgressDialog.getInstance(activityContext).dismiss();
                    VersionUpdateService.this.mNotificationManager.cancel(NOTIFY_ID);
                    installApk();
                    break;
                case 1:
                    //这里面是每次更新进度条要进行的操作
                    int rate = msg.arg1;
                    ApkUpdateProgressDialog.getInstance(activityContext).setProgress(rate);
                    // Below 100 the custom notification view gets the new percentage. At 100 or
                    // more the service stops itself instead, and the notification is still posted
                    // again below.
                    if (rate < 100) {
                        RemoteViews contentview = mNotification.contentView;
                        contentview.setTextViewText(R.id.tv_progress, rate + "%");
                        contentview.setProgressBar(R.id.progressbar, 100, rate, false);
                    } else {
                        stopSelf();// 停掉服务自身
                    }
                    VersionUpdateService.this.mNotificationManager.notify(NOTIFY_ID, mNotification);
                    break;
                case 2:
                    VersionUpdateService.this.mNotificationManager.cancel(NOTIFY_ID);
                    break;
                case 3:
                    // 下载失败
                    ApkUpdateProgressDialog.getInstance(activityContext).dismiss();
                    VersionUpdateService.this.mNotificationManager.cancel(NOTIFY_ID);
                    ToastUtil.showShortToast(mContext, "下载失败，请检查网络后重试");
                    break;
            }
        }
    };

    /**
     * Last percentage sent to the handler; used to send at most one message per whole percent.
     */
    private int lastRate = 0;
    private Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                URL url = new URL(apkUrl);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                int length = conn.getContentLength();
                InputStream is = conn.getInputStream();

                File file = new File(Config.APK_PATH);
                if (!file.exists()) {
                    file.mkdirs();
                }
                File ApkFile = new File(Config.APK_FILE_PATH);
                FileOutputStream fos = new FileOutputStream(ApkFile);

                int count = 0;
                byte buf[] = new byte[1024];

                do {
                    int numread = is.read(buf);
                    count += numread;
                    // Integer truncation of count over length, for example 20,480 of 2,048,000
                    // bytes gives 1.
                    progress = (int) (((float) count / length) * 100);
                    //更新进度
                    Message mg = mHandler.obtainMessage();
                    mg.what = 1;
                    mg.arg1 = progress;

                    // If the last value sent was 4, another 4 is dropped and 5 is sent, so there
                    // are about a hundred progress messages per download.
                    if (progress >= lastRate + 1) {
                        mHandler.sendMessage(mg);
                        lastRate = progress;
                    }

                    // A read of -1 or 0 ends the loop: it posts the install message and sets
                    // canceled so the loop condition also fails.
                    if (numread <= 0) {
                        //下载完成通知安装
                        mHandler.sendEmptyMessage(0);
                        canceled = true;
                        break;
                    }
                    // Writes only the bytes this read returned, not the whole buffer.
                    fos.write(buf, 0, numread);
                } while (!canceled);//点击取消就停止下载.

                fos.close();
                is.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(3);
            } catch (IOException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(3);
            }

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * service销毁时的回调
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    /**
     * 解除绑定时的回调
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.binder = new DownloadBinder();
        this.mNotificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
    }

    private void startDownload() {
        // Resets the flag so that an earlier cancel does not stop the new download in its first
        // loop pass.
        canceled = false;
        downloadApk();
    }

    private void setUpNotification() {
        long when = System.currentTimeMillis();
        mNotification = new Notification(R.mipmap.ic_launcher, "开始下载", when);
        // FLAG_ONGOING_EVENT keeps the user from swiping the notification away while the download
        // runs.
        mNotification.flags = Notification.FLAG_ONGOING_EVENT;
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification_layout );
        contentView.setTextViewText(R.id.name, " 正在下载...");
        //关联notification
        mNotification.contentView = contentView;
        mNotificationManager.notify(NOTIFY_ID, mNotification);
    }

    private void downloadApk() {
        //启动新线程下载软件
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    /**
     * 下载完成后安装
     */
    private void installApk() {
        File apkfile = new File(Config.APK_FILE_PATH);
        // Returns without any message if the file is missing.
        if (!apkfile.exists()) {
            return;
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        String packageName = getPackageName();
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {//判读版本是否在7.0以上
            //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致,参数3  共享的文件
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//对目标应用临时授权该Uri所代表的文件
            uri = FileProvider.getUriForFile(this, packageName + ".fileprovider", apkfile);
        } else {
            uri = Uri.fromFile(apkfile);
        }
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        // Needed because the activity is started from a service context, not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public class DownloadBinder extends Binder {

        /**
         * 开始下载
         */
        public void start(Context context, String url) {
            // The context and URL are replaced on every call, but a new download starts only when
            // no worker thread is alive, so repeated taps during a download do not start a second
            // one.
            activityContext = context;
            apkUrl = url;
            if (downLoadThread == null || !downLoadThread.isAlive()) {
                // Resets both values so the dialog and the one-percent limit start from zero.
                progress = 0;
                lastRate = 0;
                setUpNotification();
                ApkUpdateProgressDialog.getInstance(activityContext).show();
                ApkUpdateProgressDialog.getInstance(activityContext).init();
                startDownload();
            }
        }

        /**
         * 取消下载
         */
        public void cancel() {
            // Only sets the flag. The worker checks it after each chunk, so it leaves the file
            // partly written and sends no install message.
            canceled = true;
        }


        /**
         * 获取当前下载进度
         */
        public int getProgress() {
            return progress;
        }

        /**
         * 是否被取消下载
         */
        public boolean isCanceled() {
            return canceled;
        }

        /**
         * 服务是否被销毁
         */
        public boolean serviceIsDestroy() {
            return serviceIsDestroy;
        }

        /**
         * 关闭通知
         */
        public void cancelNotification() {
            // Runs the cancel on the handler's thread rather than the caller's.
            mHandler.sendEmptyMessage(2);
        }

    }
}
