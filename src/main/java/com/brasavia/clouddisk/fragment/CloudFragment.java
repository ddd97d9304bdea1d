/*
 * Shows the user's cloud-disk files in a RecyclerView and pages them from the server 50 at a time,
 * with pull-to-refresh and load-more. Each request goes down one of two paths: getData lists the
 * folder named by fileId, and searchData queries by searchName and fileType. Folder navigation
 * keeps a stack of folder ids in contentStruct whose top matches fileId; opening a folder pushes
 * onto it and backLast pops it. Selecting rows makes MainActivity show a file menu whose callbacks
 * download, share, recycle, rename, show detail, move or copy the selected entries, then reload
 * page 0. The host activity must be MainActivity, because the code casts getActivity() to it
 * throughout.
 */
package com.brasavia.clouddisk.fragment;

import com.brasavia.Config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.MyApplication;
import com.brasavia.adapter.FolderContentAdapter;
import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.activity.FileDetailActivity;
import com.brasavia.clouddisk.activity.MainActivity;
import com.brasavia.clouddisk.activity.SelectContent2Activity;
import com.brasavia.clouddisk.activity.ShareGroupActivity;
import com.brasavia.clouddisk.activity.ShareUserActivity;
import com.brasavia.clouddisk.activity.TransmissionListActivity;
import com.brasavia.clouddisk.service.DownloadService;
import com.brasavia.db.DBService;
import com.brasavia.entity.CreateFolderEntity;
import com.brasavia.entity.DownloadTask;
import com.brasavia.entity.FileInfoEntity;
import com.brasavia.entity.FileParams;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.CommonHttp;
import com.brasavia.okhttp.MyLog;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.ui.FileMenuCallBack;
import com.brasavia.ui.FileOrderByPopupWindow;
import com.brasavia.ui.FileTypeView;
import com.brasavia.ui.MoreMenuCallBack;
import com.brasavia.ui.ShareDialog;
import com.brasavia.utils.DialogUtils;
import com.brasavia.utils.KeyboardUtils;
import com.brasavia.utils.NetworkUtils;
import com.brasavia.utils.SharedPreferencesUtils;
import com.brasavia.utils.ToastUtil;
import com.havik.base.BaseFragment;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.io.Serializable;
import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONObject;

