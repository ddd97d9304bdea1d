/*
 * Recycle bin list with paging, multi-select, restore and permanent delete. getData asks
 * CommonHttp for one page of the "recycle" disk at offset page * pageSize. Page 0 replaces the
 * shared list, later pages append, and a short page hides the footer to mark the end. The adapter
 * reports the selection count through onSelect, which shows or hides the selection bar and the
 * RecycleMenuView and installs the restore and delete handlers. Both handlers send every selected
 * entry to CommonHttp.operaterFile and reload from page 0 when the call finishes, whatever its
 * outcome.
 */
package com.brasavia.clouddisk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.adapter.RecycleAdapter;
import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.entity.FileInfoEntity;
import com.brasavia.entity.FileParams;
import com.brasavia.okhttp.CommonHttp;
import com.brasavia.ui.RecycleMenuView;
import com.brasavia.utils.DialogUtils;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

public class RecycleActivity extends BaseActivity implements BaseHeaderView.OnRefreshListener, BaseFooterView.OnLoadListener, View.OnClickListener {
    private RelativeLayout rlBack;
    private LinearLayout llSelect;
    private TextView tvCancel;
    private TextView tvSelectDesc;
    private TextView tvSelectAll;

    private RecyclerView rvCloudDisk;
    private RelativeLayout rlNoData;
    private RecycleMenuView rmv;

    private BaseHeaderView headerView;
    private BaseFooterView footerView;

    private RecycleAdapter recycleAdapter;
    /**
     * Shared with recycleAdapter and only changed in place. The selection flags live on these
     * entities, so restore, delete, cancel and select-all read or write them here.
     */
    private ArrayList<FileInfoEntity> fileInfoEntities;

