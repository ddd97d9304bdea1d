/*
 * Lets the user pick a destination folder on the cloud disk and then act on it according to the
 * useType extra. Mode 0 queues local files for upload, modes 1 and 2 move or copy cloud items, and
 * mode 3 saves a share's items into the chosen folder. Each instance lists only the subfolders of
 * fileId. Tapping one starts another instance with the same extras and the tapped folder's id, so
 * browsing deeper stacks instances. onCreate starts and binds UploadService, and the binder that
 * connectedUploadService keeps is what onClick uses to hand over new upload tasks.
 */
package com.brasavia.clouddisk.activity;

import com.brasavia.Config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.brasavia.ActivityTaskManager;
import com.brasavia.MyApplication;
import com.brasavia.adapter.SelectContentAdapter;
import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.service.UploadService;
import com.brasavia.db.DBService;
import com.brasavia.entity.CreateFolderEntity;
import com.brasavia.entity.FileInfoEntity;
import com.brasavia.entity.FileParams;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.CommonHttp;
import com.brasavia.okhttp.MyLog;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.utils.DialogUtils;
import com.brasavia.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;

import okhttp3.Call;

public class SelectContentActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout rlBack;
    private TextView tvContent;
    private RecyclerView rvCloudDisk;
    private TextView tvAddFolder;
    private TextView tvUpload;

    /**
     * initData replaces these defaults with the intent extras of the same names. A missing string
     * extra gives null there, not these values.
     */
    private String diskType = "cloud";
    private String fileId = "0";
    private ArrayList<String> filePaths = new ArrayList<>();
    private String folderName = "";

    private SelectContentAdapter selectContentAdapter;
    private ArrayList<FileInfoEntity> fileInfoEntities;
    /**
     * Selects the action: 0 upload, 1 move, 2 copy, 3 save share. It also picks the title and
     * button labels in initData.
     */
    private int useType = 0;
    /**
     * Only saveShareResource reads this; it is also forwarded to every nested instance so the
     * value survives folder navigation.
     */
    private String shareNumber;
    /**
     * The cloud items to move, copy or save. They are forwarded unchanged to nested instances and
     * read only when the action button is pressed.
     */
    private ArrayList<FileParams> paramslist;

    /**
     * Stores the binder so the upload branch of onClick can pass tasks to the running service.
     */
    @Override
    public void connectedUploadService(UploadService.UploadBinder uploadBinder) {
        super.connectedUploadService(uploadBinder);
        MyLog.show("UploadService", "上传服务连接成");
        this.uploadBinder = uploadBinder;
    }

    /**
     * Stays null until connectedUploadService runs; the upload branch checks it before use.
     */
    UploadService.UploadBinder uploadBinder;

    /**
     * initView must run before initData, which writes labels into the views. getData must run
     * after initData, because it reads diskType and fileId and fills the list the adapter was
     * built with.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_content);
        initView();
        initData();
        getData();

        // The service is started as well as bound, so its lifetime is not tied only to this
        // binding.
        Intent intent = new Intent(SelectContentActivity.this, UploadService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    private void initView() {
        rlBack = findViewById(R.id.rlBack);
        tvContent = findViewById(R.id.tvContent);
        rvCloudDisk = findViewById(R.id.rvCloudDisk);
        tvAddFolder = findViewById(R.id.tvAddFolder);
        tvUpload = findViewById(R.id.tvUpload);

        rlBack.setOnClickListener(this);
        tvAddFolder.setOnClickListener(this);
        tvUpload.setOnClickListener(this);
    }

    private void initData() {
        Intent intent = getIntent();
        useType = intent.getIntExtra("useType", 0);
        diskType = intent.getStringExtra("diskType");
        fileId = intent.getStringExtra("fileId");
        folderName = intent.getStringExtra("folderName");
        filePaths = ((ArrayList<String>) intent.getSerializableExtra("filePaths"));
        paramslist = ((ArrayList<FileParams>) intent.getSerializableExtra("paramslist"));
        shareNumber = intent.getStringExtra("shareNumber");


        // In mode 0 the title shows the current folder name; the other modes show a fixed path
        // label and rename the action button.
        if (useType == 0) {
            tvContent.setText(folderName);
        } else if (useType == 1) {
            tvContent.setText("移动路径");
            tvUpload.setText("移动");
        } else if (useType == 2) {
            tvContent.setText("复制路径");
            tvUpload.setText("复制");
        } else if (useType == 3) {
            tvContent.setText("保存路径");
            tvUpload.setText("保存");
        }


        // The adapter keeps this same list object. getData refills it in place and notifies, so
        // the field must not be reassigned later.
        fileInfoEntities = new ArrayList<>();
        selectContentAdapter = new SelectContentAdapter(fileInfoEntities);
        rvCloudDisk.setLayoutManager(new LinearLayoutManager(SelectContentActivity.this));
        rvCloudDisk.setAdapter(selectContentAdapter);
        selectContentAdapter.setOnItemClickListener(new SelectContentAdapter.OnItemClickListener() {
            @Override
            public void onFolderClick(int pos, String folderName, String folderId) {
                // The title for the next level comes from the entity at pos, while the id comes
                // from the callback argument. All other extras are copied, so the new instance
                // behaves in the same mode one folder deeper.
                FileInfoEntity fileInfoEntity = fileInfoEntities.get(pos);

                Intent intent1 = new Intent(SelectContentActivity.this, SelectContentActivity.class);
                intent1.putExtra("diskType", diskType);
                intent1.putExtra("fileId", folderId);
                intent1.putExtra("folderName", fileInfoEntity.getName());
                intent1.putExtra("filePaths", filePaths);
                intent1.putExtra("shareNumber", shareNumber);
                intent1.putExtra("useType", useType);
                intent1.putExtra("paramslist", paramslist);
                startActivity(intent1);
            }
        });

    }

    /**
     * The action button does not call getData again. It performs the mode's action against the
     * folder currently shown, identified by diskType and fileId.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlBack:
                finish();
                break;

            case R.id.tvAddFolder:
                // The dialog hands the entered name to createFolder, which refreshes this listing
                // only if the server accepts it.
                DialogUtils.showCreateFolderDialog(this, new DialogUtils.FolderNameListenner() {
                    @Override
                    public void confim(String name) {
                        createFolder(name);
                    }
                });
                break;

            case R.id.tvUpload:
                // Missing or zero-length files are skipped and each remaining file becomes a DB
                // task. For example, 5 paths with 2 empty files give 3 tasks and a toast reporting
                // 2 invalid files. The loop sits inside the try, so an exception ends it early and
                // every path not yet processed counts as invalid in that toast.
                if (useType == 0) {
                    ArrayList uploadTaskList = new ArrayList<>();
                    try {
                        for (int i = 0; i < filePaths.size(); i++) {

                            String path = filePaths.get(i);
                            File file = new File(path);
                            if (!file.exists() || file.length() == 0) {
                                continue;
                            }
                            // getLastUploadTask is read straight after each insert, so each entry
                            // pairs with the row just added for that file.
                            new DBService(MyApplication.getInstance()).addUploadTask(new File(filePaths.get(i)), diskType, fileId);
                            uploadTaskList.add(new DBService(MyApplication.getInstance()).getLastUploadTask());
                        }
                    } catch (Exception e) {
                        e.getMessage();
                        Log.e("useType", e.getMessage());
                    }
                    if (filePaths.size() > uploadTaskList.size()) {
                        ToastUtil.showShortToast(MyApplication.getInstance(), "有" + (filePaths.size() - uploadTaskList.size()) + "个无效文件不会被上传");
                    } else {
                        ToastUtil.showShortToast(getApplication(), "已加入到上传任务列表中");
                    }


                    MyLog.show("UploadService", "新增任务2：" + new Gson().toJson(uploadTaskList));
                    // If the service has not connected yet, the tasks exist only in the DB and are
                    // not handed over here.
                    if (uploadBinder != null) {
                        uploadBinder.addTasks(uploadTaskList);
                    }
                    // Closing everything but MainActivity also removes the stack of nested picker
                    // instances opened while browsing.
                    ActivityTaskManager.getInstance().closeAllActivityExceptOne("MainActivity");
                } else if (useType == 1) {
                    // The current folder, given by diskType and fileId, is the destination and
                    // paramslist holds the items. Move and copy differ only in the operation
                    // string.
                    new CommonHttp(SelectContentActivity.this).operaterFile("", diskType, fileId, "move", paramslist);
                    ActivityTaskManager.getInstance().closeAllActivityExceptOne("MainActivity");
                } else if (useType == 2) {
                    new CommonHttp(SelectContentActivity.this).operaterFile("", diskType, fileId, "copy", paramslist);
                    ActivityTaskManager.getInstance().closeAllActivityExceptOne("MainActivity");
                } else if (useType == 3) {
                    // The save request is asynchronous. The selection is cancelled and the screens
                    // are closed without waiting for its result.
                    saveShareResource();
                    // Confirming in this mode requires a ShareToMeFileActivity to be registered.
                    // The last one registered, the screen the save started from, has its selection
                    // cancelled.
                    ArrayList<android.app.Activity> shareScreens = ActivityTaskManager.getInstance().getActivity("ShareToMeFileActivity");
                    // Takes the last entry of the list returned for that name.
                    ShareToMeFileActivity activity = (ShareToMeFileActivity) shareScreens.get(shareScreens.size() - 1);
                    activity.cancelSelect();
                    ActivityTaskManager.getInstance().closeActivity("SelectContent2Activity");
                    ActivityTaskManager.getInstance().closeActivity("SelectContentActivity");
                }
                break;
        }
    }

    /**
     * Requests everything in fileId and keeps only entries whose type is "folder". Files are never
     * shown because only a folder can be a destination.
     */
    private void getData() {
        new CommonHttp(SelectContentActivity.this).getCloudDiskContent(diskType, fileId, false, "all", "", "").setHttpCallBack(new CommonHttp.HttpCallBack() {
            @Override
            public void onSuccess(Object data) {

                ArrayList<FileInfoEntity> entities = (ArrayList<FileInfoEntity>) data;

                // The list is cleared before the null check, so a null result leaves an empty list
                // on screen.
                fileInfoEntities.clear();
                if (entities != null) {
                    for (FileInfoEntity fileInfoEntity : entities) {
                        if (fileInfoEntity.getType().equals("folder")) {
                            fileInfoEntities.add(fileInfoEntity);
                        }
                    }
                }
                selectContentAdapter.notifyDataSetChanged();
            }

            // On failure the list keeps whatever it showed before.
            @Override
            public void onFailed() {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Posts the parent id, new name and disk type. On success the whole listing is reloaded
     * instead of inserting the folder locally, so the new entry appears in the order the server
     * returns it.
     */
    private void createFolder(String folderName) {
        CreateFolderEntity createFolderEntity = new CreateFolderEntity(fileId, folderName, diskType);
        new OkHttpRequest.Builder()
                .url(Config.SERVER + "/api/v2/folder/tree")
                .jsonContent(createFolderEntity)
                .post(new BaseNetCallBack(SelectContentActivity.this) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        getData();
                    }
                });
    }


    /**
     * Request body for the save call. share_password is never set here, so it is sent as its empty
     * default.
     */
    private class ShareResources {
        private String share_number;
        private String share_password = "";
        private String target_number;
        private String disk_type;

        /**
         * Initialised here so saveShareResource can add entries without calling the setter.
         */
        private ArrayList<ShareResource> paramslist = new ArrayList<>();

        public String getShare_number() {
            return share_number;
        }

        public void setShare_number(String share_number) {
            this.share_number = share_number;
        }

        public String getShare_password() {
            return share_password;
        }

        public void setShare_password(String share_password) {
            this.share_password = share_password;
        }

        public String getTarget_number() {
            return target_number;
        }

        public void setTarget_number(String target_number) {
            this.target_number = target_number;
        }

        public String getDisk_type() {
            return disk_type;
        }

        public void setDisk_type(String disk_type) {
            this.disk_type = disk_type;
        }

        public ArrayList<ShareResource> getParamslist() {
            return paramslist;
        }

        public void setParamslist(ArrayList<ShareResource> paramslist) {
            this.paramslist = paramslist;
        }
    }

    /**
     * One item to save, built from a FileParams number and type.
     */
    private class ShareResource {
        private String share_resource_number;
        private String share_resource_type;

        public ShareResource(String share_resource_number, String share_resource_type) {
            this.share_resource_number = share_resource_number;
            this.share_resource_type = share_resource_type;
        }

        public String getShare_resource_number() {
            return share_resource_number;
        }

        public void setShare_resource_number(String share_resource_number) {
            this.share_resource_number = share_resource_number;
        }

        public String getShare_resource_type() {
            return share_resource_type;
        }

        public void setShare_resource_type(String share_resource_type) {
            this.share_resource_type = share_resource_type;
        }
    }

    /**
     * Builds one ShareResource per entry of paramslist, with the current folder as the target. An
     * empty paramslist sends a request with no items. Only success is handled here, with a toast.
     */
    private void saveShareResource() {
        ShareResources entity = new ShareResources();
        entity.setShare_number(shareNumber);
        entity.setDisk_type(diskType);
        entity.setTarget_number(fileId);

        for (FileParams fileParams : paramslist) {
            ShareResource shareResource = new ShareResource(fileParams.getNumber(), fileParams.getType());
            entity.getParamslist().add(shareResource);
        }

        new OkHttpRequest.Builder()
                .url(Config.SERVER + "/api/v2/share/saveResource")
                .jsonContent(entity)
                .post(new BaseNetCallBack(SelectContentActivity.this) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        ToastUtil.showShortToast(MyApplication.getInstance(), "已保存到云盘");
                    }
                });
    }
}
