/*
 * Issues the cloud-disk requests the app needs: listing a folder, searching, moving, copying,
 * recycling or restoring files, renaming, fetching download links and creating shares. Each method
 * builds its request with OkHttpRequest.Builder, hands it a BaseNetCallBack subclass, and returns
 * this so a caller can chain setHttpCallBack. The single httpCallBack field is read only inside
 * those handlers, so a listener set after the call still gets results that arrive later, and one
 * listener is shared by every request this instance starts. Listing and search pass a parsed file
 * list to onSuccess, download and share methods pass the raw entity string, and some operations
 * report only through toasts and onFinish.
 */
package com.brasavia.okhttp;

import com.brasavia.Config;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.brasavia.ActivityTaskManager;
import com.brasavia.MyApplication;
import com.brasavia.clouddisk.activity.MainActivity;
import com.brasavia.entity.DownloadTask;
import com.brasavia.entity.FileIdEntity;
import com.brasavia.entity.FileInfoEntity;
import com.brasavia.entity.FileParams;
import com.brasavia.entity.HistoryFileEntity;
import com.brasavia.entity.OperateFileEntity;
import com.brasavia.entity.RenameEntity;
import com.brasavia.entity.ShareParamsEntity;
import com.brasavia.entity.ShareUrlEntity;
import com.brasavia.utils.CommonUtils;
import com.brasavia.utils.SharedPreferencesUtils;
import com.brasavia.utils.ToastUtil;

import java.util.ArrayList;

import okhttp3.Call;

public class CommonHttp {

    /**
     * Passed to every BaseNetCallBack and used as the toast context in createShare; the other
     * toasts use the application instance instead.
     */
    private Context context;
    /**
     * Listener for results; may be null, so every handler checks it before forwarding anything.
     */
    private HttpCallBack httpCallBack;

    /**
     * What the request methods report: onSuccess carries an ArrayList<FileInfoEntity> from
     * getCloudDiskContent and getCloudDiskSearch, or the raw entity JSON string from the download
     * methods and createShare. onFailed is fired only by those two listing methods, and the
     * download methods forward success alone, never onFinish.
     */
    public interface HttpCallBack {
        void onSuccess(Object object);

        void onFinish();

        void onFailed();
    }

    public CommonHttp(Context context) {
        this.context = context;
    }

    /**
     * Fetches one page of a folder: foldNumber is appended to the path, offset and limit page the
     * result, and isPublic goes out as the string "true" or "false" in is_rec. The sort field and
     * direction are read from SharedPreferencesUtils when the request is built, so a changed sort
     * preference affects only requests made afterwards.
     */
    public CommonHttp getCloudDiskContent(String diskType, String foldNumber, boolean isPublic, String fileType, String offset, String limit) {
        String url = Config.SERVER + "/api/v2/folder/content/" + foldNumber;
        new OkHttpRequest.Builder()
                .url(url)
                .addRequestParams("group_number", "")
                .addRequestParams("disk_type", diskType)
                .addRequestParams("is_rec", String.valueOf(isPublic))
                .addRequestParams("category", fileType)
                .addRequestParams("offset", offset)
                .addRequestParams("limit", limit)
                .addRequestParams("order_field", SharedPreferencesUtils.getOrderType())
                .addRequestParams("order_method", SharedPreferencesUtils.getOrderBy())
                .get(new BaseNetCallBack(context) {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        super.onFailure(call, e);
                        // super runs the base failure handling before the listener hears of it;
                        // transport failures and server-reported errors both end in onFailed.
                        if (httpCallBack != null) {
                            httpCallBack.onFailed();
                        }
                    }

                    @Override
                    public void onError(Call call, String code, String message) {
                        super.onError(call, code, message);
                        if (httpCallBack != null) {
                            httpCallBack.onFailed();
                        }
                    }

                    @Override
                    public void onSuccess(Call call, String entityString) {
                        Gson gson = new Gson();
                        // The entity is parsed as FileListEntity; total is dropped and only datas
                        // reaches the listener, which is null when the entity has no datas array.
                        FileListEntity fileListEntity = gson.fromJson(entityString, FileListEntity.class);
                        ArrayList<FileInfoEntity> fileInfoEntities = fileListEntity.getDatas();
                        if (httpCallBack != null) {
                            httpCallBack.onSuccess(fileInfoEntities);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // The base finish handling runs first, then the listener's onFinish, after
                        // success and failure alike.
                        super.onFinish();
                        if (httpCallBack != null) {
                            httpCallBack.onFinish();
                        }
                    }
                });
        return this;
    }

