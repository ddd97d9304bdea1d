/*
 * Splash screen that asks for permission to write to storage, creates the app's working folders,
 * fades in the splash image and then checks for a newer client version. Control runs through
 * checkPermission, startAnimation, redirectTo and checkUpdate in turn. The update reply either
 * leads to intoSystem, which opens MainActivity or LoginActivity depending on the saved login
 * state, or shows an update dialog. Choosing to update stores the URL in apkUrl and binds
 * VersionUpdateService; once the binder arrives, connectedVersionUpdateService starts the download
 * with that URL.
 */
package com.brasavia.clouddisk.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.brasavia.Config;
import com.brasavia.MyApplication;
import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.service.VersionUpdateService;
import com.brasavia.entity.CurVersionInfoEntity;
import com.brasavia.entity.LastVersionInfoEntity;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.utils.CommonUtils;
import com.brasavia.utils.DialogUtils;
import com.brasavia.utils.SharedPreferencesUtils;

import java.io.File;

import okhttp3.Call;

/**
 * 开屏界面Activity
 */
public class StartPageActivity extends BaseActivity{

    ImageView ivStartpage;

    /**
     * Set from the update reply; it stays null until checkUpdate's reply arrives.
     */
    LastVersionInfoEntity lastVersion;//最新版本
    /**
     * Set only when the user chooses to update in the dialog. connectedVersionUpdateService reads
     * it to start the download, so it is assigned before the service is bound.
     */
    String apkUrl;//最新版本下载地址

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_startpage);
        ivStartpage=(ImageView)findViewById(R.id.ivStartpage);
        checkPermission();
    }

    @Override
    public void connectedVersionUpdateService(VersionUpdateService.DownloadBinder downloadBinder) {
        super.connectedVersionUpdateService(downloadBinder);
        if(downloadBinder!=null)
            downloadBinder.start(this,apkUrl);
    }

    /**
     * 检查权限
     */
    private void checkPermission() {
        // The permission is requested only when it is missing and the SDK is 23 or later; below 23
        // the code goes straight on to creating the folders.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED&& Build.VERSION.SDK_INT >= 23){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},15);
            return;
        }else {
            // Each folder is made only if it is missing. mkdirs also creates any missing parent
            // folders, and its result is not checked, so the animation starts either way.
            File fileApk = new File(Config.APK_PATH);
            File fileImage = new File(Config.IMAGE_PATH);
            File fileAudio = new File(Config.AUDIO_PATH);
            File fileVideo = new File(Config.VIDEO_PATH);
            File fileDataCache = new File("data/data/com.brasavia.clouddisk/dataCache/");
            File fileDownload = new File(Config.DOWNLOAD_PATH);
            File fileDoc = new File(Config.DOC_PATH);
            if(!fileApk.exists())
                fileApk.mkdirs();
            if(!fileImage.exists())
                fileImage.mkdirs();
            if(!fileAudio.exists())
                fileAudio.mkdirs();
            if(!fileVideo.exists())
                fileVideo.mkdirs();
            if(!fileDataCache.exists())
                fileDataCache.mkdirs();
            if(!fileDownload.exists())
                fileDownload.mkdirs();
            if(!fileDoc.exists())
                fileDoc.mkdirs();
            startAnimation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 15 must match the code used in checkPermission. A grant runs the check again; a denial
        // goes on without the folders instead of asking again.
        if(requestCode==15){
            if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                checkPermission();
            }else {
                startAnimation();
            }
        }
    }

    /**
     * 启动动画
     */
    private void startAnimation() {
        // Fades the image from 30% to full opacity over 2000 ms; when the fade ends, redirectTo
        // runs the update check.
        AlphaAnimation animation =new AlphaAnimation(0.3f,1.0f);
        animation.setDuration(2000);
        ivStartpage.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                redirectTo();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void redirectTo() {
        checkUpdate();
    }

    /**
     * 进入系统
     */
    private void intoSystem() {
        // Both branches finish this activity after opening the next screen, so pressing back does
        // not return to the splash.
        boolean isLoginSuccess= SharedPreferencesUtils.isLoginSuccess();
        if(isLoginSuccess){
            //判断是否登录过，是则跳转到系统主页，否则跳转到登录页
            Intent intent=new Intent(StartPageActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }else {
            Intent intent=new Intent(StartPageActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * 检查更新
     */
    void checkUpdate(){
        CurVersionInfoEntity curVersionInfoEntity=new CurVersionInfoEntity();
        // The version key is "android" plus the version name, e.g. "android1.2.0". The reply's
        // current_version must equal it exactly, or the update dialog appears. A reply without
        // current_version goes on into the system.
        curVersionInfoEntity.setClient_version("android"+ CommonUtils.getVersionName(MyApplication.getInstance()));
        //查询最新版本
        new OkHttpRequest.Builder()
                .url(Config.SERVER + "/api/v2/client/info")
                .jsonContent(curVersionInfoEntity)
                .post(new BaseNetCallBack(this) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        Gson gson=new Gson();
                        // Kept in the field and handed to the update dialog when the versions
                        // differ.
                        lastVersion=gson.fromJson(response,LastVersionInfoEntity.class);
                        if(lastVersion==null||lastVersion.getCurrent_version()==null||lastVersion.getCurrent_version().
                                equals("android"+CommonUtils.getVersionName(MyApplication.getInstance()))){
                            intoSystem();
                        }else {
                            DialogUtils.showUpdateDialog(StartPageActivity.this, lastVersion,
                                    new DialogUtils.OnUpdateListenner() {
                                        @Override
                                        public void onUpdate(String url) {
                                            apkUrl=url;
                                            // The service is started and then bound, so it keeps
                                            // running beyond the binding. The download begins only
                                            // once the binder is delivered to
                                            // connectedVersionUpdateService.
                                            Intent intent = new Intent(StartPageActivity.this, VersionUpdateService.class);
                                            startService(intent);
                                            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                                        }

                                        @Override
                                        public void onCancel() {
                                            intoSystem();
                                        }
                                    });
                        }
                    }

                    // Both an error reply and a failed call go on into the system, so a broken
                    // update check does not hold up start-up.
                    @Override
                    public void onError(Call call, String method, String url) {
                        intoSystem();
                    }

                    @Override
                    public void onFailure(Call call, Exception e) {
                        intoSystem();
                    }
                });

    }
}
