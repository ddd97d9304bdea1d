/*
 * Lets the user choose a root disk, either my cloud disk or my backup disk, before browsing
 * folders in SelectContentActivity. The extras useType, filePaths, paramslist and shareNumber are
 * read once in initData. They are passed on unchanged, along with the chosen diskType, a fileId of
 * "0" and a display name for the folder. This screen does not finish itself, so backing out of
 * SelectContentActivity returns to the disk choice.
 */
package com.brasavia.clouddisk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.entity.FileParams;

import java.util.ArrayList;

public class SelectContent2Activity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout rlBack;
    private RelativeLayout rlMyCloudDisk;
    private RelativeLayout rlMyBackupDisk;
    private RecyclerView rvCloudDisk;
    private ArrayList<String> filePaths = new ArrayList<>();
    /**
     * Defaults to 0 when the intent carries no useType.
     */
    private int useType = 0;
    private ArrayList<FileParams> paramslist;
    private String shareNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_content2);
        initView();
        initData();
    }

    private void initView() {
        rlBack = (RelativeLayout) findViewById(R.id.rlBack);
        rvCloudDisk = (RecyclerView) findViewById(R.id.rvCloudDisk);
        rlMyCloudDisk = findViewById(R.id.rlMyCloudDisk);
        rlMyBackupDisk = findViewById(R.id.rlMyBackupDisk);
        rlBack.setOnClickListener(this);
        rlMyCloudDisk.setOnClickListener(this);
        rlMyBackupDisk.setOnClickListener(this);
    }

    private void initData() {
        Intent intent = getIntent();
        useType = intent.getIntExtra("useType", 0);
        // getSerializableExtra returns null for an absent extra. In that case filePaths and
        // paramslist are null here, despite the field's initial empty list, and are forwarded that
        // way.
        filePaths = (ArrayList<String>) intent.getSerializableExtra("filePaths");
        paramslist = (ArrayList<FileParams>) intent.getSerializableExtra("paramslist");
        shareNumber = intent.getStringExtra("shareNumber");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlBack:
                finish();
                break;
            case R.id.rlMyCloudDisk:
                Intent intent = new Intent(this, SelectContentActivity.class);
                // Both branches build the same extras and differ only in diskType and folderName.
                // fileId "0" is passed as the starting folder id.
                intent.putExtra("diskType", "cloud");
                intent.putExtra("fileId", "0");
                intent.putExtra("folderName", "我的云盘");
                intent.putExtra("filePaths", filePaths);
                intent.putExtra("useType", useType);
                intent.putExtra("paramslist", paramslist);
                intent.putExtra("shareNumber", shareNumber);
                startActivity(intent);
                break;
            case R.id.rlMyBackupDisk:
                Intent intent2 = new Intent(this, SelectContentActivity.class);
                intent2.putExtra("diskType", "backup");
                intent2.putExtra("fileId", "0");
                intent2.putExtra("folderName", "我的备份盘");
                intent2.putExtra("filePaths", filePaths);
                intent2.putExtra("useType", useType);
                intent2.putExtra("paramslist", paramslist);
                intent2.putExtra("shareNumber", shareNumber);
                startActivity(intent2);
                break;
        }
    }
}
