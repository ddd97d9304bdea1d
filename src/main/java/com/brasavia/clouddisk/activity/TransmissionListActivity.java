/*
 * Hosts a three-tab transfer list (download, upload, backup) in a pager, and starts and binds the
 * download, upload and backup services so that each tab's fragment receives its service binder.
 * The order in which init adds the fragments fixes the tab indices: 0 download, 1 upload, 2
 * backup. Both the header click handler and onTableSelected rely on that order. Header taps move
 * the pager, and every page change goes through onTableSelected to show the matching underline
 * view.
 */
package com.brasavia.clouddisk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.brasavia.adapter.MainFragmentAdapter;
import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.fragment.TransBackupFragment;
import com.brasavia.clouddisk.fragment.TransDownloadFragment;
import com.brasavia.clouddisk.fragment.TransUploadFragment;
import com.brasavia.clouddisk.service.BackupService;
import com.brasavia.clouddisk.service.DownloadService;
import com.brasavia.clouddisk.service.UploadService;
import com.brasavia.ui.NoScrollViewPager;
import com.havik.base.BaseFragment;

import java.util.ArrayList;

/**
 * 传输列表
 */

public class TransmissionListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Back button and the three tab headers; this activity's click listener routes each of them to
     * onTableClick.
     */
    private LinearLayout llBack;
    private RelativeLayout rlDownload, rlUpload, rlBackup;
    /**
     * Underline indicators; for positions 0 to 2, onTableSelected keeps exactly one of them
     * visible.
     */
    private View vDownload, vUpload, vBackup;

    private TransDownloadFragment transDownloadFragment;
    private TransUploadFragment transUploadFragment;
    private TransBackupFragment transBackupFragment;

    /**
     * Pages in tab order; an index in this list is the pager position used by onTableClick and
     * onTableSelected.
     */
    private ArrayList<BaseFragment> fragmentList = new ArrayList<>();
    private MainFragmentAdapter mainFragmentAdapter;
    private NoScrollViewPager vpMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmission_list);

        // The views must be looked up before init, because init ends with onTableSelected(0),
        // which sets the visibility of the underline views.
        initTableView();
        init();

        // Services are started and bound only after init has created the fragments, because the
        // connected callbacks below forward binders to those fragment fields.
        Intent intent = new Intent(TransmissionListActivity.this, DownloadService.class);
        startService(intent);//开启下载服务
        // All three services are bound with the same connection object, which comes from the base
        // class.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);//绑定服务

        Intent intent2 = new Intent(TransmissionListActivity.this, UploadService.class);
        startService(intent2);//开启上传服务
        bindService(intent2, serviceConnection, BIND_AUTO_CREATE);//绑定服务

        Intent intent3 = new Intent(TransmissionListActivity.this, BackupService.class);
        startService(intent3);//开启自动备份服务
        bindService(intent3, serviceConnection, BIND_AUTO_CREATE);//绑定服务


    }

    /**
     * 连接下载服务完毕
     */
    public void connectedDownloadService(DownloadService.DownloadBinder downloadBinder) {
        // Lets the base class handle the binder first, then passes it on to the download tab's
        // fragment.
        super.connectedDownloadService(downloadBinder);
        transDownloadFragment.connectedDownloadService(downloadBinder);
    }

    /**
     * 连接上传服务完毕
     */
    public void connectedUploadService(UploadService.UploadBinder uploadBinder) {
        super.connectedUploadService(uploadBinder);
        // Same pattern as the download callback, but the binder goes to the upload tab's fragment.
        transUploadFragment.connectedUploadService(uploadBinder);
    }

    /**
     * 连接自动备份服务完毕
     */
    public void connectedBackupService(BackupService.BackupBinder backupBinder) {
        super.connectedBackupService(backupBinder);
        // Same pattern again, handing the backup binder to the backup tab's fragment.
        transBackupFragment.connectedBackupService(backupBinder);
    }

    private void initTableView() {
        llBack = (LinearLayout) findViewById(R.id.llBack);
        rlDownload = (RelativeLayout) findViewById(R.id.rlDownload);
        vDownload = (View) findViewById(R.id.vDownload);
        rlUpload = (RelativeLayout) findViewById(R.id.rlUpload);
        vUpload = (View) findViewById(R.id.vUpload);
        rlBackup = (RelativeLayout) findViewById(R.id.rlBackup);
        vBackup = (View) findViewById(R.id.vBackup);

        llBack.setOnClickListener(this);
        rlDownload.setOnClickListener(this);
        rlUpload.setOnClickListener(this);
        rlBackup.setOnClickListener(this);
    }

    private void init() {
        vpMain = (NoScrollViewPager) findViewById(R.id.vpMain);

        transDownloadFragment = new TransDownloadFragment();
        transUploadFragment = new TransUploadFragment();
        transBackupFragment = new TransBackupFragment();

        fragmentList.add(transDownloadFragment);
        fragmentList.add(transUploadFragment);
        fragmentList.add(transBackupFragment);
        mainFragmentAdapter = new MainFragmentAdapter(this, getSupportFragmentManager(), fragmentList);
        vpMain.setAdapter(mainFragmentAdapter);
        // Page changes, whether they come from a header tap or from the pager itself, update the
        // underline through onTableSelected.
        vpMain.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                onTableSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The listener is registered only after the adapter is set, so tab 0's underline is set
        // directly here rather than through a page-change event.
        onTableSelected(0);
    }

    @Override
    public void onClick(View v) {
        onTableClick(v);
    }

    private void onTableClick(View view) {
        switch (view.getId()) {
            case R.id.llBack:
                finish();
                break;
            case R.id.rlDownload:
                // A header tap only changes the pager item; the underline follows through the
                // page-change listener.
                vpMain.setCurrentItem(0);
                break;
            case R.id.rlUpload:
                vpMain.setCurrentItem(1);
                break;
            case R.id.rlBackup:
                vpMain.setCurrentItem(2);
                break;
        }
    }

    /**
     * Maps a position to its underline and also moves the pager; positions outside 0 to 2 change
     * nothing. When this is reached from onPageSelected, setCurrentItem repeats the item the pager
     * already holds.
     */
    public void onTableSelected(int position) {
        switch (position) {
            case 0:
                vDownload.setVisibility(View.VISIBLE);
                vUpload.setVisibility(View.GONE);
                vBackup.setVisibility(View.GONE);

                vpMain.setCurrentItem(0);
                break;
            case 1:
                vDownload.setVisibility(View.GONE);
                vUpload.setVisibility(View.VISIBLE);
                vBackup.setVisibility(View.GONE);

                vpMain.setCurrentItem(1);
                break;
            case 2:
                vDownload.setVisibility(View.GONE);
                vUpload.setVisibility(View.GONE);
                vBackup.setVisibility(View.VISIBLE);

                vpMain.setCurrentItem(2);
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the shared connection once, and only if the base class has set one.
        if (serviceConnection != null) {
            unbindService(serviceConnection);//解绑服务
        }
        System.gc();
    }
}