    /**
     * Same request shape and delivery as getCloudDiskContent but against the search endpoint:
     * there is no folder number, keyWord goes out as searchName, and is_get_path_name is fixed to
     * "false".
     */
    public CommonHttp getCloudDiskSearch(String diskType, String keyWord, String fileType, String offset, String limit) {
        String url = Config.SERVER + "/api/v2/resource/search";
        new OkHttpRequest.Builder()
                .url(url)
                .addRequestParams("group_number", "")
                .addRequestParams("disk_type", diskType)
                .addRequestParams("category", fileType)
                .addRequestParams("searchName", keyWord)
                .addRequestParams("offset", offset)
                .addRequestParams("limit", limit)
                .addRequestParams("is_get_path_name", "false")
                .addRequestParams("order_field", SharedPreferencesUtils.getOrderType())
                .addRequestParams("order_method", SharedPreferencesUtils.getOrderBy())
                .get(new BaseNetCallBack(context) {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        super.onFailure(call, e);
                        if (httpCallBack != null) {
                            httpCallBack.onFailed();
                        }
                    }

                    @Override
                    public void onError(Call call, String code, String message) {
                        super.onError(call, code, message);
                        if (httpCallBack != null) {
                            httpCallBack.onFailed();
                        }
                    }

                    @Override
                    public void onSuccess(Call call, String entityString) {
                        Gson gson = new Gson();
                        FileListEntity fileListEntity = gson.fromJson(entityString, FileListEntity.class);
                        ArrayList<FileInfoEntity> fileInfoEntities = fileListEntity.getDatas();
                        if (httpCallBack != null) {
                            httpCallBack.onSuccess(fileInfoEntities);
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (httpCallBack != null) {
                            httpCallBack.onFinish();
                        }
                    }
                });
        return this;
    }


