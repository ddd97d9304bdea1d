/*
 * Shows the shares the user has made, in pages from the share list endpoint. Pulling the header
 * reloads from offset zero, and pulling the footer appends the next page. Tapping an item opens
 * that share's files. Selection changes from the adapter show the host MainActivity's menu, whose
 * callbacks open, delete, edit or show details for the selected shares. Each response first runs
 * through selectFile so selection survives a reload, then replaces or extends myShareEntities, the
 * list the adapter draws. Editing goes out to ShareUserActivity or ShareGroupActivity, and their
 * results come back into the open EditShareDialog.
 */
package com.brasavia.clouddisk.fragment;

import com.brasavia.Config;

import android.app.Activity;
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
import com.brasavia.adapter.MyShareAdapter;
import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.activity.MainActivity;
import com.brasavia.clouddisk.activity.MyShareDetailActivity;
import com.brasavia.clouddisk.activity.MyShareFileActivity;
import com.brasavia.clouddisk.activity.ShareGroupActivity;
import com.brasavia.clouddisk.activity.ShareUserActivity;
import com.brasavia.entity.MyShareEntity;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.ui.EditShareDialog;
import com.brasavia.ui.FileMenuCallBack;
import com.brasavia.utils.DialogUtils;
import com.brasavia.utils.ToastUtil;
import com.havik.base.BaseFragment;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.io.Serializable;
import java.util.ArrayList;

import okhttp3.Call;

/**
 * Must be hosted by MainActivity, since several methods cast getActivity() to it for the selection
 * menu and the first-load flag.
 */
public class MyShareFragment extends BaseFragment implements BaseHeaderView.OnRefreshListener, BaseFooterView.OnLoadListener, MyShareAdapter.OnItemClickListener {
    private BaseHeaderView headerView;
    private BaseFooterView footerView;

    /**
     * The adapter holds this same list, so it is changed in place with clear and addAll and then
     * redrawn, never replaced.
     */
    private ArrayList<MyShareEntity> myShareEntities;
    private MyShareAdapter myShareAdapter;

    private RelativeLayout rlNoData;
    private TextView tvNoData;
    private RecyclerView rvShare;

