/*
 * Makes sure the cloud backup space holds a folder for this device, video and photo folders inside
 * it, and one folder per locally saved album in each, creating whatever is missing. init starts a
 * chain of asynchronous calls: each step lists one folder's children, then either creates the
 * missing child and lists again, or moves down a level. Folder numbers found or created are saved
 * through SharedPreferencesUtils. Two static counters, shared by every callback and reset by init,
 * decide when the static listener gets onCompleted; any failed listing or creation sends onFailed
 * instead.
 */
package com.brasavia.clouddisk.service;

import com.brasavia.Config;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brasavia.MyApplication;
import com.brasavia.entity.CreateFolderEntity;
import com.brasavia.entity.FileInfoEntity;
import com.brasavia.entity.SaveCloudPathEntity;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.CommonHttp;
import com.brasavia.okhttp.MyLog;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.utils.CommonUtils;
import com.brasavia.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * 为自动备份创建文件夹
 */
public class CreateBackupFolder {

    /**
     * One static listener serves every run and is replaced by each setter call; while it is null,
     * results are dropped without notice.
     */
    private static OnCreateFolderCompletedListener onCreateFolderCompletedListener;

    /**
     * Counts kinds whose album scan has finished, plus 1 per kind, minus 1 per album that had to
     * be created and plus 1 again once it is created. It reaches 2 only when both the video and
     * photo scans ran and every missing album was created.
     */
    private static int backupNum = 0;
    /**
     * Album-folder creations sent but not yet answered with a usable reply; raised before each
     * post in createFolder3 and lowered only in its success path, so a failed or empty reply
     * leaves it above zero.
     */
    private static int albumNum = 0;

    /**
     * Both counters are static and keep whatever a previous run left, so they are zeroed before
     * the chain starts.
     */
    public static void init() {
        albumNum = 0;
        backupNum = 0;
        createBackupFolder();
    }

    /**
     * Lists the top level of the backup space (parent "0") and looks for the device folder.
     * createFolder calls this again after making that folder, so the second listing finds it and
     * continues with its number.
     */
    private static void createBackupFolder() {
        MyLog.show("CreateBackupFolder", "createBackupFolder");

        //创建备份/来自我的手机名称 根目录
        CommonHttp commonHttp = new CommonHttp(MyApplication.getInstance());
        commonHttp.setHttpCallBack(new CommonHttp.HttpCallBack() {
            @Override
            public void onSuccess(Object data) {
                ArrayList<FileInfoEntity> fileInfoEntityArrayList = (ArrayList<FileInfoEntity>) data;
                MyLog.show("CreateBackupFolder", "获取根目录结构完成");
                // The name is built only from device brand and model, so two devices with the same
                // brand and model match the same folder.
                String folderName = "来自我的" + CommonUtils.getDeviceBrand() + " " + CommonUtils.getSystemModel();
                boolean isFolderExist = false;
                String number = "0";
                // The loop does not stop at the first match; if several folders carry the name,
                // the last one's number is used.
                for (FileInfoEntity fileInfoEntity : fileInfoEntityArrayList) {
                    if (fileInfoEntity.getType().equals("folder") && fileInfoEntity.getName().equals(folderName)) {
                        isFolderExist = true;
                        number = fileInfoEntity.getNumber();
                    }
                }
                if (!isFolderExist) {
                    MyLog.show("CreateBackupFolder", "根目录未创建");
                    createFolder(folderName);
                } else {
                    MyLog.show("CreateBackupFolder", "根目录已创建");
                    // A null kind makes createBackupFolder2 check both the video and the photo
                    // folder.
                    createBackupFolder2(number, null);
                }
            }

            @Override
            public void onFailed() {
                MyLog.show("CreateBackupFolder", "onFailed");
                // A failed top-level listing ends the run here; no deeper step is attempted.
                if (onCreateFolderCompletedListener != null) {
                    onCreateFolderCompletedListener.onFailed();
                }
            }

            @Override
            public void onFinish() {
            }
        });
        // Lists the children of folder "0" in the backup space; the callback above receives them
        // as an ArrayList of FileInfoEntity.
        commonHttp.getCloudDiskContent("backup", "0", false, "all", "", "");
    }

