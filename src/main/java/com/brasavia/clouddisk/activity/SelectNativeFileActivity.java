/*
 * Scans storage from Config.SD_PATH on a background thread for music or document files, chosen by
 * the mediaType extra (MUSIC when absent). It shows the matches for selection and returns the
 * chosen paths as the "paths" extra. Only scannedPaths is written by the worker thread. The UI
 * thread then copies it into filePaths, the list the adapter was built with, and notifies. Until
 * then the list is empty and tvTip shows the scanning text.
 */
package com.brasavia.clouddisk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.brasavia.Config;
import com.brasavia.adapter.SelectNativeFileAdapter;
import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.entity.NativeFileEntity;
import com.brasavia.okhttp.MyLog;
import com.brasavia.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 选择本地文件
 */
public class SelectNativeFileActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout rlBack;
    private TextView tvContent;
    private RecyclerView rvCloudDisk;

    private RelativeLayout rlSure;
    /**
     * Same list object as the adapter's; it is only changed on the UI thread, and onClick reads
     * selections from it.
     */
    private ArrayList<NativeFileEntity> filePaths = new ArrayList<>();
    // Filled by the background scan; handed to filePaths on the UI thread when it is done.
    private ArrayList<NativeFileEntity> scannedPaths = new ArrayList<>();
    private SelectNativeFileAdapter selectNativeFileAdapter;

    /**
     * Any value other than MUSIC or DOCUMENT matches no file in filterType, so the scan finds
     * nothing.
     */
    private int mediaType = 0;

    /**
     * Matched with a case-sensitive endsWith, so each extension is listed in lower and upper case;
     * a mixed-case name such as "Song.Mp3" is not matched.
     */
    private String[] muscList = new String[]{"mp3", "MP3",
            "wav", "WAV", "aac", "AAC", "wma",
            "WMA", "flac", "FLAC", "ogg", "OGG",
            "amr", "AMR"};
    /**
     * Same matching as muscList. "doc" does not match "report.docx", which is why both forms are
     * listed.
     */
    private String[] docList = new String[]{"doc", "DOC",
            "docx", "DOCX", "xls", "XLS", "xlsx",
            "XLSX", "ppt", "PPT", "pptx", "PPTX",
            "pdf", "PDF", "txt", "TXT"};
    private TextView tvTip;
    public static final int MUSIC = 0;
    public static final int DOCUMENT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_native_file);


        // initView runs first because it reads mediaType and creates the adapter, and the scan's
        // UI callback needs both.
        initView();

        getData();


    }

    private void initView() {
        rlBack = findViewById(R.id.rlBack);
        tvContent = findViewById(R.id.tvTitle);
        rvCloudDisk = findViewById(R.id.rvCloudDisk);
        tvTip = findViewById(R.id.tvTip);
        rlSure = findViewById(R.id.rlSure);
        rlBack.setOnClickListener(this);
        rlSure.setOnClickListener(this);
        selectNativeFileAdapter = new SelectNativeFileAdapter(filePaths);
        rvCloudDisk.setLayoutManager(new LinearLayoutManager(SelectNativeFileActivity.this));
        rvCloudDisk.setAdapter(selectNativeFileAdapter);

        mediaType = getIntent().getIntExtra("mediaType", MUSIC);
        if (mediaType == MUSIC) {
            tvContent.setText("本地音乐");
        } else {
            tvContent.setText("本地文档");
        }


    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlBack:
                finish();
                break;

            // Gathers the paths of all marked entries; with none marked a toast is shown and the
            // screen stays open.
            case R.id.rlSure:
                ArrayList<String> selectFilePaths = new ArrayList<>();
                for (NativeFileEntity fileEntity : filePaths) {
                    if (fileEntity.isSelect()) {
                        selectFilePaths.add(fileEntity.getFilePath());
                    }
                }
                MyLog.show("SelectNativeFileActivity", "选择：" + new Gson().toJson(selectFilePaths));

                if (selectFilePaths.size() == 0) {
                    ToastUtil.showShortToast(SelectNativeFileActivity.this, "请先选择文件");
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("paths", selectFilePaths);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }


    /**
     * Runs the recursive scan off the UI thread so a large storage tree does not block the screen.
     */
    private void getData() {
        tvTip.setText("扫描中...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                File rootFile = new File(Config.SD_PATH);

                scanFile(rootFile);

                MyLog.show("SelectNativeFileActivity", new Gson().toJson(scannedPaths));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Uses addAll instead of assigning scannedPaths, so the adapter keeps
                        // seeing its own list.
                        filePaths.addAll(scannedPaths);
                        selectNativeFileAdapter.notifyDataSetChanged();
                        if (filePaths.size() == 0) {
                            tvTip.setText("没有文件");
                        } else {
                            tvTip.setText("");
                        }

                    }
                });

            }
        }).start();


    }

    /**
     * 扫描文件
     */
    private void scanFile(File parent) {


        // Walks the tree depth-first. listFiles returns null for an unreadable directory, which is
        // skipped.
        if (!parent.exists()) {
            return;
        }


        //文件列表
        File[] files = parent.listFiles();

        if (files == null) {
            //防止空指针
            return;
        }


        for (File file : files) {

            if (file.isDirectory()) {

                // Drops the last character of CACHE_PATH so it can be compared with getPath, which
                // has no trailing separator. For example, a CACHE_PATH of "/a/cache/" is compared
                // as "/a/cache".
                if (file.getPath().equals(Config.CACHE_PATH.substring(0, Config.CACHE_PATH.length() - 1))) {//跳过缓存目录
                    continue;
                }


                scanFile(file);

            } else {
                //按类型过滤
                if (filterType(mediaType, file)) {
                    scannedPaths.add(new NativeFileEntity(file.getPath()));
                }
            }
        }
    }

    /**
     * 过滤文件类型
     */
    private boolean filterType(int mediaType, File file) {


        // The file name must end with one of the listed extensions for the current mode.
        if (mediaType == MUSIC) {
            for (String s : muscList) {
                if (file.getName().endsWith(s)) {
                    return true;
                }
            }
        } else if (DOCUMENT == mediaType) {
            for (String s : docList) {
                if (file.getName().endsWith(s)) {
                    return true;
                }
            }
        }

        return false;
    }
}