    /**
     * Zero-based page index, and the request offset is page * pageSize. For example, page 2 with
     * pageSize 50 requests offset 100, limit 50.
     */
    int page = 0;
    int pageSize = 50;
    /**
     * Request codes for the user and group pickers, matched in onActivityResult to send the picked
     * data back into shareDialog.
     */
    private int REQUEST_SHARE_USER = 0x4001;
    private int REQUEST_SHARE_GROUP = 0x4002;
    /**
     * Set in onEdit and read by onActivityResult when a picker returns.
     */
    EditShareDialog shareDialog;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_file_1, container, false);
        rvShare = view.findViewById(R.id.rvShare);
        rlNoData = view.findViewById(R.id.rlNoData);
        tvNoData = view.findViewById(R.id.tvNoData);

        myShareEntities = new ArrayList<>();
        myShareAdapter = new MyShareAdapter(myShareEntities);
        rvShare.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvShare.setAdapter(myShareAdapter);
        myShareAdapter.setOnItemClickListener(this);

        headerView = view.findViewById(R.id.header);
        headerView.setOnRefreshListener(this);
        footerView = view.findViewById(R.id.footer);
        footerView.setOnLoadListener(this);

        // Only loads automatically while MainActivity's flag is set. The flag is cleared before
        // loading, so recreating the view later does not load again by itself.
        if (((MainActivity) getActivity()).isFirst2()) {
            ((MainActivity) getActivity()).setFirst2(false);
            onRefresh(null);
        }

        return view;
    }

    @Override
    public void onItemClick(int position) {
        // The position indexes myShareEntities directly, which relies on the adapter drawing this
        // list in the same order.
        MyShareEntity shareInfo = myShareEntities.get(position);
        Intent intent = new Intent(getActivity(), MyShareFileActivity.class);
        intent.putExtra("shareNumber", shareInfo.getShare_number());
        intent.putExtra("resNumber", "");
        intent.putExtra("resTitle", shareInfo.getShare_title());
        startActivity(intent);
    }

    @Override
    public void onSelect(int selectNumber) {
        // The adapter reports the current selection count. Any positive count shows the menu and
        // installs the callbacks below, and zero hides the menu.
        if (selectNumber > 0) {
            ((MainActivity) getActivity()).showMenu(5, selectNumber);
            ((MainActivity) getActivity()).setOnClickListener(new FileMenuCallBack() {
                @Override
                public void onOpen() {
                    // Scans the list for selected shares and keeps the last one found. A count
                    // above one stops with a toast, because opening works on exactly one share.
                    MyShareEntity shareInfo = null;
                    int count = 0;
                    for (MyShareEntity f : myShareEntities) {
                        if (f.isSelect()) {
                            count++;
                            shareInfo = f;
                        }
                    }
                    if (count > 1) {
                        ToastUtil.showShortToast(getActivity(), "仅支持单文件操作");
                        return;
                    }
                    // A reload may have emptied the list while the menu still shows.
                    if (shareInfo == null) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), MyShareFileActivity.class);
                    intent.putExtra("shareNumber", shareInfo.getShare_number());
                    intent.putExtra("resNumber", "");
                    intent.putExtra("resTitle", shareInfo.getShare_title());
                    startActivity(intent);
                }

                @Override
                public void onDelete() {
                    DialogUtils.showDialog(getActivity(), "确定要删除吗？", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUtils.closeCommonDialog();
                            // Puts every selected share number into one delete request, then
                            // clears the selection at once. The list reloads only after the server
                            // reports success.
                            ParamsList paramsList = new ParamsList();
                            for (MyShareEntity f : myShareEntities) {
                                if (f.isSelect()) {
                                    paramsList.getShare_list().add(f.getShare_number());
                                }
                            }
                            deleteShare(paramsList);
                            cancelSelect();
                        }
                    });
                }

                @Override
                public void onEdit() {
                    MyShareEntity shareInfo = null;
                    int count = 0;
                    for (MyShareEntity f : myShareEntities) {
                        if (f.isSelect()) {
                            count++;
                            shareInfo = f;
                        }
                    }
                    if (count > 1) {
                        ToastUtil.showShortToast(getActivity(), "仅支持单文件操作");
                        return;
                    }
                    // A reload may have emptied the list while the menu still shows.
                    if (shareInfo == null) {
                        return;
                    }
                    // The dialog can ask to pick users (type 1) or groups (type 2). Each picker is
                    // started for a result so onActivityResult can pass the choice back into this
                    // dialog.
                    shareDialog = (EditShareDialog) DialogUtils.showEditShareDialog(getActivity(), shareInfo);
                    shareDialog.setSelectUserGroupListener(new EditShareDialog.SelectUserGroupListener() {
                        @Override
                        public void selectUserGroup(int type, Object data) {
                            switch (type) {
                                case 1:
                                    Intent intent = new Intent(getActivity(), ShareUserActivity.class);
                                    // Cast to ArrayList so the Serializable overload of putExtra
                                    // carries the dialog's current data to the picker.
                                    intent.putExtra("data", (ArrayList) data);
                                    startActivityForResult(intent, REQUEST_SHARE_USER);
                                    break;
                                case 2:
                                    Intent intent1 = new Intent(getActivity(), ShareGroupActivity.class);
                                    intent1.putExtra("data", (ArrayList) data);
                                    startActivityForResult(intent1, REQUEST_SHARE_GROUP);
                                    break;
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void onFinish() {
                            // Reloads the list from the first page once the dialog finishes, so the
                            // edited share shows its new state.
                            onRefresh(null);
                        }
                    });
                    // Selection is cleared as soon as the dialog opens, because the dialog has
                    // already been given shareInfo.
                    cancelSelect();
                }

                @Override
                public void onShareDetail() {
                    MyShareEntity shareInfo = null;
                    int count = 0;
                    for (MyShareEntity f : myShareEntities) {
                        if (f.isSelect()) {
                            count++;
                            shareInfo = f;
                        }
                    }
                    if (count > 1) {
                        ToastUtil.showShortToast(getActivity(), "仅支持单文件操作");
                        return;
                    }
                    // A reload may have emptied the list while the menu still shows.
                    if (shareInfo == null) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), MyShareDetailActivity.class);
                    intent.putExtra("number", shareInfo.getShare_number());
                    startActivity(intent);
                }
            });
        } else {
            ((MainActivity) getActivity()).hideMenu();
        }
    }


    /**
     * The null check covers calls from ShareFragment before this fragment's view, and so its list,
     * has been created. The method clears every selection flag, redraws the list and hides the
     * menu if the fragment is still attached.
     */
    public void cancelSelect() {
        if (myShareEntities == null) {
            return;
        }
        for (MyShareEntity f : myShareEntities) {
            f.setSelect(false);
        }
        myShareAdapter.notifyDataSetChanged();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).hideMenu();
        }
    }

    /**
     * Marks every share as selected and reports the full list size to the menu as the selection
     * count.
     */
    public void selectAll() {
        if (myShareEntities == null) {
            return;
        }
        for (MyShareEntity f : myShareEntities) {
            f.setSelect(true);
        }
        myShareAdapter.notifyDataSetChanged();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showMenu(5, myShareEntities.size());
        }
    }

    @Override
    public void onRefresh(BaseHeaderView headerView) {
        // Showing the footer again turns paging back on. getData turns paging off by hiding the
        // footer once a short page arrives.
        footerView.setVisibility(View.VISIBLE);
        page = 0;
        getData();
    }

    @Override
    public void onLoad(BaseFooterView footerView) {
        // Moves to the next page before fetching, and the failure callbacks step back by one.
        page++;
        getData();
    }

    private void getData() {
        // header type 3: refresh already in progress, keep the current list
        if (page == 0 && headerView.getType() != 3) {
            myShareEntities.clear();
            myShareAdapter.notifyDataSetChanged();
            rlNoData.setVisibility(View.VISIBLE);
            tvNoData.setText("加载中…");
        }
        // A hidden footer means the previous page was shorter than pageSize. Further loads then
        // only stop the footer's spinner and send no request.
        if (page > 0 && footerView.getVisibility() == View.GONE) {
            if (footerView != null) {
                footerView.stopLoad();
            }
            return;
        }
        // Requests user, group and link shares in one list, with the offset and limit taken from
        // page and pageSize.
        new OkHttpRequest.Builder().url(Config.SERVER + "/api/v2/share/list")
                .addRequestParams("share_type", "user|group|link")
                .addRequestParams("offset", String.valueOf(page * pageSize))
                .addRequestParams("limit", String.valueOf(pageSize))
                .get(new BaseNetCallBack(getActivity()) {
                    @Override
                    public void onSuccess(Call call, String response) {

                        Gson gson = new Gson();
                        // Gson fills the private inner class by field name from the JSON fields
                        // datas and total.
                        ShareListEntity shareListEntity = gson.fromJson(response, ShareListEntity.class);
                        ArrayList<MyShareEntity> data = shareListEntity.getDatas();
                        if (data == null) {
                            data = new ArrayList<>();
                        }
                        // Runs before the list is cleared, so selectFile can still see the old
                        // selected entries and mark their matches in the new page.
                        selectFile(data);
                        // Page zero replaces the list, and later pages are appended.
                        if (page == 0) {
                            myShareEntities.clear();
                        }
                        // An empty later page falls through to the code below. It appends nothing
                        // and hides the footer.
                        if (data == null || data.size() == 0) {
                            if (page == 0) {
                                rlNoData.setVisibility(View.VISIBLE);
                                tvNoData.setText("您还没有分享过文件");
                                myShareAdapter.notifyDataSetChanged();

                                // In this branch data is empty, so its size always differs from
                                // pageSize and the footer is hidden, which ends paging.
                                if (data.size() != pageSize) {
                                    footerView.setVisibility(View.GONE);
                                }
                                return;
                            }
                        }

                        rlNoData.setVisibility(View.GONE);
                        myShareEntities.addAll(data);
                        myShareAdapter.notifyDataSetChanged();

                        // A page shorter than pageSize counts as the last one. For example, 30 of
                        // 50 hides the footer so onLoad stops requesting.
                        if (data.size() != pageSize) {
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

                    @Override
                    public void onError(Call call, String code, String message) {
                        super.onError(call, code, message);
                        if (page > 0) {
                            page--;
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (headerView != null) headerView.stopRefresh();
                        if (footerView != null) footerView.stopLoad();
                    }
                });

    }

    /**
     * Keeps the selection across a reload by matching the share numbers of the selected entries
     * against the new page. For example, if two shares were selected and one reappears, size is 1
     * and the menu shows a count of 1. With no match, the whole selection is cleared and the menu
     * hidden.
     */
    private void selectFile(ArrayList<MyShareEntity> data) {
        ArrayList<MyShareEntity> select = new ArrayList<>();
        for (MyShareEntity f : myShareEntities) {
            if (f.isSelect()) {
                select.add(f);
            }
        }
        int size = 0;
        for (MyShareEntity f : select) {
            for (MyShareEntity f1 : data) {
                if (f.getShare_number().equals(f1.getShare_number())) {
                    f1.setSelect(true);
                    size++;
                }
            }
        }
        if (size == 0) {
            cancelSelect();
        } else {
            ((MainActivity) getActivity()).showMenu(5, size);
        }
    }

    private void deleteShare(ParamsList paramsList) {
        // Sends the collected share numbers as a JSON body, and reloads from the first page only
        // on success.
        new OkHttpRequest.Builder().url(Config.SERVER + "/api/v2/share/delete").jsonContent(paramsList).post(new BaseNetCallBack(getActivity()) {
            @Override
            public void onSuccess(Call call, String response) {
                if (headerView != null) {
                    onRefresh(null);
                }
            }
        });
    }

    /**
     * The shape of the list response as Gson reads it.
     */
    private class ShareListEntity {
        private String total;
        private ArrayList<MyShareEntity> datas;

        public String getTotal() {
            return total;
        }

        public void setTotal(String total) {
            this.total = total;
        }

        public ArrayList<MyShareEntity> getDatas() {
            return datas;
        }

        public void setDatas(ArrayList<MyShareEntity> datas) {
            this.datas = datas;
        }
    }

    /**
     * Request body for deletion, serialised as an object holding a share_list array of share
     * numbers.
     */
    private class ParamsList {
        private ArrayList<String> share_list;

        public ParamsList() {
            share_list = new ArrayList<>();
        }

        public ArrayList<String> getShare_list() {
            return share_list;
        }

        public void setShare_list(ArrayList<String> share_list) {
            this.share_list = share_list;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both pickers return their choice under the same extra key, and both results go into the
        // same dialog through setData.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_SHARE_USER) {
                Serializable extra = data.getSerializableExtra("data");
                shareDialog.setData(extra);
            }
            if (requestCode == REQUEST_SHARE_GROUP) {
                Serializable extra = data.getSerializableExtra("data");
                shareDialog.setData(extra);
            }
        }
    }

    @Override
    public void onRefreshData() {
        // Skipped until the view exists, because onRefresh works on the header and footer views.
        if (headerView != null) {
            onRefresh(null);
        }
    }
}
