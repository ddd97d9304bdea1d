/*
 * Lets the user pick which local albums of one media type are backed up. onCreate reads the type,
 * sets up a two-column staggered grid over mAlbumFolders and starts an asynchronous media scan.
 * The scan callback refills that list, pre-checks albums whose names match the saved backup list
 * and sets scanned. Taps on the grid recount the checked albums. onDestroy turns the checked
 * folders into SaveCloudPathEntity entries and stores them under the picture or video key.
 */
package com.brasavia.clouddisk.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.gson.Gson;
import com.brasavia.adapter.AlbumAdapter;
import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.entity.SaveCloudPathEntity;
import com.brasavia.okhttp.MyLog;
import com.brasavia.utils.SharedPreferencesUtils;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.AlbumFolder;
import com.yanzhenjie.album.app.album.AlbumActivity;
import com.yanzhenjie.album.app.album.data.MediaReadTask;
import com.yanzhenjie.album.app.album.data.MediaReader;

import java.util.ArrayList;

/**
 * 选择要备份的相册（图片或视频）
 */

public class BackUpDetailAactivity extends BaseActivity implements View.OnClickListener {

    private static final int CODE_PERMISSION_STORAGE = 1;
    private RelativeLayout rlBack;
    private TextView tvContent;
    private RecyclerView recyclerview;
    private AlbumAdapter mAdapter;
    private ArrayList<AlbumFolder> mAlbumFolders = new ArrayList<>();
    // 0：图片，1：视频
    private int type = 0;
    private TextView tvSelected;
    // Set once the scan has delivered the folders and the saved choice is shown.
    private boolean scanned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_detail);
        rlBack = (RelativeLayout) findViewById(R.id.rlBack);
        tvContent = (TextView) findViewById(R.id.tvContent);
        recyclerview = (RecyclerView) findViewById(R.id.recyclerview);
        tvSelected = (TextView) findViewById(R.id.tvSelected);
        rlBack.setOnClickListener(this);
        // Any mediaType other than 0, such as 2, is treated as video (1); a missing extra defaults
        // to 0, picture.
        if (getIntent().getIntExtra("mediaType", 0) == 0) {
            type = 0;
        } else {
            type = 1;
        }
        recyclerview.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mAdapter = new AlbumAdapter(this, mAlbumFolders);
        recyclerview.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new AlbumAdapter.OnItemClickListener() {
            @Override
            public void onItemClick() {
                // Recounted from scratch on each tap, so the label follows the checked flags; e.g.
                // three checked folders show "已选3".
                int count = 0;
                for (AlbumFolder albumFolder : mAlbumFolders) {
                    if (albumFolder.isChecked()) {
                        count++;
                    }
                }
                tvSelected.setText("已选" + count);
            }
        });
        getData();
    }

    private void getData() {
        // type is handed to the task together with this reader, and the callback below receives
        // the scanned folders.
        MediaReader mediaReader = new MediaReader(this, null, null, AlbumActivity.sDurationFilter, true);
        MediaReadTask mediaReadTask = new MediaReadTask(type, null, mediaReader, new MediaReadTask.Callback() {
            @Override
            public void onScanCallback(ArrayList<AlbumFolder> albumFolders, ArrayList<AlbumFile> albumFiles) {
                // The adapter was built on this same list, so it is refilled in place rather than
                // replaced, then the adapter is notified below.
                mAlbumFolders.clear();
                mAlbumFolders.addAll(albumFolders);
                if (mAlbumFolders.size() > 0) {
                    // The first folder the scan returns is dropped; an empty result stays empty.
                    mAlbumFolders.remove(0);
                }
                Log.e("MediaReadTask", new Gson().toJson(mAlbumFolders));
                ArrayList<SaveCloudPathEntity> arrayList = new ArrayList<>();
                if (type == 0) {
                    arrayList = SharedPreferencesUtils.getPicBackupPath();
                } else if (type == 1) {
                    arrayList = SharedPreferencesUtils.getVideoBackupPath();
                }
                // Every folder is compared with every saved entry by exact, case-sensitive name;
                // e.g. a saved album "Camera" checks the folder "Camera" but not "camera".
                for (AlbumFolder albumFolder : mAlbumFolders) {
                    for (SaveCloudPathEntity saveCloudPathEntity : arrayList) {
                        // A null folder, name or saved album is skipped; the rest are still
                        // matched.
                        if (albumFolder == null || albumFolder.getName() == null
                                || saveCloudPathEntity == null || saveCloudPathEntity.getAlbum() == null) {
                            continue;
                        }
                        if (albumFolder.getName().equals(saveCloudPathEntity.getAlbum())) {
                            albumFolder.setChecked(true);
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
                // The count is the size of the saved list, so it includes saved albums that
                // matched no scanned folder.
                tvSelected.setText("已选" + arrayList.size());
                scanned = true;
            }
        });
        mediaReadTask.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlBack:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The selection is written back when the screen closes. If the scan has not yet delivered,
        // the saved selection is kept as it is.
        MyLog.show("BackUpDetailAactivity", new Gson().toJson(mAlbumFolders));
        ArrayList<SaveCloudPathEntity> arrayList = new ArrayList<>();
        for (AlbumFolder albumFolder : mAlbumFolders) {
            if (albumFolder.isChecked()) {
                SaveCloudPathEntity saveCloudPathEntity = new SaveCloudPathEntity();
                saveCloudPathEntity.setAlbum(albumFolder.getName());
                // Only the album name is recorded; the cloud path is stored as an empty string.
                saveCloudPathEntity.setCloud("");
                arrayList.add(saveCloudPathEntity);
            }
        }
        // Unchecking every folder passes an empty list to the save call for that type.
        if (scanned && type == 0) {
            SharedPreferencesUtils.savePicBackupPath(arrayList);
        } else if (scanned && type == 1) {
            SharedPreferencesUtils.saveVideoBackupPath(arrayList);
        }
        super.onDestroy();
    }

}