    /**
     * Posts one JSON body naming the action, disk type, target folder and file list to a single
     * endpoint. On the client, action only selects the success toast; errors are left to the base
     * callback and the listener hears only onFinish.
     */
    public CommonHttp operaterFile(String groupNumber, String diskType, String targetFolderNumber, String action, ArrayList<FileParams> filesList) {
        OperateFileEntity operateFileEntity = new OperateFileEntity();
        operateFileEntity.setGroup_number(groupNumber);
        operateFileEntity.setAction(action);
        operateFileEntity.setDisk_type(diskType);
        operateFileEntity.setNumber(targetFolderNumber);
        operateFileEntity.setFiles_list(filesList);
        String url = Config.SERVER + "/api/v2/operationFileOrFolder";
        new OkHttpRequest.Builder()
                .url(url)
                .jsonContent(operateFileEntity)
                .post(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String entity) {
                        // Exact, case-sensitive matches on four action strings pick the toast; any
                        // other action shows none but still reaches the refresh below.
                        if (action.equals("move")) {
                            ToastUtil.showShortToast(MyApplication.getInstance(), "移动成功");
                        }
                        if (action.equals("copy")) {
                            ToastUtil.showShortToast(MyApplication.getInstance(), "复制成功");
                        }
                        if (action.equals("recycle")) {
                            ToastUtil.showShortToast(MyApplication.getInstance(), "放入回收站成功");
                        }
                        if (action.equals("restore")) {
                            ToastUtil.showShortToast(MyApplication.getInstance(), "还原成功");
                        }
                        // Reloads both disk tabs of the first MainActivity that ActivityTaskManager
                        // returns, whatever action was performed.
                        MainActivity mainActivity = (MainActivity) ActivityTaskManager.getInstance().getActivity("MainActivity").get(0);
                        mainActivity.refreshData2();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (httpCallBack != null) {
                            httpCallBack.onFinish();
                        }
                    }
                });
        return this;
    }

    /**
     * Posts name, number and type as JSON; success shows a toast, and the listener gets only
     * onFinish, not the result.
     */
    public CommonHttp rename(String name, String number, String type) {
        RenameEntity renameEntity = new RenameEntity();
        renameEntity.setName(name);
        renameEntity.setNumber(number);
        renameEntity.setType(type);
        String url = Config.SERVER + "/api/v2/rename";
        new OkHttpRequest.Builder()
                .url(url)
                .jsonContent(renameEntity)
                .post(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String entity) {
                        ToastUtil.showShortToast(MyApplication.getInstance(), "重命名成功");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (httpCallBack != null) {
                            httpCallBack.onFinish();
                        }
                    }
                });
        return this;
    }

    /**
     * Adds the number of every entry whose isSelect() is true, in list order, to the list returned
     * by getFiles_list and posts the body; with nothing selected the request still goes out, just
     * with no numbers added. The raw entity string goes to onSuccess, and an exception thrown by
     * the listener is caught and logged under this method's tag instead of escaping the network
     * callback.
     */
    public CommonHttp getDownloadUrl(ArrayList<FileInfoEntity> fileInfoEntities) {
        FileIdEntity fileIdEntity = new FileIdEntity();
        ArrayList<String> fileIds = fileIdEntity.getFiles_list();
        for (FileInfoEntity fileInfoEntity : fileInfoEntities) {
            if (fileInfoEntity.isSelect()) {
                fileIds.add(fileInfoEntity.getNumber());
            }
        }
        String url = Config.SERVER + "/api/v2/download";
        new OkHttpRequest.Builder()
                .url(url)
                .jsonContent(fileIdEntity)
                .post(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String entity) {
                        try {
                            if (httpCallBack != null) {
                                httpCallBack.onSuccess(entity);
                            }
                        } catch (Exception e) {
                            Log.e("getDownloadUrl", e.getMessage());
                        }
                    }
                });
        return this;
    }

    /**
     * Like the list form of getDownloadUrl but for a share: the share number plus the numbers of
     * the selected entries go out in a ShareDownloadParams body, whose constraint password stays
     * unset.
     */
    public CommonHttp getShareDownloadUrl(String shareNumber, ArrayList<FileInfoEntity> fileInfoEntities) {
        ShareDownloadParams shareDownloadParams = new ShareDownloadParams();
        shareDownloadParams.setShare_number(shareNumber);
        for (FileInfoEntity fileInfoEntity : fileInfoEntities) {
            if (fileInfoEntity.isSelect()) {
                shareDownloadParams.getShare_resources_list().add(fileInfoEntity.getNumber());
            }
        }
        String url = Config.SERVER + "/api/v2/share/download";
        new OkHttpRequest.Builder()
                .url(url)
                .jsonContent(shareDownloadParams)
                .post(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String entity) {
                        try {
                            if (httpCallBack != null) {
                                httpCallBack.onSuccess(entity);
                            }
                        } catch (Exception e) {
                            Log.e("getShareDownloadUrl", e.getMessage());
                        }
                    }
                });
        return this;
    }


    /**
     * Single-file form: exactly one number, the task's file number, is sent, with the same
     * forwarding and logging as the list form.
     */
    public CommonHttp getDownloadUrl(DownloadTask downloadTask) {
        FileIdEntity fileIdEntity = new FileIdEntity();
        ArrayList<String> fileIds = fileIdEntity.getFiles_list();
        fileIds.add(downloadTask.getFileNumber());
        String url = Config.SERVER + "/api/v2/download";
        new OkHttpRequest.Builder()
                .url(url)
                .jsonContent(fileIdEntity)
                .post(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String entity) {
                        try {
                            if (httpCallBack != null) {
                                httpCallBack.onSuccess(entity);
                            }
                        } catch (Exception e) {
                            Log.e("getDownloadUrl", e.getMessage());
                        }
                    }
                });
        return this;
    }

    /**
     * Same as the list form of getDownloadUrl, but selection and numbers come from
     * HistoryFileEntity items.
     */
    public CommonHttp getDownloadUrl2(ArrayList<HistoryFileEntity> fileInfoEntities) {
        FileIdEntity fileIdEntity = new FileIdEntity();
        ArrayList<String> fileIds = fileIdEntity.getFiles_list();
        for (HistoryFileEntity fileInfoEntity : fileInfoEntities) {
            if (fileInfoEntity.isSelect()) {
                fileIds.add(fileInfoEntity.getNumber());
            }
        }
        String url = Config.SERVER + "/api/v2/download";
        new OkHttpRequest.Builder()
                .url(url)
                .jsonContent(fileIdEntity)
                .post(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String entity) {
                        try {
                            if (httpCallBack != null) {
                                httpCallBack.onSuccess(entity);
                            }
                        } catch (Exception e) {
                            Log.e("getDownloadUrl", e.getMessage());
                        }
                    }
                });
        return this;
    }


    /**
     * Builds the share body from title, type and resource numbers, and puts pwd and validDate on
     * the share constraint. Target users are set only when usersNumberList is non-null, so a null
     * list leaves whatever ShareParamsEntity holds by default.
     */
    public CommonHttp createShare(String shareTitle, String share_typ, ArrayList<String> shareFiles, ArrayList<String> usersNumberList, String pwd, String validDate) {
        ShareParamsEntity shareParamsEntity = new ShareParamsEntity();
        shareParamsEntity.setShare_title(shareTitle);
        shareParamsEntity.setShare_type(share_typ);
        shareParamsEntity.setResource_list(shareFiles);
        if (usersNumberList != null) {
            shareParamsEntity.setSharer_target_number(usersNumberList);
        }
        shareParamsEntity.getShare_constraint().setPassword(pwd);
        shareParamsEntity.getShare_constraint().setDate(validDate);
        String url = Config.SERVER + "/api/v2/share/create";
        new OkHttpRequest.Builder()
                .url(url)
                .jsonContent(shareParamsEntity)
                .post(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String entity) {
                        // For a "link" share the entity is parsed for share_url and the link text
                        // is copied: a URL U with pwd "abcd" becomes U, four spaces, a password
                        // label and "abcd", while an empty pwd copies U alone. The toast shows
                        // only when CommonUtils.copy returns true; other share types just show a
                        // completion toast, and either way the raw entity goes to the listener.
                        if (share_typ.equals("link")) {
                            Gson gson = new Gson();
                            ShareUrlEntity shareUrlEntity = gson.fromJson(entity, ShareUrlEntity.class);
                            String shareUrl = shareUrlEntity.getShare_url();
                            if (!pwd.equals("")) {
                                shareUrl = shareUrl + "    密码:" + pwd;
                            }
                            boolean flag = CommonUtils.copy(shareUrl);
                            if (flag) {
                                ToastUtil.showShortToast(CommonHttp.this.context, "链接已经成功复制");
                            }
                        } else {
                            ToastUtil.showShortToast(CommonHttp.this.context, "分享完成");
                        }
                        if (httpCallBack != null) {
                            httpCallBack.onSuccess(entity);
                        }
                    }

                    @Override
                    public void onFailure(Call call, Exception e) {
                        super.onFailure(call, e);
                        // A transport failure reaches the listener as onFinish, not onFailed.
                        if (httpCallBack != null) {
                            httpCallBack.onFinish();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (httpCallBack != null) {
                            httpCallBack.onFinish();
                        }
                    }
                });
        return this;
    }


    /**
     * JSON body for getShareDownloadUrl. Its constraint and resource list start non-null, so the
     * caller adds numbers through getShare_resources_list without creating a list first.
     */
    private class ShareDownloadParams {
        private String share_number;
        private Constraint share_constraint = new Constraint();
        private ArrayList<String> share_resources_list = new ArrayList<String>();

        public String getShare_number() {
            return share_number;
        }

        public void setShare_number(String share_number) {
            this.share_number = share_number;
        }

        public Constraint getShare_constraint() {
            return share_constraint;
        }

        public void setShare_constraint(Constraint share_constraint) {
            this.share_constraint = share_constraint;
        }

        public ArrayList<String> getShare_resources_list() {
            return share_resources_list;
        }

        public void setShare_resources_list(ArrayList<String> share_resources_list) {
            this.share_resources_list = share_resources_list;
        }
    }

    /**
     * Holds only a password; getShareDownloadUrl creates one per request and never sets it.
     */
    private class Constraint {
        private String password;

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }


    /**
     * Parse target for the entity of listing and search responses; both callers forward only
     * datas, never total.
     */
    private class FileListEntity {
        private String total;
        private ArrayList<FileInfoEntity> datas;

        public String getTotal() {
            return total;
        }

        public void setTotal(String total) {
            this.total = total;
        }

        public ArrayList<FileInfoEntity> getDatas() {
            return datas;
        }

        public void setDatas(ArrayList<FileInfoEntity> datas) {
            this.datas = datas;
        }
    }

    /**
     * Replaces the one listener for every request of this instance, including ones already sent,
     * since each handler reads the field only when its result arrives.
     */
    public void setHttpCallBack(HttpCallBack httpCallBack) {
        this.httpCallBack = httpCallBack;
    }
}
