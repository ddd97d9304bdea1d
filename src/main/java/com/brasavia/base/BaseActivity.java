/*
 * Base for the app's screens: on creation each activity registers itself with ActivityTaskManager,
 * tags crash reports with the user name when logged in, and installs a network-change listener on
 * the application object that can pop a warning dialog. Because onResume reinstalls the same
 * listener, the most recently resumed activity shows the warning. Activities that bind to the
 * download, upload, backup or version-update service pass serviceConnection; when a service
 * connects, its binder is stored in the matching public field and the matching connected* hook
 * runs, which subclasses override to start using the service.
 */
package com.brasavia.base;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.brasavia.ActivityTaskManager;
import com.brasavia.MyApplication;
import com.brasavia.clouddisk.activity.LoginActivity;
import com.brasavia.clouddisk.activity.StartPageActivity;
import com.brasavia.clouddisk.receiver.NetBroadcastReceiver;
import com.brasavia.clouddisk.service.BackupService;
import com.brasavia.clouddisk.service.DownloadService;
import com.brasavia.clouddisk.service.UploadService;
import com.brasavia.clouddisk.service.VersionUpdateService;
import com.brasavia.okhttp.MyLog;
import com.brasavia.utils.DialogUtils;
import com.brasavia.utils.SharedPreferencesUtils;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * 所有Activity都继承于此
 */

public class BaseActivity extends AppCompatActivity {
    //用于下载任务
    public DownloadService.DownloadBinder downloadBinder;
    //用于上传任务
    public UploadService.UploadBinder uploadBinder;
    //用于备份任务
    public BackupService.BackupBinder backupBinder;
    //用于版本更新任务
    public VersionUpdateService.DownloadBinder versionUpdateBinder;
    //网络变化时提示的监听，本界面回到前台时重新设置
    private NetBroadcastReceiver.NetChangeListener netChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keyed by getSimpleName() of the runtime subclass, so a FileDetailActivity instance is
        // stored under "FileDetailActivity", not "BaseActivity".
        ActivityTaskManager.getInstance().putActivity(BaseActivity.this.getClass().getSimpleName(), this);
        if (SharedPreferencesUtils.isLoginSuccess()) {
            //bugly上报用户信息
            CrashReport.setUserId(SharedPreferencesUtils.getUserName());
        }
        // Registered from every activity's onCreate on the application instance, and again in
        // onResume. The dialog below is always shown on the activity that created this listener.
        MyApplication.getInstance().setActivityNetChangeListener(netChangeListener = new NetBroadcastReceiver.NetChangeListener() {
            @Override
            public void onChangeListener(int status) {
                MyLog.show("BaseActivity", "网络状态：" + status);
                // Only status 5 together with the user's Wi-Fi setting leads to the dialog; every
                // other status is only logged.
                if (status == 5 && SharedPreferencesUtils.isEnableWifi()) {
                    //移动网络，为节省流量，已为您暂停所有上传、下载任务，请知晓！
                    if (BaseActivity.this instanceof StartPageActivity || BaseActivity.this instanceof LoginActivity) {
                        return;
                    }
                    // The dialog needs a live activity window, so a finishing activity shows none.
                    if (BaseActivity.this.isFinishing()) {
                        return;
                    }
                    DialogUtils.showDialog(BaseActivity.this, "当前为移动网络，为节省流量，已为您暂停所有上传、下载任务，请知晓！", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUtils.closeCommonDialog();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity back in front takes the warning over from one opened above it.
        MyApplication.getInstance().setActivityNetChangeListener(netChangeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Empty hook, called just after downloadBinder is set; subclasses override it to act on the
     * connected service. The three hooks below work the same way for their own binder.
     */
    public void connectedDownloadService(DownloadService.DownloadBinder binder) {

    }

    public void connectedUploadService(UploadService.UploadBinder binder) {

    }

    public void connectedBackupService(BackupService.BackupBinder binder) {

    }

    public void connectedVersionUpdateService(VersionUpdateService.DownloadBinder binder) {

    }

    /**
     * Subclasses pass this to bindService. The service is identified by its short class name,
     * which starts with a dot for a component inside the app package, e.g.
     * ".service.UploadService". A name matching none of the four branches is only logged.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MyLog.show("Service", "ServiceConnected:" + componentName.getShortClassName());
            if (componentName.getShortClassName().equals(".service.DownloadService")) {
                // The field is set before the hook runs, so an override may use either the
                // argument or the field.
                downloadBinder = (DownloadService.DownloadBinder) iBinder;
                connectedDownloadService(downloadBinder);
            } else if (componentName.getShortClassName().equals(".service.UploadService")) {
                uploadBinder = (UploadService.UploadBinder) iBinder;
                connectedUploadService(uploadBinder);
            } else if (componentName.getShortClassName().equals(".service.BackupService")) {
                backupBinder = (BackupService.BackupBinder) iBinder;
                connectedBackupService(backupBinder);
            } else if (componentName.getShortClassName().equals(".service.VersionUpdateService")) {
                versionUpdateBinder = (VersionUpdateService.DownloadBinder) iBinder;
                connectedVersionUpdateService(versionUpdateBinder);
            }
        }

        // Nothing is cleared here, so the binder fields keep their last value after a disconnect.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
}