    /**
     * Creates the device folder under parent "0". The reply is not parsed for a number; instead
     * createBackupFolder lists the top level again and picks the new folder up by name.
     */
    private static void createFolder(String folderName) {
        CreateFolderEntity createFolderEntity = new CreateFolderEntity("0", folderName, "backup");
        new OkHttpRequest.Builder().url(Config.SERVER + "/api/v2/folder/tree")
                .jsonContent(createFolderEntity).post(new BaseNetCallBack(MyApplication.getInstance()) {
                    @Override
                    public void onSuccess(Call call, String json) {
                        super.onSuccess(call, json);
                        MyLog.show("CreateBackupFolder", "根目录创建完成");
                        createBackupFolder();
                    }

                    @Override
                    public void onFailure(Call call, Exception e) {
                        super.onFailure(call, e);
                        if (onCreateFolderCompletedListener != null) {
                            onCreateFolderCompletedListener.onFailed();
                        }
                    }

                    @Override
                    public void onError(Call call, String code, String errorMsg) {
                        super.onError(call, code, errorMsg);
                        if (onCreateFolderCompletedListener != null) {
                            onCreateFolderCompletedListener.onFailed();
                        }
                    }
                });
    }

    /**
     * Lists the device folder and checks the video and photo folders. When createFolder2 calls
     * back with a kind, only that kind is checked again, so the other kind's chain is not started
     * a second time.
     */
    private static void createBackupFolder2(String number, String kind) {
        //创建备份/来自我的手机名称 根目录 下的照片、视频目录
        CommonHttp commonHttp = new CommonHttp(MyApplication.getInstance());
        commonHttp.getCloudDiskContent("backup", number, false, "all", "", "").setHttpCallBack(new CommonHttp.HttpCallBack() {
            @Override
            public void onSuccess(Object data) {
                ArrayList<FileInfoEntity> fileInfoEntityArrayList = (ArrayList<FileInfoEntity>) data;
                MyLog.show("CreateBackupFolder", "获取照片、视频目录结构完成");

                if (kind == null || kind.equals("视频")) {
                    String videoBackupDisk = SharedPreferencesUtils.getVideoBackupDisk();
                    boolean isFolderExist = false;
                    for (FileInfoEntity fileInfoEntity : fileInfoEntityArrayList) {
                        // Matches on the folder number saved in preferences, not on the name: a
                        // folder named 视频 whose number differs from the saved one counts as
                        // missing, and another is created.
                        if (fileInfoEntity.getType().equals("folder") && fileInfoEntity.getNumber().equals(videoBackupDisk)) {
                            isFolderExist = true;
                        }
                    }
                    if (!isFolderExist) {
                        MyLog.show("CreateBackupFolder", "视频目录未创建");
                        // One listing can start work for both kinds, so from here the video and
                        // photo chains run side by side and share the counters.
                        createFolder2(number, "视频");
                    } else {
                        MyLog.show("CreateBackupFolder", "视频目录已创建");
                        createBackupFolder3(videoBackupDisk, "视频");
                    }
                }
                if (kind == null || kind.equals("照片")) {
                    String picBackupDisk = SharedPreferencesUtils.getPicBackupDisk();
                    boolean isFolderExist = false;
                    for (FileInfoEntity fileInfoEntity : fileInfoEntityArrayList) {
                        if (fileInfoEntity.getType().equals("folder") && fileInfoEntity.getNumber().equals(picBackupDisk)) {
                            isFolderExist = true;
                        }
                    }
                    if (!isFolderExist) {
                        MyLog.show("CreateBackupFolder", "照片目录未创建");
                        createFolder2(number, "照片");
                    } else {
                        MyLog.show("CreateBackupFolder", "照片目录已创建");
                        createBackupFolder3(picBackupDisk, "照片");
                    }
                }
            }

            @Override
            public void onFailed() {
                if (onCreateFolderCompletedListener != null) {
                    onCreateFolderCompletedListener.onFailed();
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Creates a kind folder under the device folder and saves the first returned item's number as
     * that kind's folder id. It then lists again with kind set, and that listing finds the saved
     * id and moves on to createBackupFolder3.
     */
    private static void createFolder2(String number, String folderName) {
        CreateFolderEntity createFolderEntity = new CreateFolderEntity(number, folderName, "backup");
        new OkHttpRequest.Builder().url(Config.SERVER + "/api/v2/folder/tree")
                .jsonContent(createFolderEntity).post(new BaseNetCallBack(MyApplication.getInstance()) {
                    @Override
                    public void onSuccess(Call call, String json) {
                        super.onSuccess(call, json);
                        MyLog.show("CreateBackupFolder", "创建照片、视频目录结构完成：" + folderName);
                        Gson gson = new Gson();
                        ArrayList<CreateFileResult> data = gson.fromJson(json, new TypeToken<List<CreateFileResult>>() {
                        }.getType());
                        if (folderName.equals("视频")) {
                            SharedPreferencesUtils.saveVideoBackupDisk(data.get(0).getNumber());
                        } else if (folderName.equals("照片")) {
                            SharedPreferencesUtils.savePicBackupDisk(data.get(0).getNumber());
                        }
                        createBackupFolder2(number, folderName);
                    }

                    @Override
                    public void onFailure(Call call, Exception e) {
                        super.onFailure(call, e);
                        if (onCreateFolderCompletedListener != null) {
                            onCreateFolderCompletedListener.onFailed();
                        }
                    }

                    @Override
                    public void onError(Call call, String code, String errorMsg) {
                        super.onError(call, code, errorMsg);
                        if (onCreateFolderCompletedListener != null) {
                            onCreateFolderCompletedListener.onFailed();
                        }
                    }
                });
    }


    /**
     * Lists one kind folder and matches each saved album entry to a child folder by name, storing
     * the child's number in the entry through setCloud. Entries with no folder get one from
     * createFolder3. Each call handles only the kind passed in, since createBackupFolder2 passes
     * one kind at a time.
     */
    private static void createBackupFolder3(String number, String kind) {
        //创建照片、视频目录下的各相册目录
        CommonHttp commonHttp = new CommonHttp(MyApplication.getInstance());
        commonHttp.getCloudDiskContent("backup", number, false, "all", "", "").setHttpCallBack(new CommonHttp.HttpCallBack() {
            @Override
            public void onSuccess(Object data) {
                ArrayList<FileInfoEntity> fileInfoEntityArrayList = (ArrayList<FileInfoEntity>) data;
                MyLog.show("CreateBackupFolder", "获取相册目录结构完成:" + kind);
                if (kind.equals("视频")) {
                    ArrayList<SaveCloudPathEntity> list = SharedPreferencesUtils.getVideoBackupPath();
                    MyLog.show("CreateBackupFolder", "视频相册目录：" + (new Gson()).toJson(list));
                    for (SaveCloudPathEntity item : list) {
                        boolean isFolderExist = false;
                        for (FileInfoEntity fileInfoEntity : fileInfoEntityArrayList) {
                            if (fileInfoEntity.getType().equals("folder") && fileInfoEntity.getName().equals(item.getAlbum())) {
                                item.setCloud(fileInfoEntity.getNumber());
                                // The whole list is saved after each match, so entries matched in
                                // this pass stay saved even if a later creation fails.
                                SharedPreferencesUtils.saveVideoBackupPath(list);
                                isFolderExist = true;
                            }
                        }
                        if (!isFolderExist) {
                            // Lowered once per missing album and raised back by that album's
                            // successful createFolder3, so this kind adds a net 1 only after all
                            // its albums exist.
                            backupNum--;
                            MyLog.show("CreateBackupFolder", item.getAlbum() + "相册目录未创建：" + kind);
                            createFolder3(number, "视频", item, list);
                        }
                    }
                    // Example: video has one missing album and photo none. The video scan gives -1
                    // then +1 = 0, the photo scan gives 1, and the album's creation brings it to
                    // 2, which fires onCompleted in createFolder3. An empty album list skips the
                    // loop and just adds 1.
                    backupNum++;
                }
                if (kind.equals("照片")) {
                    ArrayList<SaveCloudPathEntity> list = SharedPreferencesUtils.getPicBackupPath();
                    MyLog.show("CreateBackupFolder", "照片相册目录：" + (new Gson()).toJson(list));
                    for (SaveCloudPathEntity item : list) {
                        boolean isFolderExist = false;
                        for (FileInfoEntity fileInfoEntity : fileInfoEntityArrayList) {
                            if (fileInfoEntity.getType().equals("folder") && fileInfoEntity.getName().equals(item.getAlbum())) {
                                item.setCloud(fileInfoEntity.getNumber());
                                SharedPreferencesUtils.savePicBackupPath(list);
                                isFolderExist = true;
                            }
                        }
                        if (!isFolderExist) {
                            backupNum--;
                            MyLog.show("CreateBackupFolder", item.getAlbum() + "相册目录未创建：" + kind);
                            createFolder3(number, "照片", item, list);
                        }
                    }
                    backupNum++;
                }
                // Reached by whichever scan returns last. When both scans find every album
                // present, createFolder3 never runs, so only this check can fire onCompleted.
                if (backupNum == 2) {
                    if (onCreateFolderCompletedListener != null) {
                        onCreateFolderCompletedListener.onCompleted();
                    }
                }
            }

            @Override
            public void onFailed() {
                if (onCreateFolderCompletedListener != null) {
                    onCreateFolderCompletedListener.onFailed();
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * albumMap is an element of data, so setting its cloud number and saving data also saves every
     * other entry as it stands at that moment.
     */
    private static void createFolder3(String number, String folderName, final SaveCloudPathEntity albumMap, ArrayList<SaveCloudPathEntity> data) {
        // Raised before the request goes out, so a creation that returns earlier still sees this
        // one as pending and does not report completion.
        albumNum++;
        CreateFolderEntity createFolderEntity = new CreateFolderEntity(number, albumMap.getAlbum(), "backup");
        new OkHttpRequest.Builder().url(Config.SERVER + "/api/v2/folder/tree")
                .jsonContent(createFolderEntity).post(new BaseNetCallBack(MyApplication.getInstance()) {
                    @Override
                    public void onSuccess(Call call, String json) {
                        super.onSuccess(call, json);
                        MyLog.show("CreateBackupFolder", "创建相册目录结构完成：" + albumMap.getAlbum());
                        Gson gson = new Gson();
                        ArrayList<CreateFileResult> d = gson.fromJson(json, new TypeToken<List<CreateFileResult>>() {
                        }.getType());
                        // A null or empty reply returns without touching either counter, so
                        // neither onCompleted nor onFailed is sent for this run.
                        if (d == null || d.size() == 0) {
                            return;
                        }
                        albumMap.setCloud(d.get(0).getNumber());
                        if (folderName.equals("视频")) {
                            SharedPreferencesUtils.saveVideoBackupPath(data);
                        } else if (folderName.equals("照片")) {
                            SharedPreferencesUtils.savePicBackupPath(data);
                        }
                        // Example: two albums missing in photo and none in video. After both scans
                        // backupNum is 0 and albumNum 2. The first reply gives 1 and 1, and the
                        // second gives 0 and 2, which completes.
                        albumNum--;
                        backupNum++;
                        // Zero means every album creation started so far has returned
                        // successfully, and 2 that both kinds' album scans have returned too.
                        if (albumNum == 0 && backupNum == 2) {
                            if (onCreateFolderCompletedListener != null) {
                                onCreateFolderCompletedListener.onCompleted();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call call, Exception e) {
                        super.onFailure(call, e);
                        // Each failed creation reports on its own, while other creations may still
                        // be in flight, so one run can deliver onFailed more than once, or
                        // onFailed from one request alongside replies from others.
                        if (onCreateFolderCompletedListener != null) {
                            onCreateFolderCompletedListener.onFailed();
                        }
                    }

                    @Override
                    public void onError(Call call, String code, String errorMsg) {
                        super.onError(call, code, errorMsg);
                        if (onCreateFolderCompletedListener != null) {
                            onCreateFolderCompletedListener.onFailed();
                        }
                    }
                });
    }

    /**
     * Must be set before init to hear the outcome of that run.
     */
    public static void setOnCreateFolderCompletedListener(OnCreateFolderCompletedListener onCreateFolderCompletedListener) {
        CreateBackupFolder.onCreateFolderCompletedListener = onCreateFolderCompletedListener;
    }

    /**
     * onCompleted comes once every folder exists and its number is saved; onFailed comes on any
     * failed listing or creation.
     */
    public interface OnCreateFolderCompletedListener {
        void onCompleted();

        void onFailed();
    }

    /**
     * Gson target for a folder-creation reply, read as a JSON list; only the first element's
     * number is used, as the new folder's id.
     */
    private class CreateFileResult {
        private String number;
        private String name;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
