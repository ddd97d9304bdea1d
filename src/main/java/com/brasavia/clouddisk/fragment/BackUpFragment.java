/*
 * Lists the backup disk's entries in a pull-to-refresh RecyclerView and lets the user browse
 * folders, filter by type, search, and act on selected entries. Browsing state is fileId plus the
 * contentStruct stack of folder numbers, and paging state is page and pageSize. fileType and
 * searchName decide whether onRefresh and onLoad call getData (folder listing) or searchData
 * (search), and both methods fill the shared fileInfoEntities list behind folderContentAdapter.
 * Selecting entries shows MainActivity's menu, whose callbacks download, share, recycle, rename,
 * open details or history, move or copy the selected entries, and several of them reload page 0
 * afterwards. Downloads reach the service only after the host has passed a binder to
 * connectedDownloadService.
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
import com.brasavia.clouddisk.activity.HistoryVersionActivity;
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

/**
 * Receives its own pull header (onRefresh), load-more footer (onLoad) and toolbar buttons
 * (onClick), which initView registers. getActivity() is cast straight to MainActivity in the
 * selection and menu code, so those paths need the fragment attached to a MainActivity.
 */
public class BackUpFragment extends BaseFragment implements BaseHeaderView.OnRefreshListener, BaseFooterView.OnLoadListener, View.OnClickListener {

    private RelativeLayout rlOrderBy;
    private LinearLayout llSearch;
    private RelativeLayout rlBack;
    private RelativeLayout rlAddFolder;
    private TextView tvFileType;
    private EditText etSearch;
    private RelativeLayout rlSearch;
    private RelativeLayout rlTransferList;
    private View vPoint;
    private RecyclerView rvCloudDisk;
    private FileTypeView fileTypeView;
    /**
     * Fixed disk name sent with every listing, search, recycle and create-folder request made
     * here.
     */
    private String diskType = "backup";
    /**
     * Holds "all", "video", "music", "document", "image", "other" or "file". clickSearch and
     * onRefresh turn "all" into "file" for a search and turn it back into "all" for a plain
     * listing. As a field it outlives the view, and initView restores the label from it.
     */
    private String fileType = "all";
    /**
     * Last submitted search text. onLoad and onRefresh read it to choose between searchData and
     * getData, so editing the box changes nothing until a search runs or a refresh finds the box
     * empty.
     */
    private String searchName = "";
    private RelativeLayout rlNoData;
    private TextView tvNoData;

    ShareDialog shareDialog;

    /**
     * Rows shown by folderContentAdapter. The code clears and refills this same list object and
     * then calls notifyDataSetChanged. The menu callbacks read each entry's select flag from it.
     */
    private ArrayList<FileInfoEntity> fileInfoEntities;
    /**
     * Stack of folder numbers from the root "0" down to the open folder, so its last element
     * matches fileId while browsing. Example: opening folders "12" then "34" gives ["0","12","34"]
     * with fileId "34"; backLast pops to ["0","12"] and sets fileId to "12".
     */
    private ArrayList<String> contentStruct =new ArrayList<String>();
    /**
     * Number of the folder being listed. "0" is the root, and isRoot, backLast and the rlBack
     * visibility test compare against it.
     */
    private String fileId = "0";
    private FolderContentAdapter folderContentAdapter;
    private BaseHeaderView headerView;
    private BaseFooterView footerView;
    /**
     * Null until connectedDownloadService is called. onDownload still records tasks through
     * DBService, but it passes them to the service only when this is set.
     */
    DownloadService.DownloadBinder downloadBinder = null;