public class CloudFragment extends BaseFragment
        implements BaseHeaderView.OnRefreshListener, BaseFooterView.OnLoadListener, View.OnClickListener {

    private LinearLayout llSearch;
    private RelativeLayout rlBack, rlAddFolder, rlSearch, rlTransferList, rlOrderBy, rlNoData;
    private TextView tvFileType, tvNoData;
    private EditText etSearch;
    private View vPoint;
    private FileTypeView fileTypeView;

    /**
     * Disk scope sent with every list, search, recycle and create-folder request; nothing in this
     * class changes it.
     */
    private String diskType = "cloud";
    /**
     * "all" means browse the current folder with getData. "video", "music", "document", "image"
     * and "other" match FileTypeView indices 1 to 5 and go through searchData. "file" is the value
     * a text search uses in place of "all".
     */
    private String fileType = "all";
    /**
     * The last submitted search text. An empty value means no name filter, and the type alone then
     * picks getData or searchData.
     */
    private String searchName = "";
    /**
     * Stack of folder ids from the root "0" down to the folder being shown. Its last element is
     * kept equal to fileId.
     */
    private ArrayList<String> contentStruct = new ArrayList<>();
    /**
     * Id of the folder being listed; "0" is the root, and it decides whether rlBack is shown.
     */
    private String fileId = "0";

    private RecyclerView rvCloudDisk;
    private FolderContentAdapter folderContentAdapter;
    /**
     * The one list behind folderContentAdapter. Callers mutate it in place and call
     * notifyDataSetChanged instead of replacing it, so the adapter always reads current rows.
     */
    private ArrayList<FileInfoEntity> fileInfoEntities;
    private BaseHeaderView headerView;
    private BaseFooterView footerView;
    /**
     * Kept so that onActivityResult can hand the chosen users or groups back to the dialog that is
     * still open.
     */
    ShareDialog shareDialog;
    /**
     * Request codes that let onActivityResult tell the user picker from the group picker.
     */
    private int REQUEST_SHARE_USER = 0x04001;
    private int REQUEST_SHARE_GROUP = 0x04002;

    //绑定服务
    DownloadService.DownloadBinder downloadBinder = null;

    /**
     * Builds the view, then fills it. initData needs the views that initView has just bound, so
     * the order matters. Only the first creation per MainActivity, tracked by its isFirst flag,
     * starts a load here; later creations wait for onRefreshData or onRefreshData2.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud, container, false);
        initView(view);
        initData();
        page = 0;
        if (((MainActivity) getActivity()).isFirst()) {
            ((MainActivity) getActivity()).setFirst(false);
            onRefresh(null);
        }
        return view;
    }

    //与DownloadService进行通信
    public void connectedDownloadService(DownloadService.DownloadBinder downloadBinder) {
        // Called by the host once the service is bound; onDownload reads this field when a
        // download URL response arrives.
        this.downloadBinder = downloadBinder;
    }

    /**
     * Binds the views and registers this fragment as refresh, load and click listener. The header
     * and footer start stopped, and the type label and FileTypeView are set from the fileType the
     * fragment still holds, so a recreated view shows the current filter.
     */
    private void initView(View view) {
        llSearch = view.findViewById(R.id.llSearch);
        rlBack = view.findViewById(R.id.rlBack);
        rlAddFolder = view.findViewById(R.id.rlAddFolder);
        tvFileType = view.findViewById(R.id.tvFileType);
        etSearch = view.findViewById(R.id.etSearch);
        rlSearch = view.findViewById(R.id.rlSearch);
        rlTransferList = view.findViewById(R.id.rlTransferList);
        vPoint = view.findViewById(R.id.vPoint);
        rlOrderBy = view.findViewById(R.id.rlOrderBy);

        fileTypeView = view.findViewById(R.id.fileTypeView);

        rvCloudDisk = view.findViewById(R.id.rvCloudDisk);
        rlNoData = view.findViewById(R.id.rlNoData);
        tvNoData = view.findViewById(R.id.tvNoData);

        headerView = view.findViewById(R.id.header);
        headerView.setOnRefreshListener(this);
        headerView.stopRefresh();
        footerView = view.findViewById(R.id.footer);
        footerView.setOnLoadListener(this);
        footerView.stopLoad();

        rlBack.setOnClickListener(this);
        rlAddFolder.setOnClickListener(this);
        rlSearch.setOnClickListener(this);
        rlTransferList.setOnClickListener(this);
        rlOrderBy.setOnClickListener(this);

        // The same label and index mapping that the FileTypeView listener in initData applies in
        // the other direction. "file" has no branch, so after a search the label keeps its
        // previous text.
        if (fileType.equals("all")) {
            tvFileType.setText("全部");
            fileTypeView.setType(0);
        } else if (fileType.equals("video")) {
            tvFileType.setText("视频");
            fileTypeView.setType(1);
        } else if (fileType.equals("music")) {
            tvFileType.setText("音乐");
            fileTypeView.setType(2);
        } else if (fileType.equals("document")) {
            tvFileType.setText("文档");
            fileTypeView.setType(3);
        } else if (fileType.equals("image")) {
            tvFileType.setText("图片");
            fileTypeView.setType(4);
        } else if (fileType.equals("other")) {
            tvFileType.setText("其他");
            fileTypeView.setType(5);
        }
    }

    /**
     * The null check lets the host call this before the view exists or after it is gone.
     */
    public void showPoint(boolean isShow) {
        if (vPoint != null) {
            if (isShow) {
                vPoint.setVisibility(View.VISIBLE);
            } else {
                vPoint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs a search from the box. Empty text with type 0 browses the folder again, turning "file"
     * back into "all". Empty text with a type chosen searches by that type alone. Any text
     * searches by name, with "all" turned into "file". For example, text "report" under type 0
     * sets fileType "file" and calls searchData with page 0.
     */
    private void clickSearch() {
        KeyboardUtils.hideKeyboard(etSearch);
        searchName = etSearch.getText().toString();
        page = 0;
        if (searchName == null || searchName.equals("")) {
            if (fileTypeView.getType() == 0) {
                if (fileType.equals("file")) {
                    fileType = "all";
                }
                getData();
            } else {
                if (fileType.equals("all")) {
                    fileType = "file";
                }
                searchData();
            }
        } else {
            if (fileType.equals("all")) {
                fileType = "file";
            }
            searchData();
        }
    }

    /**
     * Sets up the search box, the adapter and its row callbacks, and the type filter listener. The
     * adapter is created over the fileInfoEntities field, which every later load fills in place.
     */
    private void initData() {
        etSearch.setHint("搜索云盘文件");
        // The bottom of the folder stack is the root id "0". backLast relies on it never being
        // popped. A recreated view keeps the stack it already has.
        if (contentStruct.isEmpty()) {
            contentStruct.add("0");
        }
        // The keyboard's search action does the same as tapping rlSearch.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    clickSearch();
                    return true;
                }
                return false;
            }
        });
        fileInfoEntities = new ArrayList<>();
        folderContentAdapter = new FolderContentAdapter(fileInfoEntities);
        rvCloudDisk.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvCloudDisk.setAdapter(folderContentAdapter);

        folderContentAdapter.setOnItemClickListener(new FolderContentAdapter.OnItemClickListener() {
            @Override
            public void onFolderClick(String name, String folderId) {
                // Entering a folder pushes its id, keeping the stack top equal to fileId for
                // backLast.
                contentStruct.add(folderId);
                fileId = folderId;
                page = 0;
                // The previous folder may have hidden the footer on its last page, and loading
                // would then stay blocked in the new folder.
                footerView.setVisibility(View.VISIBLE);
                getData();
            }

            @Override
            public void onItemClick() {
                cancelSelect();
            }

            @Override
            public void onSelect(int selectNum) {
                // The menu callback is replaced each time the selection count changes. Each
                // handler uses the selectNum captured at that moment and finds the selected rows
                // by scanning fileInfoEntities.
                if (selectNum > 0) {
                    ((MainActivity) getActivity()).showMenu(1, selectNum);
                    ((MainActivity) getActivity()).setOnClickListener(new FileMenuCallBack() {
                        @Override
                        public void onDownload() {
                            //获取下载地址，添加下载任务
                            if (NetworkUtils.getNetworkType(MyApplication.getInstance()) == 5 && SharedPreferencesUtils.isEnableWifi()) {
                                DialogUtils.showDialog(getActivity(), getString(R.string.wifi_tip), "去“更多”设置", "知道了", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        DialogUtils.closeCommonDialog();
                                        ((MainActivity) getActivity()).onTableSelected(3);
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        DialogUtils.closeCommonDialog();
                                    }
                                });
                                return;
                            }
                            if (NetworkUtils.getNetworkType(MyApplication.getInstance()) == -1) {//无网
                                DialogUtils.showDialog(getActivity(), "网络未连接不能上传/下载");
                                return;
                            }

                            // A single selected folder cancels the whole download and clears the
                            // selection.
                            for (FileInfoEntity entity : fileInfoEntities) {
                                if (entity.isSelect() && entity.getType().equals("folder")) {
                                    ToastUtil.showShortToast(getActivity(), "文件夹不支持下载");
                                    cancelSelect();
                                    return;
                                }
                            }
                            // The request receives the whole list. The reply is a JSON object
                            // keyed by file number, and each selected entity's value is stored as
                            // a new download task.
                            new CommonHttp(getActivity()).getDownloadUrl(fileInfoEntities).setHttpCallBack(new CommonHttp.HttpCallBack() {
                                @Override
                                public void onSuccess(Object result) {
                                    try {
                                        JSONObject jsonObject = new JSONObject((String) result);
                                        ArrayList<DownloadTask> list = new ArrayList<>();
                                        for (FileInfoEntity entity : fileInfoEntities) {
                                            if (entity.isSelect()) {
                                                // Each task is written, then read back as the last
                                                // row added, so the list holds the stored tasks in
                                                // selection order. A number missing from the reply
                                                // throws, and the catch skips the remaining tasks,
                                                // the toast and cancelSelect.
                                                new DBService(getActivity()).addDownloadTask(entity, jsonObject.getString(entity.getNumber()));
                                                list.add(new DBService(MyApplication.getInstance()).getLastDownloadTask());
                                            }
                                        }

                                        if (downloadBinder != null) {
                                            downloadBinder.addTasks(list);
                                        }
                                        ToastUtil.showShortToast(getActivity(), "已加入到下载任务列表中");
                                        cancelSelect();
                                    } catch (Exception e) {
                                        e.getMessage();
                                    }
                                }

                                @Override
                                public void onFailed() {

                                }

                                @Override
                                public void onFinish() {

                                }
                            });
                        }

                        @Override
                        public void onShare() {
                            // Collects the numbers of the selected rows for the share dialog.
                            ArrayList fileIdList = new ArrayList<>();
                            for (FileInfoEntity entity : fileInfoEntities) {
                                if (entity.isSelect()) {
                                    fileIdList.add(entity.getNumber());
                                }
                            }
                            shareDialog = (ShareDialog) DialogUtils.showShareDialog(getActivity(), fileIdList);
                            shareDialog.setSelectUserGroupListener(new ShareDialog.SelectUserGroupListener() {
                                @Override
                                public void selectUserGroup(int type, Object data) {
                                    // Type 1 opens the user picker and type 2 the group picker,
                                    // both for a result. onActivityResult passes the picked data
                                    // back to shareDialog.
                                    switch (type) {
                                        case 1:
                                            Intent intent = new Intent(getActivity(), ShareUserActivity.class);
                                            intent.putExtra("data", (ArrayList) data);
                                            startActivityForResult(intent, REQUEST_SHARE_USER);
                                            break;
                                        case 2:
                                            Intent intent2 = new Intent(getActivity(), ShareGroupActivity.class);
                                            intent2.putExtra("data", (ArrayList) data);
                                            startActivityForResult(intent2, REQUEST_SHARE_GROUP);
                                            break;
                                    }
                                }
                            });

                            // The selection is cleared at once while the share dialog stays open;
                            // the dialog already holds its own id list.
                            cancelSelect();
                        }

                        @Override
                        public void onDelete() {
                            // Asks for confirmation, then sends a "recycle" operation for every
                            // selected row.
                            DialogUtils.showDialog(getActivity(), "确定要删除吗？", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DialogUtils.closeCommonDialog();
                                    ArrayList<FileParams> fileParamsList = new ArrayList<>();
                                    for (FileInfoEntity entity : fileInfoEntities) {
                                        if (entity.isSelect()) {
                                            fileParamsList.add(new FileParams(entity.getNumber(), entity.getType()));
                                        }
                                    }
                                    new CommonHttp(getActivity()).operaterFile("", diskType, "", "recycle", fileParamsList).setHttpCallBack(new CommonHttp.HttpCallBack() {
                                        @Override
                                        public void onSuccess(Object result) {

                                        }

                                        @Override
                                        public void onFailed() {

                                        }

                                        @Override
                                        public void onFinish() {
                                            // The reload runs in onFinish, so the list is
                                            // refreshed whether the request succeeded or failed.
                                            page = 0;
                                            getData();
                                        }
                                    });
                                    cancelSelect();
                                }
                            });
                        }

                        @Override
                        public void onRename() {
                            // Uses the selection count from when the menu was set up, so two or
                            // more selected rows stop here before any dialog opens.
                            if (selectNum > 1) {
                                ToastUtil.showShortToast(getActivity(), "仅支持单文件操作");
                                return;
                            }
                            FileInfoEntity entity = null;
                            for (FileInfoEntity entity1 : fileInfoEntities) {
                                if (entity1.isSelect()) {
                                    entity = entity1;
                                    break;
                                }
                            }
                            if (entity == null) {
                                return;
                            }
                            DialogUtils.showRenameDialog(getActivity(), entity.getName(), new DialogUtils.FolderNameListenner() {
                                @Override
                                public void confim(String name) {
                                    DialogUtils.closeCommonDialog();
                                    // The selected row is looked up again when the name is
                                    // confirmed, and the rename request goes to whichever row is
                                    // selected at that time.
                                    FileInfoEntity entity = null;
                                    for (FileInfoEntity entity1 : fileInfoEntities) {
                                        if (entity1.isSelect()) {
                                            entity = entity1;
                                            break;
                                        }
                                    }
                                    if (entity == null) {
                                        return;
                                    }
                                    new CommonHttp(getActivity()).rename(name, entity.getNumber(), entity.getType()).setHttpCallBack(new CommonHttp.HttpCallBack() {
                                        @Override
                                        public void onSuccess(Object result) {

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
                                    // The selection is cleared right after the request is sent,
                                    // before the reply; onFinish then reloads page 0.
                                    cancelSelect();
                                }
                            });
                        }

                        @Override
                        public void onMore() {
                            // Bottom menu type 1 offers detail, move and copy for the current
                            // selection.
                            DialogUtils.showBottomMenuDialog(getActivity(), 1, new MoreMenuCallBack() {
                                @Override
                                public void onDetail() {
                                    if (selectNum > 1) {
                                        ToastUtil.showShortToast(getActivity(), "仅支持单文件操作");
                                        return;
                                    }

                                    FileInfoEntity entity = null;
                                    for (FileInfoEntity entity1 : fileInfoEntities) {
                                        if (entity1.isSelect()) {
                                            entity = entity1;
                                            break;
                                        }
                                    }

                                    // The selection is cleared before the lock check, so a locked
                                    // file also loses its selection.
                                    cancelSelect();
                                    if (entity == null) {
                                        return;
                                    }
                                    if (entity.isIs_lock()) {
                                        ToastUtil.showShortToast(getActivity(), "文件被锁定不可查看详情");
                                        return;
                                    }
                                    Intent intent = new Intent(getActivity(), FileDetailActivity.class);
                                    intent.putExtra("number", entity.getNumber());
                                    intent.putExtra("type", entity.getType());
                                    startActivity(intent);
                                }

                                @Override
                                public void onMove() {
                                    // Move and copy both open SelectContent2Activity with the
                                    // selected number and type pairs; useType 1 means move here
                                    // and 2 means copy. The list is not reloaded afterwards.
                                    ArrayList<FileParams> fileParamsList = new ArrayList<>();
                                    for (FileInfoEntity entity : fileInfoEntities) {
                                        if (entity.isSelect()) {
                                            fileParamsList.add(new FileParams(entity.getNumber(), entity.getType()));
                                        }
                                    }

                                    Intent intent = new Intent(getActivity(), SelectContent2Activity.class);
                                    intent.putExtra("useType", 1);
                                    intent.putExtra("paramslist", fileParamsList);
                                    startActivity(intent);
                                    cancelSelect();
                                }

                                @Override
                                public void onCopy() {
                                    ArrayList<FileParams> fileParamsList = new ArrayList<>();
                                    for (FileInfoEntity entity : fileInfoEntities) {
                                        if (entity.isSelect()) {
                                            fileParamsList.add(new FileParams(entity.getNumber(), entity.getType()));
                                        }
                                    }

                                    Intent intent = new Intent(getActivity(), SelectContent2Activity.class);
                                    intent.putExtra("useType", 2);
                                    intent.putExtra("paramslist", fileParamsList);
                                    startActivity(intent);
                                    cancelSelect();
                                }
                            });
                        }
                    });
                } else {
                    ((MainActivity) getActivity()).hideMenu();
                }
            }
        });

        // Type 0 keeps fileId, so the listing stays in the current folder. Types 1 to 5 reset to
        // the root and its one-entry stack. For example, inside folder "12", choosing type 0
        // refreshes folder "12" through getData. Choosing type 1 sets fileId "0", resets the stack
        // to ["0"] and, with an empty search box, calls searchData with "video".
        fileTypeView.setOnSelectListener(new FileTypeView.OnSelectListener() {
            @Override
            public void onSelect(int type) {
                Log.i("initData", String.valueOf(type));
                switch (type) {
                    case 0:
                        fileType = "all";
                        tvFileType.setText("全部");
                        break;
                    case 1:
                        fileType = "video";
                        tvFileType.setText("视频");
                        fileId = "0";
                        break;
                    case 2:
                        fileType = "music";
                        tvFileType.setText("音乐");
                        fileId = "0";
                        break;
                    case 3:
                        fileType = "document";
                        tvFileType.setText("文档");
                        fileId = "0";
                        break;
                    case 4:
                        fileType = "image";
                        tvFileType.setText("图片");
                        fileId = "0";
                        break;
                    case 5:
                        fileType = "other";
                        tvFileType.setText("其他");
                        fileId = "0";
                        break;
                }
                if (fileId.equals("0")) {
                    contentStruct.clear();
                    contentStruct.add("0");
                }
                // Before the view is created, the new type is only stored, and the next load uses
                // it.
                if (headerView != null) {
                    onRefresh(null);
                }
            }
        });
    }

    /**
     * True only while the root folder "0" is shown, which is also when backLast does nothing.
     */
    public boolean isRoot() {
        if (fileId.equals("0")) {
            return true;
        }
        return false;
    }

    /**
     * Clears every selection flag and hides MainActivity's menu. The null check covers calls made
     * before initData has created the list.
     */
    public void cancelSelect() {
        if (fileInfoEntities == null) {
            return;
        }
        for (FileInfoEntity entity : fileInfoEntities) {
            entity.setSelect(false);
        }
        folderContentAdapter.notifyDataSetChanged();

        if (getActivity() != null) {
            ((MainActivity) getActivity()).hideMenu();
        }
    }

    /**
     * The menu count is the full list size, which covers only the pages loaded so far.
     */
    public void selectAll() {
        for (FileInfoEntity entity : fileInfoEntities) {
            entity.setSelect(true);
        }
        folderContentAdapter.notifyDataSetChanged();

        if (getActivity() != null) {
            ((MainActivity) getActivity()).showMenu(1, fileInfoEntities.size());
        }
    }

    /**
     * Routes the toolbar buttons; a new folder is created inside the current fileId.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlBack:
                backLast();
                break;
            case R.id.rlAddFolder:
                DialogUtils.showCreateFolderDialog(getActivity(), new DialogUtils.FolderNameListenner() {
                    @Override
                    public void confim(String name) {
                        createFolder(name);
                    }
                });
                break;
            case R.id.rlSearch:
                clickSearch();
                break;
            case R.id.rlTransferList:
                startActivity(new Intent(getActivity(), TransmissionListActivity.class));
                break;
            case R.id.rlOrderBy:
                showOrderByMenu();
                break;
        }
    }

    /**
     * Pops the current folder and lists the one beneath it; it does nothing at the root. For
     * example, stack ["0","12","34"] with fileId "34" becomes ["0","12"] with fileId "12", then
     * page 0 of folder "12" loads.
     */
    public void backLast() {
        if (!fileId.equals("0")) {
            contentStruct.remove(contentStruct.size() - 1);
            fileId = contentStruct.get(contentStruct.size() - 1);
            page = 0;
            footerView.setVisibility(View.VISIBLE);
            getData();
        }
    }

    /**
     * The popup is anchored to rlOrderBy, and any choice logs the field and direction, then
     * reloads from page 0.
     */
    private void showOrderByMenu() {
        FileOrderByPopupWindow popupWindow = new FileOrderByPopupWindow(getActivity(), rlOrderBy);
        popupWindow.setOnClickListener(new FileOrderByPopupWindow.OnClickListener() {
            @Override
            public void onClick(String order_field, String order_method) {
                MyLog.show("showOrderByMenu", "order_field:" + order_field + "    order_method:" + order_method);
                onRefresh(null);
            }
        });
    }

    /**
     * Reloads page 0 along the same branches as clickSearch. The etSearch check covers calls made
     * before the view exists; in that case only the spinner is stopped.
     */
    @Override
    public void onRefresh(BaseHeaderView headerView) {
        if (etSearch == null) {
            if (this.headerView != null) {
                this.headerView.stopRefresh();
            }
            return;
        }
        footerView.setVisibility(View.VISIBLE);
        // searchName is reset only when the box is empty. Text typed but not yet submitted leaves
        // the last submitted search in force, so a pull refresh repeats that search.
        if (etSearch.getText().toString().equals("")) {
            searchName = etSearch.getText().toString();
        }
        page = 0;
        if (searchName == null || searchName.equals("")) {
            // A search left "file" behind; with the box cleared, browse again as clickSearch does.
            if (fileType.equals("file")) {
                fileType = "all";
            }
            if (fileType.equals("all")) {
                getData();
            } else {
                searchData();
            }
        } else {
            if (fileType.equals("all")) {
                fileType = "file";
            }
            searchData();
        }
    }

    /**
     * Asks for the next page on the path that loaded the first one. getData and searchData return
     * without a request when the footer was hidden at the last page.
     */
    @Override
    public void onLoad(BaseFooterView baseFooterView) {
        page++;
        if (searchName == null || searchName.equals("")) {
            if (fileType.equals("all")) {
                getData();
            } else {
                searchData();
            }
        } else {
            searchData();
        }
    }

    /**
     * Resets everything to the unfiltered root: type 0, fileId "0" and stack ["0"]. It then
     * reloads if the header exists. Nothing happens before the views are bound.
     */
    @Override
    public void onRefreshData() {
        if (tvFileType != null && fileTypeView != null) {
            fileType = "all";
            tvFileType.setText("全部");
            fileId = "0";
            contentStruct.clear();
            contentStruct.add("0");
            fileTypeView.setType(0);
            if (headerView != null) {
                onRefresh(null);
            }
        }
    }

    /**
     * Reloads page 0 but keeps the current folder, type and search.
     */
    public void onRefreshData2() {
        if (headerView != null) {
            onRefresh(null);
        }
    }

    /**
     * The request offset is page times pageSize: page 2 asks for offset "100" with limit "50".
     */
    int page = 0, pageSize = 50;

    /**
     * Lists fileId's folder. On page 0 the rows are cleared and a loading message is shown first,
     * unless headerView.getType() returns 3; then the old rows stay until the reply replaces them.
     */
    private void getData() {
        if (page == 0) {
            if (headerView.getType() != 3) {
                fileInfoEntities.clear();
                folderContentAdapter.notifyDataSetChanged();

                rlNoData.setVisibility(View.VISIBLE);
                tvNoData.setText("加载中…");
            }
        }
        // A later page with the footer hidden means the last page was already reached, so the load
        // spinner is stopped and no request is sent.
        if (page > 0) {
            if (footerView.getVisibility() == View.GONE) {
                if (footerView != null) {
                    footerView.stopLoad();
                }
                return;
            }
        }
        new CommonHttp(getActivity()).getCloudDiskContent(diskType, fileId, false, fileType, String.valueOf(page * pageSize), String.valueOf(pageSize)).setHttpCallBack(new CommonHttp.HttpCallBack() {
            @Override
            public void onSuccess(Object result) {
                // This local list shadows the field. page is read when the reply arrives, not when
                // the request was sent.
                ArrayList<FileInfoEntity> fileInfoEntities = (ArrayList<FileInfoEntity>) result;
                if (page == 0) {
                    // selectFile must run before the clear, because it reads the old selections
                    // from the field list.
                    selectFile(fileInfoEntities);
                    CloudFragment.this.fileInfoEntities.clear();
                }
                // Parsed as (non-empty) || page != 0, so the empty-state message shows only on
                // page 0, and later pages always append.
                if (fileInfoEntities != null && fileInfoEntities.size() != 0 || page != 0) {
                    rlNoData.setVisibility(View.GONE);
                    CloudFragment.this.fileInfoEntities.addAll(fileInfoEntities);
                } else {
                    tvNoData.setText("这里是空的，快来上传文件吧～");
                    rlNoData.setVisibility(View.VISIBLE);
                }
                folderContentAdapter.notifyDataSetChanged();

                if (!fileId.equals("0")) {
                    rlBack.setVisibility(View.VISIBLE);
                } else {
                    rlBack.setVisibility(View.GONE);
                }
                // A page holding anything other than exactly pageSize items is treated as the last
                // page. The footer is hidden, and onLoad then stops requesting. onRefresh,
                // onFolderClick and backLast make the footer visible again.
                if (fileInfoEntities.size() != pageSize) {
                    footerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailed() {
                // A failed page is not loaded, so the next load asks for it again.
                if (page > 0) {
                    page--;
                }
            }

            @Override
            public void onFinish() {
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
     * Same flow as getData, but it queries by searchName and fileType without a folder id, and its
     * empty message reports no results.
     */
    private void searchData() {
        if (page == 0) {
            if (headerView.getType() != 3) {
                fileInfoEntities.clear();
                folderContentAdapter.notifyDataSetChanged();

                rlNoData.setVisibility(View.VISIBLE);
                tvNoData.setText("加载中…");
            }
        }
        if (page > 0) {
            if (footerView.getVisibility() == View.GONE) {
                if (footerView != null) {
                    footerView.stopLoad();
                }
                return;
            }
        }
        new CommonHttp(getActivity()).getCloudDiskSearch(diskType, searchName, fileType, String.valueOf(page * pageSize), String.valueOf(pageSize)).setHttpCallBack(new CommonHttp.HttpCallBack() {
            @Override
            public void onSuccess(Object result) {
                ArrayList<FileInfoEntity> fileInfoEntities = (ArrayList<FileInfoEntity>) result;
                if (page == 0) {
                    selectFile(fileInfoEntities);
                    CloudFragment.this.fileInfoEntities.clear();
                }
                if (fileInfoEntities != null && fileInfoEntities.size() != 0 || page != 0) {
                    rlNoData.setVisibility(View.GONE);
                    CloudFragment.this.fileInfoEntities.addAll(fileInfoEntities);
                } else {
                    tvNoData.setText("未搜索到相关内容");
                    rlNoData.setVisibility(View.VISIBLE);
                }
                folderContentAdapter.notifyDataSetChanged();

                // fileId is not sent with a search, but it still decides the back button, so a
                // search started inside a folder keeps rlBack visible.
                if (!fileId.equals("0")) {
                    rlBack.setVisibility(View.VISIBLE);
                } else {
                    rlBack.setVisibility(View.GONE);
                }
                // Same last-page rule as getData: a short or over-full page hides the footer and
                // ends loading.
                if (fileInfoEntities.size() != pageSize) {
                    footerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailed() {
                // A failed page is not loaded, so the next load asks for it again.
                if (page > 0) {
                    page--;
                }
            }

            @Override
            public void onFinish() {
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
     * Carries the selection across a reload by matching file numbers between the old rows and the
     * new page. If the old rows A and B were selected and the new page holds only A, then A is
     * marked, selectNum is 1 and the menu shows 1. With no match, cancelSelect hides the menu.
     */
    private void selectFile(ArrayList<FileInfoEntity> fileInfoEntities) {
        ArrayList<FileInfoEntity> selectFiles = new ArrayList<>();
        int selectNum = 0;
        for (int i = 0; i < this.fileInfoEntities.size(); i++) {
            FileInfoEntity entity1 = this.fileInfoEntities.get(i);
            if (entity1.isSelect() == true) {
                selectFiles.add(entity1);
            }
        }

        for (FileInfoEntity entity : selectFiles) {
            for (FileInfoEntity entity1 : fileInfoEntities) {
                if (entity.getNumber().equals(entity1.getNumber())) {
                    entity1.setSelect(true);
                    selectNum++;
                }
            }
        }
        if (selectNum == 0) {
            cancelSelect();
        } else {
            ((MainActivity) getActivity()).showMenu(1, selectNum);
        }
    }

    /**
     * Posts the new folder's name, parent fileId and diskType as JSON to the folder-tree endpoint.
     * On success, page 0 of the current folder reloads so the new folder shows up.
     */
    private void createFolder(String name) {
        CreateFolderEntity entity = new CreateFolderEntity(fileId, name, diskType);
        new OkHttpRequest.Builder()
                .url(Config.SERVER + "/api/v2/folder/tree")
                .jsonContent(entity).post(new BaseNetCallBack(getActivity()) {
                    @Override
                    public void onSuccess(Call call, String json) {
                        page = 0;
                        getData();
                    }
                });
    }

    /**
     * Both pickers return their selection under the "data" extra, and it is passed unchanged to
     * the share dialog that started them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {//成功
            if (requestCode == REQUEST_SHARE_USER) {
                Serializable serializable = data.getSerializableExtra("data");
                shareDialog.setData(serializable);
            }

            if (requestCode == REQUEST_SHARE_GROUP) {
                Serializable serializable = data.getSerializableExtra("data");
                shareDialog.setData(serializable);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }
}
