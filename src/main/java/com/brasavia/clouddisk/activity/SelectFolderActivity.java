/*
 * Browses local storage and returns a chosen location to the caller through setResult. With the
 * downloadPos extra (true when absent), it lists only directories, starts at the saved position
 * and returns a single "path". Otherwise it lists files and folders from Config.SD_PATH and
 * returns every selected entry as "paths". rootPath holds the directory shown. Folder taps move
 * into a child, the back step moves to the parent, and getData refills fileList in place for the
 * adapter.
 */
package com.brasavia.clouddisk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.Config;
import com.brasavia.adapter.SelectFolderAdapter;
import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.entity.FolderEntity;
import com.brasavia.utils.CommonUtils;
import com.brasavia.utils.SharedPreferencesUtils;
import com.brasavia.utils.ToastUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class SelectFolderActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout llBack;
    private TextView tvSure;
    private TextView tvPath;
    private TextView tvBackStep;

    /**
     * The initial value is replaced in onCreate before the first listing; afterwards this always
     * names the directory on screen.
     */
    private String rootPath = Environment.getExternalStorageDirectory().getPath();

    private RecyclerView rvContent;
    private ArrayList<FolderEntity> fileList;
    private SelectFolderAdapter selectFolderAdapter;

    private boolean isDownloadPos = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_folder);

        // Must be read before the adapter is built, since the adapter receives the same mode.
        isDownloadPos = getIntent().getBooleanExtra("downloadPos", true);

        llBack = findViewById(R.id.llBack);
        tvSure = findViewById(R.id.tvSure);
        tvPath = findViewById(R.id.tvPath);
        tvBackStep = findViewById(R.id.tvBackStep);

        //事件
        llBack.setOnClickListener(this);
        tvSure.setOnClickListener(this);
        tvBackStep.setOnClickListener(this);


        fileList = new ArrayList<>();
        selectFolderAdapter = new SelectFolderAdapter(fileList, isDownloadPos);
        rvContent = findViewById(R.id.rvContent);
        rvContent.setLayoutManager(new LinearLayoutManager(this));
        rvContent.setAdapter(selectFolderAdapter);

        selectFolderAdapter.setOnItemClickListener(new SelectFolderAdapter.OnItemClickListener() {

            @Override
            public void onFolderClick(FolderEntity entity) {
                // Entering any subfolder means a parent exists again, so the back step is always
                // shown here.
                rootPath = entity.getFile().getPath();
                tvBackStep.setVisibility(View.VISIBLE);
                getData(rootPath);
            }
        });

        // Download mode resumes at the stored save position; the other mode always starts at the
        // storage root.
        if (isDownloadPos) {
            rootPath = SharedPreferencesUtils.getSavePosition();
        } else {
            rootPath = Config.SD_PATH;
        }

        // The back step is hidden at SD_PATH so browsing cannot climb above it. A saved position
        // below SD_PATH shows the button.
        if (rootPath.equals(Config.SD_PATH)) {
            tvBackStep.setVisibility(View.INVISIBLE);
        } else {
            tvBackStep.setVisibility(View.VISIBLE);
        }


        getData(rootPath);


    }

    /**
     * The filter rejects non-directories only in download mode; the other mode keeps all entries.
     * Exceptions are swallowed, and tvPath is set before listing, so it shows the new path even if
     * listing fails.
     */
    private void getData(String rootPath) {
        try {
            tvPath.setText(rootPath);


            File file = new File(rootPath);
            final ArrayList<FolderEntity> files = CommonUtils.toSort(CommonUtils.toArray(file.listFiles(
                    new FileFilter() {

                        @Override
                        public boolean accept(File file) {
                            if (isDownloadPos) {
                                if (!file.isDirectory()) {
                                    return false;
                                }

                            }

                            return true;
                        }

                    })));

            fileList.clear();
            fileList.addAll(files);
            selectFolderAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.getMessage();

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llBack:
                finish();
                break;

            case R.id.tvBackStep:
                // Hiding relies on exact string equality, so the button hides only when the parent
                // path equals SD_PATH exactly.
                rootPath = new File(rootPath).getParent();
                if (rootPath.equals(Config.SD_PATH)) {
                    tvBackStep.setVisibility(View.INVISIBLE);
                }
                getData(rootPath);
                break;

            case R.id.tvSure:
                if (isDownloadPos) {
                    // If several entries are marked, the last one in list order is returned.
                    FolderEntity selectedFolder = null;
                    for (FolderEntity entity : fileList) {
                        if (entity.isSelect()) {
                            selectedFolder = entity;
                        }
                    }

                    if (selectedFolder == null) {
                        ToastUtil.showShortToast(this, "请选择目录");
                        return;
                    }

                    Intent intent = new Intent();
                    intent.putExtra("path", selectedFolder.getFile().getPath());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {

                    // Collects every marked entry; an empty result keeps the screen open with a
                    // toast.
                    ArrayList<String> paths = new ArrayList<>();
                    for (FolderEntity fileInfoEntity : fileList) {
                        if (fileInfoEntity.isSelect()) {
                            paths.add(fileInfoEntity.getFile().getPath());
                        }
                    }

                    if (paths.size() == 0) {
                        ToastUtil.showShortToast(this, "请选择目录");
                        return;
                    }

                    Intent intent = new Intent();
                    intent.putExtra("paths", paths);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }
}