    /**
     * Zero-based page index. Requests send page * pageSize as the offset, so page 2 with pageSize
     * 50 asks for offset "100" and count "50".
     */
    int page = 0;
    int pageSize = 50;
    /**
     * Request codes for the two share pickers started in onShare; onActivityResult uses them to
     * tell the user result from the group result.
     */
    private int REQUEST_SHARE_USER = 16385;
    private int REQUEST_SHARE_GROUP = 16386;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView must run before initData, because initData installs listeners and the adapter
        // on views that initView looks up.
        View view = inflater.inflate(R.layout.fragment_cloud, container, false);
        initView(view);
        initData();
        // Each newly created view starts paging from the first page.
        page = 0;
        return view;
    }

    /**
     * Stores the binder given by the host. onDownload checks it for null only when the download
     * URLs arrive, so a binder set after the menu opened is still used.
     */
    public void connectedDownloadService(DownloadService.DownloadBinder binder) {
        downloadBinder = binder;
    }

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

        // Stops any refresh animation so the header starts idle. The cast needs R.id.header to be
        // a BaseHeaderView.
        headerView = (BaseHeaderView) view.findViewById(R.id.header);
        headerView.setOnRefreshListener(this);
        headerView.stopRefresh();

        footerView =  (BaseFooterView) view.findViewById(R.id.footer);
        footerView.setOnLoadListener(this);
        footerView.stopLoad();

        rlBack.setOnClickListener(this);
        rlAddFolder.setOnClickListener(this);
        rlSearch.setOnClickListener(this);
        rlTransferList.setOnClickListener(this);
        rlOrderBy.setOnClickListener(this);
        // Restores the label and the FileTypeView index from fileType, which survives view
        // recreation. Indexes 0 to 5 are the same ones the type listener in initData maps back to
        // fileType.
        if(fileType.equals("all")){
            tvFileType.setText("全部");
            fileTypeView.setType(0);
        }else  if(fileType.equals("video") ){
            tvFileType.setText("视频");
            fileTypeView.setType(1);
        }else  if(fileType.equals("music") ){
            tvFileType.setText("音乐");
            fileTypeView.setType(2);
        }else  if(fileType.equals("document") ){
            tvFileType.setText("文档");
            fileTypeView.setType(3);
        }else  if(fileType.equals("image") ){
            tvFileType.setText("图片");
            fileTypeView.setType(4);
        }else  if(fileType.equals("other") ){
            tvFileType.setText("其他");
            fileTypeView.setType(5);
        }
    }

    /**
     * Shows or hides the dot on the transfer-list button. vPoint is null before onCreateView, so a
     * call made then does nothing.
     */
    public void showPoint(boolean show) {
        if (vPoint == null) {
            return;
        }
        if (show) {
            vPoint.setVisibility(View.VISIBLE);
        } else {
            vPoint.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the search hint, seeds the folder stack, and wires the search key, the adapter
     * callbacks and the type filter. It runs once for each created view and replaces
     * fileInfoEntities and the adapter each time.
     */
    private  void  initData(){
        etSearch.setHint("搜索备份文件");
        // A recreated view keeps the folder stack it already has.
        if (contentStruct.isEmpty()) {
            contentStruct.add("0");
        }

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action is consumed. Other actions return false, so
                // the EditText handles them itself.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
//                    隐藏键盘
                    clickSearch();
                    return true;
                }
                return false;
            }
        });

        // Each new view gets a fresh list and adapter, so rows from an earlier view are not
        // carried over.
        fileInfoEntities = new ArrayList<>();
        folderContentAdapter = new FolderContentAdapter(fileInfoEntities);
        rvCloudDisk.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvCloudDisk.setAdapter(folderContentAdapter);
        folderContentAdapter.setOnItemClickListener(new FolderContentAdapter.OnItemClickListener() {
            // A plain item tap clears any selection and hides the menu.
            @Override
            public void onItemClick() {
                cancelSelect();
            }

            //点击进入文件夹
            @Override
            public void onFolderClick(String folderName, String number) {
                // Entering a folder pushes its number and restarts at page 0. It shows the footer
                // again because the previous listing may have hidden it as the final page.
                contentStruct.add(number);
                fileId = number;
                page = 0;
                footerView.setVisibility(View.VISIBLE);
                getData();
            }

            // Called with the current count of selected rows. A positive count shows
            // MainActivity's menu and installs a new FileMenuCallBack each time. Those callbacks
            // read the selection from fileInfoEntities when tapped, while onRename and onDetail
            // test the selectNumber captured here. A count of 0 hides the menu.
            @Override
            public void onSelect(int selectNumber) {
                if(selectNumber>0){
                    ((MainActivity)getActivity()).showMenu(1,selectNumber);
                    ((MainActivity)getActivity()).setOnClickListener(new FileMenuCallBack() {
                        // Three checks run in order: the network-type and preference test, which
                        // offers to open another tab; the no-connection test; and a scan that
                        // rejects the whole request if any selected entry is a folder. Download
                        // URLs are requested only after all three pass.
                        @Override
                        public void onDownload() {
                            //判断4g网络是否允许
                            if(NetworkUtils.getNetworkType(MyApplication.getInstance())==5&& SharedPreferencesUtils.isEnableWifi()){
                                DialogUtils.showDialog(getActivity(), getString(R.string.wifi_tip), "去“更多”设置", "知道了", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        DialogUtils.closeCommonDialog();
                                        ((MainActivity)getActivity()).onTableSelected(3);
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        DialogUtils.closeCommonDialog();
                                    }
                                });
                                return;
                            }
                            if(NetworkUtils.getNetworkType(MyApplication.getInstance())==-1){
                                DialogUtils.showDialog(getActivity(),"网络未连接不能上传/下载");
                                return;
                            }
                            for (FileInfoEntity fileInfoEntity : fileInfoEntities) {
                                if(fileInfoEntity.isSelect()&&fileInfoEntity.getType().equals("folder")){
                                    ToastUtil.showShortToast(getActivity(),"文件夹不支持下载");
                                    cancelSelect();
                                    return;
                                }
                            }
                            //加入下载任务列表
                            new CommonHttp(getActivity()).getDownloadUrl(fileInfoEntities).setHttpCallBack(new CommonHttp.HttpCallBack() {
                                @Override
                                public void onSuccess(Object object) {
                                    try {
                                        // The reply is read as a JSON object holding one download
                                        // URL per file number. For each selected entry, a row is
                                        // added through DBService and the last stored task is read
                                        // straight back, so each insert must finish before the
                                        // read that pairs it with its entry. A number missing from
                                        // the reply throws inside the loop and goes to the catch,
                                        // so later entries are neither stored nor passed to the
                                        // binder.
                                        JSONObject jsonObject = new JSONObject((String) object);
                                        ArrayList<DownloadTask> downloadTasks = new ArrayList<>();
                                        for (FileInfoEntity fileInfoEntity : fileInfoEntities) {
                                            if (fileInfoEntity.isSelect()) {
                                                new DBService(getActivity()).addDownloadTask(fileInfoEntity, jsonObject.getString(fileInfoEntity.getNumber()));
                                                downloadTasks.add(new DBService(MyApplication.getInstance()).getLastDownloadTask());
                                            }
                                        }
                                        if (downloadBinder != null) {
                                            downloadBinder.addTasks(downloadTasks);
                                        }
                                        ToastUtil.showShortToast(getActivity(),"已加入到下载任务列表中");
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
//                                分享
                            ArrayList<String> numbers = new ArrayList<>();
                            for (FileInfoEntity fileInfoEntity : fileInfoEntities) {
                                if (fileInfoEntity.isSelect()) {
                                    numbers.add(fileInfoEntity.getNumber());
                                }
                            }
                            shareDialog = (ShareDialog) DialogUtils.showShareDialog(getActivity(), numbers);
                            shareDialog.setSelectUserGroupListener(new ShareDialog.SelectUserGroupListener() {
                                @Override
                                public void selectUserGroup(int selectType, Object data) {
                                    // selectType 1 opens the user picker and 2 opens the group
                                    // picker, each passing data on as the "data" extra; other
                                    // values do nothing. The results come back through
                                    // onActivityResult, which hands them to this shareDialog.
                                    switch (selectType) {
                                        case 1:
                                            Intent intent = new Intent(getActivity(), ShareUserActivity.class);
                                            intent.putExtra("data", (ArrayList) data);
                                            startActivityForResult(intent,REQUEST_SHARE_USER);
                                            break;
                                        case 2:
                                            Intent intent1 = new Intent(getActivity(), ShareGroupActivity.class);
                                            intent1.putExtra("data", (ArrayList) data);
                                            startActivityForResult(intent1,REQUEST_SHARE_GROUP);
                                            break;
                                    }
                                }
                            });
                            cancelSelect();
                        }

                        @Override
                        public void onDelete() {
                            // Asks for confirmation first. Only the positive button builds the
                            // request, which sends the selected numbers and types with the
                            // "recycle" operation. The list reload sits in onFinish, not in
                            // onSuccess.
                            DialogUtils.showDialog(getActivity(), "确定要删除吗？", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    DialogUtils.closeCommonDialog();
                                    ArrayList<FileParams> fileParams = new ArrayList<>();
                                    for (FileInfoEntity fileInfoEntity : fileInfoEntities) {
                                        if (fileInfoEntity.isSelect()) {
                                            fileParams.add(new FileParams(fileInfoEntity.getNumber(), fileInfoEntity.getType()));
                                        }
                                    }
                                    new CommonHttp(getActivity()).operaterFile("", diskType, "", "recycle", fileParams).setHttpCallBack(new CommonHttp.HttpCallBack() {
                                        @Override
                                        public void onSuccess(Object t) {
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
                                    // The selection is cleared as soon as the request is sent,
                                    // before the reply arrives; fileParams already holds what was
                                    // selected.
                                    cancelSelect();
                                }
                            });
                        }

                        @Override
                        public void onRename() {
                            // Uses the count from the selection event, so renaming works on
                            // exactly one entry. If the scan finds no selected entry, it returns
                            // without opening a dialog.
                            if (selectNumber > 1) {
                                ToastUtil.showShortToast(getActivity(), "仅支持单文件操作");
                                return;
                            }
                            FileInfoEntity fileInfoEntity = null;
                            for (FileInfoEntity fileInfoEntity1 : fileInfoEntities) {
                                if (fileInfoEntity1.isSelect()) {
                                    fileInfoEntity = fileInfoEntity1;
                                    break;
                                }
                            }
                            if (fileInfoEntity == null) {
                                return;
                            }
                            DialogUtils.showRenameDialog(getActivity(), fileInfoEntity.getName(), new DialogUtils.FolderNameListenner() {
                                @Override
                                public void confim(String folderName) {
                                    DialogUtils.closeCommonDialog();
                                    // Finds the selected entry again when the name is confirmed
                                    // instead of reusing the one found before the dialog. If
                                    // nothing is selected by then, the rename is dropped.
                                    FileInfoEntity fileInfoEntity = null;
                                    for (FileInfoEntity fileInfoEntity1 : fileInfoEntities) {
                                        if (fileInfoEntity1.isSelect()) {
                                            fileInfoEntity = fileInfoEntity1;
                                            break;
                                        }
                                    }
                                    if (fileInfoEntity == null) {
                                        return;
                                    }
                                    new CommonHttp(getActivity()).rename(folderName, fileInfoEntity.getNumber(), fileInfoEntity.getType()).setHttpCallBack(new CommonHttp.HttpCallBack() {
                                        @Override
                                        public void onSuccess(Object t) {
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
                                    cancelSelect();
                                }
                            });
                        }

                        @Override
                        public void onMore() {
                            // Each bottom-menu callback acts on the entries selected at the moment
                            // its item is tapped.
                            DialogUtils.showBottomMenuDialog(getActivity(), 2, new MoreMenuCallBack() {
                                @Override
                                public void onDetail() {
                                    // cancelSelect runs before the lock test, so the selection is
                                    // cleared even when a locked entry keeps the detail screen
                                    // from opening.
                                    if (selectNumber > 1) {
                                        ToastUtil.showShortToast(getActivity(), "仅支持单文件操作");
                                        return;
                                    }
                                    FileInfoEntity fileInfoEntity = null;
                                    for (FileInfoEntity fileInfoEntity1 : fileInfoEntities) {
                                        if (fileInfoEntity1.isSelect()) {
                                            fileInfoEntity = fileInfoEntity1;
                                            break;
                                        }
                                    }
                                    cancelSelect();
                                    if (fileInfoEntity == null) {
                                        return;
                                    }
                                    if (fileInfoEntity.isIs_lock()) {
                                        ToastUtil.showShortToast(getActivity(), "文件被锁定不可查看详情");
                                        return;
                                    }
                                    Intent intent = new Intent(getActivity(), FileDetailActivity.class);
                                    intent.putExtra("number", fileInfoEntity.getNumber());
                                    intent.putExtra("type", fileInfoEntity.getType());
                                    startActivity(intent);
                                }

                                @Override
                                public void onHistoryVersion() {
                                    // Counts the current selection instead of using selectNumber.
                                    // More than one entry shows a toast, none returns silently,
                                    // and exactly one opens the history screen only when its
                                    // is_history flag is set.
                                    int count = 0;
                                    FileInfoEntity item = null;
                                    for (FileInfoEntity fileInfoEntity : fileInfoEntities) {
                                        if (fileInfoEntity.isSelect()) {
                                            count++;
                                            item = fileInfoEntity;
                                        }
                                    }
                                    if (count > 1) {
                                        ToastUtil.showShortToast(getActivity(), "仅支持单文件操作");
                                        return;
                                    }
                                    if (item == null) {
                                        return;
                                    }
                                    if (item.isIs_history()) {
                                        Intent intent = new Intent(getActivity(), HistoryVersionActivity.class);
                                        intent.putExtra("number", item.getNumber());
                                        startActivity(intent);
                                    } else {
                                        ToastUtil.showShortToast(getActivity(), "没有历史版本");
                                    }
                                }

                                @Override
                                public void onMove() {
                                    // Move and copy build the same FileParams list and open
                                    // SelectContent2Activity; only useType differs, 1 here and 2
                                    // in onCopy. The selection is cleared after the activity
                                    // starts.
                                    ArrayList<FileParams> fileParams = new ArrayList<>();
                                    for (FileInfoEntity fileInfoEntity : fileInfoEntities) {
                                        if (fileInfoEntity.isSelect()) {
                                            fileParams.add(new FileParams(fileInfoEntity.getNumber(), fileInfoEntity.getType()));
                                        }
                                    }
                                    Intent intent = new Intent(getActivity(), SelectContent2Activity.class);
                                    intent.putExtra("useType", 1);
                                    intent.putExtra("paramslist", fileParams);
                                    startActivity(intent);
                                    cancelSelect();
                                }

                                @Override
                                public void onCopy() {
                                    ArrayList<FileParams> fileParams = new ArrayList<>();
                                    for (FileInfoEntity fileInfoEntity : fileInfoEntities) {
                                        if (fileInfoEntity.isSelect()) {
                                            fileParams.add(new FileParams(fileInfoEntity.getNumber(), fileInfoEntity.getType()));
                                        }
                                    }
                                    Intent intent = new Intent(getActivity(), SelectContent2Activity.class);
                                    intent.putExtra("useType", 2);
                                    intent.putExtra("paramslist", fileParams);
                                    startActivity(intent);
                                    cancelSelect();
                                }
                            });
                        }
                    });
                } else {
                    ((MainActivity)getActivity()).hideMenu();
                }
            }
        });

        //选择文件类型
        fileTypeView.setOnSelectListener(new FileTypeView.OnSelectListener() {
            @Override
            public void onSelect(int type) {
                Log.i("initData", String.valueOf(type));
                // Maps the FileTypeView index back to fileType and the label. Index 0 keeps
                // fileId, so "all" stays in the open folder, while indexes 1 to 5 reset fileId to
                // "0". Whenever fileId is "0", the stack is reset to ["0"]. Example: inside folder
                // "12", index 1 sets fileType "video", fileId "0" and the stack ["0"], while index
                // 0 there leaves fileId "12" and the stack unchanged. An index outside 0 to 5
                // changes nothing but still refreshes.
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
                // onRefresh picks listing or search from the new fileType. The null check skips it
                // while headerView is unset.
                if (headerView != null) {
                    onRefresh(null);
                }
            }
        });
    }

    /**
     * True when the root is listed. fileId is also "0" while a type filter other than "all" is
     * active, because choosing one resets fileId.
     */
    public boolean isRoot() {
        if(fileId.equals("0")){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Clears every row's flag, redraws, and hides MainActivity's menu. It returns early before
     * initData has created the list, and skips the menu when the fragment is detached.
     */
    public void cancelSelect() {
        if (fileInfoEntities == null) {
            return;
        }
        for (FileInfoEntity fileInfoEntity : fileInfoEntities) {
            fileInfoEntity.setSelect(false);
        }
        folderContentAdapter.notifyDataSetChanged();

        if (getActivity() != null) {
            ((MainActivity)getActivity()).hideMenu();
        }
    }

    /**
     * Marks every row and opens the menu with the full row count. Like cancelSelect, it does
     * nothing before the list exists.
     */
    public void selectAll() {
//        全选
        if (fileInfoEntities == null) {
            return;
        }
        for (FileInfoEntity fileInfoEntity : fileInfoEntities) {
            fileInfoEntity.setSelect(true);
        }
        folderContentAdapter.notifyDataSetChanged();

        if (getActivity() != null) {
            ((MainActivity)getActivity()).showMenu(1,fileInfoEntities.size());
        }
    }

    @Override
    public void onClick(View v) {
        // Routes the toolbar buttons that initView registered.
        switch (v.getId()) {
            case R.id.rlBack:
                backLast();
                break;
            case R.id.rlAddFolder:
//                新建文件夹
                DialogUtils.showCreateFolderDialog(getActivity(), new DialogUtils.FolderNameListenner() {
                    @Override
                    public void confim(String folderName) {
                        createFolder(folderName);
                    }
                });
                break;
            case R.id.rlSearch:
//                搜索
                clickSearch();
                break;
            case R.id.rlTransferList:
//                传输列表
                startActivity(new Intent(getActivity(), TransmissionListActivity.class));
                break;
            case R.id.rlOrderBy:
//                排序
                showOrderByMenu();
                break;
        }
    }

    /**
     * Goes up one level by dropping the top of contentStruct and listing the new top from page 0,
     * with the footer shown again. At the root it does nothing, so the stack always keeps its "0"
     * entry.
     */
    public void backLast() {
        if(!fileId.equals("0")){
            contentStruct.remove(contentStruct.size()-1);
            fileId = contentStruct.get(contentStruct.size()-1);
            page = 0;
            footerView.setVisibility(View.VISIBLE);
            getData();
        }
    }


    /**
     * Hides the keyboard, stores the box text as searchName, and starts at page 0. Empty text with
     * FileTypeView at index 0 gives a plain listing and turns "file" back into "all". Any text, or
     * a type filter other than index 0, runs searchData and turns "all" into "file". Example: text
     * "abc" with type "all" searches with fileType "file"; empty text with "video" searches with
     * searchName "" and fileType "video".
     */
    private void clickSearch() {
        KeyboardUtils.hideKeyboard(etSearch);
        searchName = etSearch.getText().toString();
        page = 0;
        if ((searchName == null || searchName.equals("")) && fileTypeView.getType() == 0) {
            if(fileType.equals("file")){
                fileType ="all";
            }
            getData();
        } else {
            if(fileType.equals("all")){
                fileType ="file";
            }
            searchData();
        }
    }
    /**
     * Opens the sort popup anchored on rlOrderBy. After a choice, the list reloads from page 0
     * through onRefresh.
     */
    private void showOrderByMenu() {
        new FileOrderByPopupWindow(getActivity(), rlOrderBy).setOnClickListener(new FileOrderByPopupWindow.OnClickListener() {
            @Override
            public void onClick(String order_field, String order_method) {
                MyLog.show("showOrderByMenu", "order_field:" + order_field + "    order_method:" + order_method);
                onRefresh(null);
            }
        });
    }

    /**
     * This code always calls it with null and uses the headerView field instead. Before the view
     * exists (etSearch is null), it only stops the header. searchName is overwritten only when the
     * box is empty, so pulling while a submitted search is shown reruns that search, and clearing
     * the box returns to the listing. Example: after searching "abc", a pull with the box still
     * holding "abc" calls searchData; after the box is cleared, it calls getData when fileType is
     * "all" or "file".
     */
    @Override
    public void onRefresh(BaseHeaderView headerView) {
        if(etSearch==null){
            if (this.headerView != null) {
                this.headerView.stopRefresh();
            }
            return;
        }
        // Shows the footer again so paging can resume after an earlier last page hid it.
        footerView.setVisibility(View.VISIBLE);
        if (etSearch.getText().toString().equals("")) {
            searchName = etSearch.getText().toString();
        }
        page = 0;
        if ((searchName == null || searchName.equals("")) && (fileType.equals("all") || fileType.equals("file"))) {
            if(fileType.equals("file")){
                fileType ="all";
            }
            getData();
        } else {
            if(fileType.equals("all")){
                fileType ="file";
            }
            searchData();
        }
    }

    /**
     * Advances page before the request. getData and searchData return without a request while the
     * footer is hidden, and their onFailed steps page back by one.
     */
    @Override
    public void onLoad(BaseFooterView footer) {
        page++;
        if ((searchName == null || searchName.equals("")) && fileType.equals("all")) {
            getData();
        } else {
            searchData();
        }
    }

    /**
     * Full reset to the root listing with type "all" and a one-entry stack, followed by a refresh.
     * It is skipped while the label and FileTypeView fields it writes are still unset.
     */
    @Override
    public void onRefreshData() {
        if (tvFileType == null || fileTypeView == null) {
            return;
        }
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

    /**
     * Reloads from page 0, keeping the current folder, type and search text.
     */
    public void onRefreshData2() {
        if (headerView != null) {
            onRefresh(null);
        }
    }

    /**
     * Lists the folder fileId at the current page. A page above 0 with the footer hidden means the
     * last page is already shown, so only the footer animation is stopped and no request is sent.
     */
    private void getData() {
        // type 3: the header is currently refreshing
        if (page == 0 && headerView.getType() != 3) {
            fileInfoEntities.clear();
            folderContentAdapter.notifyDataSetChanged();
            rlNoData.setVisibility(View.VISIBLE);
            tvNoData.setText("加载中…");
        }
        if (page > 0 && footerView.getVisibility() == View.GONE) {
            if (footerView != null) {
                footerView.stopLoad();
            }
            return;
        }

        // Asks for pageSize entries, starting at offset page * pageSize, from folder fileId
        // filtered by fileType.
        new CommonHttp(getActivity()).getCloudDiskContent(diskType, fileId, false, fileType, String.valueOf(page * pageSize), String.valueOf(pageSize)).setHttpCallBack(new CommonHttp.HttpCallBack() {
            @Override
            public void onSuccess(Object object) {
                ArrayList<FileInfoEntity> fileInfoEntitylist = (ArrayList<FileInfoEntity>) object;
                // On page 0, selectFile must run before the clear, because it reads the old rows'
                // select flags to mark the same numbers in the new list.
                if(page==0){
                    selectFile(fileInfoEntitylist);
                    fileInfoEntities.clear();
                }
                // Appends when the reply has rows or this is a later page, so an empty later page
                // keeps the rows already shown and still hides the placeholder. An empty first
                // page shows the empty-folder text instead.
                if ((fileInfoEntitylist != null && fileInfoEntitylist.size() != 0) || page != 0) {
                    rlNoData.setVisibility(View.GONE);
                    fileInfoEntities.addAll(fileInfoEntitylist);
                }else {//返回结果为空
                    tvNoData.setText("这里是空的，快来上传文件吧～");
                    rlNoData.setVisibility(View.VISIBLE);
                }
                folderContentAdapter.notifyDataSetChanged();
                // The back button is visible only away from the root.
                if (!fileId.equals("0")) {
                    rlBack.setVisibility(View.VISIBLE);
                } else {
                    rlBack.setVisibility(View.GONE);
                }
                // A reply shorter than pageSize, for example 37 of 50, marks the last page and
                // hides the footer. If the last page holds exactly 50, the footer stays, and the
                // next load gets 0 items and hides it then. onRefresh, onFolderClick and
                // backLast show the footer again.
                if (fileInfoEntitylist.size() != pageSize) {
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
     * Same flow as getData, but it queries the search endpoint with searchName and fileType and no
     * fileId. Only the empty-result text differs, and rlBack still follows fileId.
     */
    private void searchData() {
        // type 3: the header is currently refreshing
        if (page == 0 && headerView.getType() != 3) {
            fileInfoEntities.clear();
            folderContentAdapter.notifyDataSetChanged();
            rlNoData.setVisibility(View.VISIBLE);
            tvNoData.setText("加载中…");
        }
        if (page > 0 && footerView.getVisibility() == View.GONE) {
            if (footerView != null) {
                footerView.stopLoad();
            }
            return;
        }

        new CommonHttp(getActivity()).getCloudDiskSearch(diskType, searchName, fileType, String.valueOf(page * pageSize), String.valueOf(pageSize)).setHttpCallBack(new CommonHttp.HttpCallBack() {
            @Override
            public void onSuccess(Object t) {
                ArrayList<FileInfoEntity> fileInfoEntitylist = (ArrayList<FileInfoEntity>) t;
                if(page==0){
                    selectFile(fileInfoEntitylist);
                    fileInfoEntities.clear();
                }
                if ((fileInfoEntitylist != null && fileInfoEntitylist.size() != 0) || page != 0) {
                    rlNoData.setVisibility(View.GONE);
                    fileInfoEntities.addAll(fileInfoEntitylist);
                }else {//返回结果为空
                    tvNoData.setText("未搜索到相关内容");
                    rlNoData.setVisibility(View.VISIBLE);
                }
                folderContentAdapter.notifyDataSetChanged();
                if (!fileId.equals("0")) {
                    rlBack.setVisibility(View.VISIBLE);
                } else {
                    rlBack.setVisibility(View.GONE);
                }
                if (fileInfoEntitylist.size() != pageSize) {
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

    //记住选择的文件
    private void selectFile(ArrayList<FileInfoEntity> selectFiles){
        // Carries the selection across a page-0 reload by number. Flagged entries in the old list
        // are collected, and each entry in the new list with a matching number is flagged and
        // counted. Example: an old selection of "a" and "b" with a new list holding "b" and "c"
        // marks "b" and shows the menu with count 1. With no match, cancelSelect clears the old
        // rows' flags and hides the menu.
        ArrayList<FileInfoEntity> selectedFiles = new ArrayList<>();
        int selectNum = 0;
        for(int i=0;i<fileInfoEntities.size();i++){
            FileInfoEntity fileInfoEntity = fileInfoEntities.get(i);
            if(fileInfoEntity.isSelect()){
                selectedFiles.add(fileInfoEntity);
            }
        }
        for (FileInfoEntity fileInfoEntity : selectedFiles) {
            for (FileInfoEntity fileInfoEntity1 : selectFiles) {
                if(fileInfoEntity.getNumber().equals(fileInfoEntity1.getNumber())){
                    fileInfoEntity1.setSelect(true);
                    selectNum++;
                }
            }
        }
        if(selectNum==0){
            cancelSelect();
        }else {
            ((MainActivity)getActivity()).showMenu(1,selectNum);
        }
    }

    /**
     * Creates folderName inside the open folder by posting a CreateFolderEntity built from fileId,
     * the name and diskType to the folder-tree endpoint. On success, the current folder reloads
     * from page 0.
     */
    private void createFolder(String folderName) {
        CreateFolderEntity createFolderEntity = new CreateFolderEntity(fileId, folderName, diskType);
        new OkHttpRequest.Builder().url(Config.SERVER + "/api/v2/folder/tree").jsonContent(createFolderEntity).post(new BaseNetCallBack(getActivity()) {
            @Override
            public void onSuccess(Call call, String response) {
                page = 0;
                getData();
            }
        });
    }

    /**
     * Handles the two share pickers' results, using only RESULT_OK. The "data" extra goes to the
     * shareDialog that onShare created before starting either picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==Activity.RESULT_OK){
            if(requestCode==REQUEST_SHARE_USER){
                Serializable fileUsers = data.getSerializableExtra("data");
                shareDialog.setData(fileUsers);
            }
            if(requestCode==REQUEST_SHARE_GROUP){
                Serializable fileGroups = data.getSerializableExtra("data");
                shareDialog.setData(fileGroups);
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }
}
