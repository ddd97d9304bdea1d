/*
 * Lists the contents of one folder inside a share. The share number, the folder's resource number
 * and its title arrive as intent extras, and a GET request to the share resource list endpoint
 * fills the RecyclerView. The activity and the adapter hold the same ArrayList, so each response
 * replaces its contents in place and then notifies the adapter. Opening a subfolder starts another
 * instance of this activity with the same share number and the subfolder's number, so the back
 * stack follows the folder path. Pulling the header down sends the request again.
 */
package com.brasavia.clouddisk.activity;

import com.brasavia.Config;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brasavia.adapter.ShareResourceAdapter;
import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.entity.FileInfoEntity;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.OkHttpRequest;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class MyShareFileActivity extends BaseActivity implements BaseHeaderView.OnRefreshListener, View.OnClickListener, ShareResourceAdapter.OnItemClickListener {

    private RecyclerView rvShare;
    private TextView tvFileNum;
    private BaseHeaderView headerView;
    private ShareResourceAdapter shareResourceAdapter;
    private LinearLayout llBack;
    private TextView tvTitle;
    String shareNumber;
    String resNumber;
    /**
     * Backing list shared with shareResourceAdapter. It is only cleared and refilled, never
     * reassigned, so the adapter keeps seeing the current data.
     */
    private ArrayList<FileInfoEntity> fileInfoEntities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_resource);
        Intent intent = getIntent();
        shareNumber = intent.getStringExtra("shareNumber");
        resNumber = intent.getStringExtra("resNumber");
        String resTitle = intent.getStringExtra("resTitle");
        llBack = (LinearLayout) findViewById(R.id.llBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        llBack.setOnClickListener(this);
        tvTitle.setText(resTitle);
        tvFileNum = (TextView) findViewById(R.id.tvFileNum);
        rvShare = (RecyclerView) findViewById(R.id.rvShare);
        fileInfoEntities = new ArrayList<>();
        shareResourceAdapter = new ShareResourceAdapter(fileInfoEntities);
        rvShare.setLayoutManager(new LinearLayoutManager(this));
        rvShare.setAdapter(shareResourceAdapter);
        shareResourceAdapter.setOnItemClickListener(this);
        headerView = (BaseHeaderView) findViewById(R.id.header);
        headerView.setOnRefreshListener(this);
        // Loads the first listing straight away. onRefresh ignores its view argument, so passing
        // null is enough.
        onRefresh(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBack:
                finish();
                break;
        }
    }

    @Override
    public void onRefresh(BaseHeaderView view) {
        getShareFiles(shareNumber, resNumber);
    }

    @Override
    public void onFolderClick(FileInfoEntity fileInfo) {
        Intent intent = new Intent(this, MyShareFileActivity.class);
        intent.putExtra("shareNumber", shareNumber);
        // The child screen keeps shareNumber and replaces resNumber with the clicked folder's
        // number, which becomes the share_resource_number of its own request.
        intent.putExtra("resNumber", fileInfo.getNumber());
        intent.putExtra("resTitle", fileInfo.getName());
        startActivity(intent);
    }

    /**
     * 获取分享资源的文件列表
     */
    public void getShareFiles(String shareNumber, String resNumber) {
        new OkHttpRequest.Builder().url(Config.SERVER + "/api/v2/share/resource/list")
                .addRequestParams("share_number", shareNumber)
                .addRequestParams("share_resource_number", resNumber)
                .addRequestParams("is_rec", "false")
                .get(new BaseNetCallBack(this) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        Gson gson = new Gson();
                        // Gson builds an ArrayList for a List type token, so the cast holds. An
                        // empty or null body parses to null, and the check below turns that into
                        // an empty list.
                        ArrayList<FileInfoEntity> list = gson.fromJson(response, new TypeToken<List<FileInfoEntity>>() {

                        }.getType());
                        fileInfoEntities.clear();
                        if (list != null) {
                            fileInfoEntities.addAll(list);
                        }
                        shareResourceAdapter.notifyDataSetChanged();
                        // The count covers every entry returned for this folder, files and
                        // subfolders alike. An empty response shows 总共0个文件.
                        tvFileNum.setText("总共" + fileInfoEntities.size() + "个文件");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Ends the pull-to-refresh animation, including for the first load started
                        // from onCreate.
                        if (headerView != null) {
                            headerView.stopRefresh();
                        }
                    }
                });
    }
}
