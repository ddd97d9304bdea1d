/*
 * Shows the shares other users have sent to the current user as a paged list, loaded from the
 * server in batches of `pageSize` with pull-to-refresh and load-more. Every reload goes through
 * `getData`, which clears the shared `myShareEntities` list on the first page and appends on later
 * ones, while `page` tracks the offset and is rolled back when a request fails. Items can be
 * multi-selected; `MainActivity` then shows a menu whose callbacks open, delete or inspect the
 * selected share. `selectFile` carries the selection across reloads by matching share numbers.
 */
package com.brasavia.clouddisk.fragment;

import com.brasavia.Config;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.brasavia.adapter.ShareToMeAdapter;
import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.activity.MainActivity;
import com.brasavia.clouddisk.activity.ShareToMeFileActivity;
import com.brasavia.clouddisk.activity.ShareToMeFileDetailActivity;
import com.brasavia.entity.ShareToMeEntity;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.ui.FileMenuCallBack;
import com.brasavia.utils.DialogUtils;
import com.brasavia.utils.ToastUtil;
import com.havik.base.BaseFragment;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

import okhttp3.Call;

public class ShareToMeFragment extends BaseFragment implements BaseHeaderView.OnRefreshListener, BaseFooterView.OnLoadListener, ShareToMeAdapter.OnItemClickListener {