    /**
     * Used both as the listing's disk type and as the disk for restore and delete operations.
     */
    private String diskType = "recycle";
    /**
     * Zero-based page index. The request offset is page * pageSize, so page 2 with 50 per page
     * asks for offset 100 and count 50.
     */
    int page = 0;
    int pageSize = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle);
        rlBack = (RelativeLayout) findViewById(R.id.rlBack);
        llSelect = (LinearLayout) findViewById(R.id.llSelect);
        tvCancel = (TextView) findViewById(R.id.tvCancel);
        tvSelectDesc = (TextView) findViewById(R.id.tvSelectDesc);
        tvSelectAll = (TextView) findViewById(R.id.tvSelectAll);
        rvCloudDisk = (RecyclerView) findViewById(R.id.rvCloudDisk);
        rlNoData = (RelativeLayout) findViewById(R.id.rlNoData);
        headerView = (BaseHeaderView) findViewById(R.id.header);
        headerView.setOnRefreshListener(this);
        // Both indicators are stopped at start, because the first load is driven directly from
        // onCreate rather than by a pull.
        headerView.stopRefresh();
        footerView = (BaseFooterView) findViewById(R.id.footer);
        footerView.setOnLoadListener(this);
        footerView.stopLoad();
        rmv = findViewById(R.id.rmv);
        rlBack.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        tvSelectAll.setOnClickListener(this);
        initData();
        // page is reset before the first fetch so getData takes the page-0 path and clears the
        // list.
        page = 0;
        getData();
    }

    private void initData() {
        fileInfoEntities = new ArrayList<>();
        recycleAdapter = new RecycleAdapter(fileInfoEntities);
        rvCloudDisk.setLayoutManager(new LinearLayoutManager(this));
        rvCloudDisk.setAdapter(recycleAdapter);
        recycleAdapter.setOnItemClickListener(new RecycleAdapter.OnItemClickListener() {
            /**
             * 点击文件夹
             */
            @Override
            public void onFolderClick() {
                // Folders are not opened from the bin, and the dialog's button only closes it.
                DialogUtils.showDialog(RecycleActivity.this, "回收站中不支持打开操作，请还原后重试！", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.closeCommonDialog();
                    }
                });
            }

            @Override
            public void onSelect(int num) {
                // A positive count shows the menu. Zero, from deselecting the last entry, hides
                // it.
                if (num > 0) {
                    showMenu(num);
                    // The menu listener is set again on every selection change. Each handler scans
                    // fileInfoEntities when tapped, so it acts on whatever is selected at that
                    // moment, including after select-all.
                    setOnClickListener(new RecycleMenuView.OnClickListener() {
                        @Override
                        public void onRecycle() {
                            DialogUtils.showDialog(RecycleActivity.this, "确定要还原该文件吗？", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DialogUtils.closeCommonDialog();
                                    ArrayList<FileParams> list = new ArrayList<>();
                                    for (FileInfoEntity entity : fileInfoEntities) {
                                        if (entity.isSelect()) {
                                            // Each selected entry becomes a FileParams made of its
                                            // number and type. The call's other string arguments
                                            // are passed as empty strings.
                                            list.add(new FileParams(entity.getNumber(), entity.getType()));
                                        }
                                    }
                                    new CommonHttp(RecycleActivity.this).operaterFile("", diskType, "", "restore", list)
                                            .setHttpCallBack(new CommonHttp.HttpCallBack() {
                                                @Override
                                                public void onSuccess(Object object) {

                                                }

                                                @Override
                                                public void onFailed() {

                                                }

                                                @Override
                                                public void onFinish() {
                                                    // The reload from page 0 runs in onFinish, so the
                                                    // list is refreshed after both success and failure.
                                                    page = 0;
                                                    getData();
                                                }
                                            });
                                    // The menu is hidden as soon as the request is sent, without
                                    // waiting for the response.
                                    hideMenu();
                                }
                            });
                        }

                        @Override
                        public void onDelete() {
                            DialogUtils.showDialog(RecycleActivity.this, "确定要彻底删除吗？", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DialogUtils.closeCommonDialog();
                                    ArrayList<FileParams> list = new ArrayList<>();
                                    for (FileInfoEntity entity : fileInfoEntities) {
                                        if (entity.isSelect()) {
                                            list.add(new FileParams(entity.getNumber(), entity.getType()));
                                        }
                                    }
                                    new CommonHttp(RecycleActivity.this).operaterFile("", diskType, "", "delete", list)
                                            .setHttpCallBack(new CommonHttp.HttpCallBack() {
                                                @Override
                                                public void onSuccess(Object object) {

                                                }

                                                @Override
                                                public void onFailed() {

                                                }

                                                @Override
                                                public void onFinish() {
                                                    page = 0;
                                                    getData();
                                                }
                                            });
                                    hideMenu();
                                }
                            });
                        }
                    });
                } else {
                    hideMenu();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlBack:
                finish();
                break;
            case R.id.tvCancel:
                // Clearing every flag here does not go through the adapter's onSelect, so the menu
                // is hidden directly.
                for (FileInfoEntity entity : fileInfoEntities) {
                    entity.setSelect(false);
                }
                recycleAdapter.notifyDataSetChanged();
                hideMenu();
                break;
            case R.id.tvSelectAll:
                for (FileInfoEntity entity : fileInfoEntities) {
                    entity.setSelect(true);
                }
                recycleAdapter.notifyDataSetChanged();
                // Counts every loaded entry. Entries on pages not yet fetched are not selected.
                tvSelectDesc.setText("已选中" + fileInfoEntities.size() + "个文件");
                break;
        }
    }

    /**
     * Shows the selection bar with the count reported by the adapter, so 3 gives 已选中3个文件, together
     * with the action menu.
     */
    public void showMenu(int num) {
        llSelect.setVisibility(View.VISIBLE);
        tvSelectDesc.setText("已选中" + num + "个文件");
        rmv.setVisibility(View.VISIBLE);
    }

    public void hideMenu() {
        llSelect.setVisibility(View.GONE);
        rmv.setVisibility(View.GONE);
    }

    /**
     * Forwards the listener to the RecycleMenuView, not to this activity's own views.
     */
    public void setOnClickListener(RecycleMenuView.OnClickListener onClickListener) {
        rmv.setOnClickListener(onClickListener);
    }


    @Override
    public void onRefresh(BaseHeaderView view) {
        // A refresh makes the footer visible again, which undoes the end-of-list state set by a
        // short page.
        footerView.setVisibility(View.VISIBLE);
        page = 0;
        getData();
    }

    @Override
    public void onLoad(BaseFooterView view) {
        // page is advanced before the fetch and set back if it fails. getData returns without a
        // request when the footer is hidden.
        page++;
        getData();
    }

    private void getData() {
        if (page == 0) {
            headerView.getType();
        }
        // With the footer hidden, the last page has already been reached, so only the load
        // indicator is stopped.
        if (page > 0 && footerView.getVisibility() == View.GONE) {
            if (footerView != null) {
                footerView.stopLoad();
            }
            return;
        }
        new CommonHttp(this).getCloudDiskContent(diskType, "0", false, "all", String.valueOf(page * pageSize), String.valueOf(pageSize)).setHttpCallBack(new CommonHttp.HttpCallBack() {
            @Override
            public void onSuccess(Object object) {
                ArrayList<FileInfoEntity> list = (ArrayList<FileInfoEntity>) object;
                if (page == 0) {
                    fileInfoEntities.clear();
                }
                // An empty first page shows the no-data view. Any later page, even an empty one,
                // hides it and appends, so earlier results stay on screen.
                if (list != null && list.size() != 0 || page != 0) {
                    rlNoData.setVisibility(View.GONE);
                    fileInfoEntities.addAll(list);
                } else {
                    rlNoData.setVisibility(View.VISIBLE);
                }
                recycleAdapter.notifyDataSetChanged();
                // Fewer entries than pageSize, such as 30 of 50, means there is nothing more to
                // fetch. A page of exactly 50 keeps the footer, so one more request that returns
                // nothing may follow.
                if (list.size() != pageSize) {
                    footerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailed() {
                // The page that failed is asked for again on the next pull-up.
                if (page > 0) {
                    page--;
                }
            }

            @Override
            public void onFinish() {
                // Both indicators are stopped, whichever of refresh or load started the request.
                if (headerView != null) {
                    headerView.stopRefresh();
                }
                if (footerView != null) {
                    footerView.stopLoad();
                }
            }
        });
    }
}