    private RecyclerView rvShare;
    private BaseHeaderView headerView;
    private BaseFooterView footerView;
    /**
     * Backing list handed to the adapter; it is only created in onCreateView, which is why the
     * public methods below check it for null.
     */
    private ArrayList<ShareToMeEntity> myShareEntities;
    private ShareToMeAdapter myShareAdapter;
    private RelativeLayout rlNoData;
    private TextView tvNoData;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_file_2, container, false);

        rvShare = (RecyclerView) view.findViewById(R.id.rvShare);
        rlNoData = (RelativeLayout) view.findViewById(R.id.rlNoData);
        tvNoData = (TextView) view.findViewById(R.id.tvNoData);

        // The list is mutated in place later, followed by notifyDataSetChanged, so this same
        // instance must stay in use for the adapter's lifetime.
        myShareEntities = new ArrayList<>();
        myShareAdapter = new ShareToMeAdapter(myShareEntities);
        rvShare.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvShare.setAdapter(myShareAdapter);
        myShareAdapter.setOnItemClickListener(this);

        headerView = (BaseHeaderView) view.findViewById(R.id.header);
        headerView.setOnRefreshListener(this);

        footerView = (BaseFooterView) view.findViewById(R.id.footer);
        footerView.setOnLoadListener(this);
        return view;
    }

    /**
     * A tap on a row opens the share's root, so the resource number is passed as an empty string.
     */
    @Override
    public void onItemClick(int position) {
        ShareToMeEntity shareEntity = myShareEntities.get(position);
        Intent intent = new Intent(getActivity(), ShareToMeFileActivity.class);
        intent.putExtra("shareNumber", shareEntity.getShare_number());
        intent.putExtra("resNumber", "");
        intent.putExtra("resTitle", shareEntity.getShare_title());
        startActivity(intent);
    }

    /**
     * Called by the adapter whenever the selection count changes; a positive count shows menu mode
     * 2 and installs callbacks that read the selection straight from myShareEntities.
     */
    @Override
    public void onSelect(int selectNum) {
        if (selectNum > 0) {
            ((MainActivity) getActivity()).showMenu(2, selectNum);
            ((MainActivity) getActivity())
                    .setOnClickListener(new FileMenuCallBack() {
                        // Opening works on exactly one selection; with more than one it shows a
                        // short toast and returns.
                        @Override
                        public void onOpen() {
                            int count = 0;
                            ShareToMeEntity shareEntity = null;
                            for (ShareToMeEntity shareToMeEntity : myShareEntities) {
                                if (shareToMeEntity.isSelect()) {
                                    count++;
                                    shareEntity = shareToMeEntity;
                                }
                            }
                            if (count > 1) {
                                ToastUtil.showShortToast(getActivity(), "仅支持单文件操作");
                                return;
                            }
                            // A reload may have emptied the list while the menu still shows.
                            if (shareEntity == null) {
                                return;
                            }
                            Intent intent = new Intent(getActivity(), ShareToMeFileActivity.class);
                            intent.putExtra("shareNumber", shareEntity.getShare_number());
                            intent.putExtra("resNumber", "");
                            intent.putExtra("resTitle", shareEntity.getShare_title());
                            startActivity(intent);
                        }

                        // Deletion only runs after the user confirms in the dialog.
                        @Override
                        public void onDelete() {
                            DialogUtils.showDialog(getActivity(),
                                    "确定要删除吗？",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            DialogUtils.closeCommonDialog();
                                            // Share numbers are collected before cancelSelect
                                            // below, because cancelSelect clears every isSelect
                                            // flag the loop reads.
                                            ParamsList paramsList = new ParamsList();
                                            for (ShareToMeEntity shareEntity : myShareEntities) {
                                                if (shareEntity.isSelect()) {
                                                    paramsList.getShare_list().add(shareEntity.getShare_number());
                                                }
                                            }
                                            deleteShare(paramsList);
                                            // The selection is cleared as soon as the request is
                                            // sent, without waiting for the server's reply; the
                                            // list itself is refreshed later by deleteShare's
                                            // success handler.
                                            cancelSelect();
                                        }

                                    });
                        }

                        // Same single-selection rule as onOpen, but it asks the server for the
                        // share's detail instead of opening it.
                        @Override
                        public void onShareDetail() {
                            int count = 0;
                            ShareToMeEntity shareEntity = null;
                            for (ShareToMeEntity shareToMeEntity : myShareEntities) {
                                if (shareToMeEntity.isSelect()) {
                                    count++;
                                    shareEntity = shareToMeEntity;
                                }
                            }
                            if (count > 1) {
                                ToastUtil.showShortToast(getActivity(), "仅支持单文件操作");
                                return;
                            }
                            // A reload may have emptied the list while the menu still shows.
                            if (shareEntity == null) {
                                return;
                            }
                            getShareDetail(shareEntity.getShare_number());
                        }
                    });
        } else {
            ((MainActivity) getActivity()).hideMenu();
        }
    }

    /**
     * Clears every selection flag, redraws the list and hides the menu; getActivity can be null
     * once the fragment is detached.
     */
    public void cancelSelect() {
        if (myShareEntities == null) {
            return;
        }
        for (ShareToMeEntity shareEntity : myShareEntities) {
            shareEntity.setSelect(false);
        }
        myShareAdapter.notifyDataSetChanged();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).hideMenu();
        }
    }

    /**
     * Marks every loaded entry as selected and shows the menu with the full list size as the
     * count.
     */
    public void selectAll() {
        if (myShareEntities == null) {
            return;
        }
        for (ShareToMeEntity shareEntity : myShareEntities) {
            shareEntity.setSelect(true);
        }
        myShareAdapter.notifyDataSetChanged();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showMenu(2, myShareEntities.size());
        }
    }

    /**
     * Zero-based page index; the request offset is page times pageSize, so page 2 asks for offset
     * 100 with limit 50.
     */
    int page = 0;
    int pageSize = 50;

    @Override
    public void onRefresh(BaseHeaderView headerView) {
        // The footer is made visible again because a short final page hides it, and a refresh must
        // re-enable load-more.
        footerView.setVisibility(View.VISIBLE);
        page = 0;
        getData();
    }

    @Override
    public void onLoad(BaseFooterView footer) {
        // The page is advanced before the request; the failure and error handlers step it back.
        page++;
        getData();
    }

    private void getData() {
        // Only the first page clears the list and shows the loading placeholder, and only while
        // the header does not report type 3.
        if (page == 0 && headerView.getType() != 3) {
            myShareEntities.clear();
            myShareAdapter.notifyDataSetChanged();
            rlNoData.setVisibility(View.VISIBLE);
            tvNoData.setText("加载中…");
        }
        // A hidden footer means the last page came back short, so the load is stopped without a
        // request.
        if (page > 0 && footerView.getVisibility() == View.GONE) {
            if (footerView != null) {
                //结束刷新或者加载
                footerView.stopLoad();
            }
            return;
        }
        // The query asks for one page: offset is page times pageSize and limit is pageSize.
        new OkHttpRequest.Builder().url(Config.SERVER + "/api/v2/share/user/list")
                .addRequestParams("offset", String.valueOf(page * pageSize))
                .addRequestParams("limit", String.valueOf(pageSize))
                .get(new BaseNetCallBack(getActivity()) {
                    @Override
                    public void onSuccess(Call call, String responseBody) {
                        // A missing datas field is turned into an empty list, so the size checks
                        // below never see null.
                        ShareListEntity shareListEntity = new Gson().fromJson(responseBody, ShareListEntity.class);
                        ArrayList<ShareToMeEntity> shareToMeEntities = shareListEntity.getDatas();
                        if (shareToMeEntities == null) {
                            shareToMeEntities = new ArrayList<>();
                        }
                        // The selection must be copied onto the new entries before the list is
                        // cleared on page 0, because selectFile reads the old selection from
                        // myShareEntities.
                        selectFile(shareToMeEntities);
                        if (page == 0) {
                            myShareEntities.clear();
                        }
                        // An empty first page shows the no-data message. An empty later page only
                        // appends nothing; for example, 37 entries hide the footer below, while
                        // exactly 50 keep load-more available.
                        if ((shareToMeEntities == null || shareToMeEntities.size() == 0) && page == 0) {
                            rlNoData.setVisibility(View.VISIBLE);
                            tvNoData.setText("还没人通过“用户分享”文件给你");
                        } else {
                            rlNoData.setVisibility(View.GONE);
                            myShareEntities.addAll(shareToMeEntities);
                        }
                        myShareAdapter.notifyDataSetChanged();

                        //返回数量不等于pageSize时不再加载更多
                        if (shareToMeEntities.size() != pageSize) {
                            footerView.setVisibility(View.GONE);
                        }
                    }

                    // A failed page is not loaded, so the next load asks for it again.
                    @Override
                    public void onFailure(Call call, Exception error) {
                        super.onFailure(call, error);
                        if (page > 0) {
                            page--;
                        }
                    }

                    // Handles an error reported by the server and rolls back the page the same way
                    // as onFailure.
                    @Override
                    public void onError(Call call, String code, String message) {
                        super.onError(call, code, message);
                        if (page > 0) {
                            page--;
                        }
                    }

                    // Runs after success or failure and stops both indicators, since either a
                    // refresh or a load may have started the request.
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (headerView != null) {
                            headerView.stopRefresh();
                        }
                        if (footerView != null) {
                            footerView.stopLoad();
                        }
                    }
                });
    }

    /**
     * Copies the selection onto a freshly loaded batch by matching share numbers, so selected
     * shares stay selected across a reload.
     */
    private void selectFile(ArrayList<ShareToMeEntity> shareToMeEntities) {
        ArrayList<ShareToMeEntity> resSelectedList = new ArrayList<>();
        for (ShareToMeEntity entity : myShareEntities) {
            if (entity.isSelect()) {
                resSelectedList.add(entity);
            }
        }
        // selectNum counts only matches found in the incoming batch; each pair that matches adds
        // one.
        int selectNum = 0;
        for (ShareToMeEntity selected : resSelectedList) {
            for (ShareToMeEntity entity : shareToMeEntities) {
                if (selected.getShare_number().equals(entity.getShare_number())) {
                    entity.setSelect(true);
                    selectNum++;
                }
            }
        }
        // With no match in the batch, the selection is cleared and the menu hidden; otherwise the
        // menu shows the matched count.
        if (selectNum == 0) {
            cancelSelect();
        } else {
            ((MainActivity) getActivity()).showMenu(2, selectNum);
        }
    }

    /**
     * Gson target for the list response: datas holds the page of shares and total is the string
     * the server sends with it.
     */
    private class ShareListEntity {

        private String total;

        private ArrayList<ShareToMeEntity> datas;

        public String getTotal() {
            return total;
        }

        public void setTotal(String total) {
            this.total = total;
        }

        public ArrayList<ShareToMeEntity> getDatas() {
            return datas;
        }

        public void setDatas(ArrayList<ShareToMeEntity> datas) {
            this.datas = datas;
        }


    }

    /**
     * Request body for deletion, holding the share numbers of every selected entry.
     */
    private class ParamsList {
        private ArrayList<String> share_list = new ArrayList<>();

        public ArrayList<String> getShare_list() {
            return share_list;
        }

        public void setShare_list(ArrayList<String> share_list) {
            this.share_list = share_list;
        }
    }

    /**
     * On success the list is reloaded from page 0; headerView being non-null shows the view still
     * exists. onRefresh ignores its argument, so null is passed.
     */
    private void deleteShare(ParamsList paramsList) {
        new OkHttpRequest.Builder().url(Config.SERVER + "/api/v2/share/delete")
                .jsonContent(paramsList)
                .post(new BaseNetCallBack(getActivity()) {
                    @Override
                    public void onSuccess(Call call, String responseBody) {
                        if (headerView != null) {
                            onRefresh(null);
                        }
                    }
                });
    }

    /**
     * Posts the share number and opens the detail screen only if the server accepts it; the
     * response body is not read. share_number is final so the anonymous callback can capture it.
     */
    public void getShareDetail(final String share_number) {
        ShareDetailParams shareDetailParams = new ShareDetailParams();
        shareDetailParams.setShare_number(share_number);
        new OkHttpRequest.Builder().url(Config.SERVER + "/api/v2/share/target/info")
                .jsonContent(shareDetailParams)
                .post(new BaseNetCallBack(getActivity()) {
                    @Override
                    public void onSuccess(Call call, String responseBody) {
                        Intent intent = new Intent(getActivity(), ShareToMeFileDetailActivity.class);
                        intent.putExtra("number", share_number);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Request body for the detail call: the share number plus a constraint object that is always
     * created.
     */
    private class ShareDetailParams {
        private String share_number;

        public Constraint getShare_constraint() {
            return share_constraint;
        }

        public void setShare_constraint(Constraint share_constraint) {
            this.share_constraint = share_constraint;
        }

        /**
         * The constraint starts with no password set, and getShareDetail never sets one.
         */
        private Constraint share_constraint = new Constraint();

        public String getShare_number() {
            return share_number;
        }

        public void setShare_number(String share_number) {
            this.share_number = share_number;
        }

        private class Constraint {
            private String password;

            public String getPassword() {
                return password;
            }

            public void setPassword(String password) {
                this.password = password;
            }
        }
    }

    /**
     * Reload hook that can be called from outside; it does nothing until onCreateView has set
     * headerView.
     */
    @Override
    public void onRefreshData() {
        if (headerView != null) {
            onRefresh(null);
        }
    }
}
