/*
 * Builds the list of local pictures and videos that still need backing up to the cloud disk. start
 * runs a media scan for each kind enabled in preferences, and each scan's callback hands its
 * folders to checkAlbumFolder. On a new thread, checkAlbumFolder matches album names against the
 * saved backup paths and, for each match, fetches that cloud folder's listing synchronously in
 * getCloudPictureVideo. Local files with no same-named cloud file become upload tasks at once,
 * while name matches go to compareCloudMD5 for a fingerprint check. All tasks collect in the
 * shared list; the listener gets onCompleted once both finish flags are set, or onFailed when a
 * cloud listing fails.
 */
package com.brasavia.clouddisk.service;

import com.brasavia.Config;

import com.google.gson.Gson;
import com.brasavia.MyApplication;
import com.brasavia.db.DBService;
import com.brasavia.entity.FileInfoEntity;
import com.brasavia.entity.SaveCloudPathEntity;
import com.brasavia.entity.UploadTask;
import com.brasavia.okhttp.MyLog;
import com.brasavia.utils.DocumentManagement;
import com.brasavia.utils.MD5Util;
import com.brasavia.utils.SharedPreferencesUtils;
import com.brasavia.utils.StringUtils;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.AlbumFolder;
import com.yanzhenjie.album.app.album.AlbumActivity;
import com.yanzhenjie.album.app.album.data.MediaReadTask;
import com.yanzhenjie.album.app.album.data.MediaReader;

import java.io.File;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * An instance carries the state of one scan run; the listener has to be set before start, because
 * start and both scan threads read it to report results.
 */
public class ScanPicVideoBackup {
    /**
     * Both the picture and the video scan fill this list from background threads, so each add
     * holds its lock, and it is handed to onCompleted as it is.
     */
    private ArrayList<UploadTask> list = new ArrayList();
    /**
     * Set once the picture pass has finished matching, or at start when picture backup is
     * disabled; read together with videoFinish to decide when to report completion.
     */
    private boolean picFinish = false;
    /**
     * Same role as picFinish for the video pass.
     */
    private boolean videoFinish = false;
    /**
     * Set by getCloudPictureVideo when a listing fails, but only when a listener is set;
     * checkAlbumFolder then stops walking folders and never sets its finish flag, so onCompleted
     * does not follow onFailed.
     */
    private boolean bBreak = false;

    /**
     * Flags for disabled kinds are set here, before the final check; when both kinds are disabled
     * the check passes at once and the listener receives null rather than a list.
     */
    public void start() {
        if (SharedPreferencesUtils.getPicBackupEnable()) {
            scanPicture();
        } else {
            picFinish = true;
        }
        if (SharedPreferencesUtils.getVideoBackupEnable()) {
            scanVideo();
        } else {
            videoFinish = true;
        }

        if (picFinish && videoFinish && onScanCompletedListener != null)
            onScanCompletedListener.onCompleted(null);
    }

    private void scanPicture() {
        MyLog.show("ScanPicVideoBackup", "开始照片扫描");
        MediaReader mReader = new MediaReader(MyApplication.getInstance(), null, null, AlbumActivity.sDurationFilter, true);
        // FUNCTION_CHOICE_IMAGE limits the read to images; the callback receives the folders and
        // passes them on for matching against the picture backup paths.
        MediaReadTask task = new MediaReadTask(Album.FUNCTION_CHOICE_IMAGE, null, mReader, new MediaReadTask.Callback() {
            @Override
            public void onScanCallback(ArrayList<AlbumFolder> albumFolders, ArrayList<AlbumFile> currentAlbumFiles) {
                Gson gson = new Gson();
                MyLog.show("ScanPicVideoBackup", "照片扫描完成：" + gson.toJson(albumFolders));

                // The picture tag makes checkAlbumFolder use the picture backup paths and set
                // picFinish.
                checkAlbumFolder("照片", albumFolders);
            }
        });
        task.execute();
    }

    private void scanVideo() {
        MyLog.show("ScanPicVideoBackup", "开始视频扫描");
        MediaReader mReader = new MediaReader(MyApplication.getInstance(), null, null, AlbumActivity.sDurationFilter, true);
        // Same read as scanPicture but with FUNCTION_CHOICE_VIDEO, so only videos are listed.
        MediaReadTask task = new MediaReadTask(Album.FUNCTION_CHOICE_VIDEO, null, mReader, new MediaReadTask.Callback() {
            @Override
            public void onScanCallback(ArrayList<AlbumFolder> albumFolders, ArrayList<AlbumFile> currentAlbumFiles) {
                Gson gson = new Gson();
                MyLog.show("ScanPicVideoBackup", "视频扫描完成：" + gson.toJson(albumFolders));

                // Any tag other than the picture one makes checkAlbumFolder use the video paths
                // and set videoFinish.
                checkAlbumFolder("视频", albumFolders);
            }
        });
        task.execute();
    }

    /**
     * Work moves to a new thread because each matched folder costs a blocking network call, and
     * possibly MD5 work for every file in it.
     */
    private void checkAlbumFolder(String type, ArrayList<AlbumFolder> albumFolders) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                MyLog.show("ScanPicVideoBackup", "相册匹配开始：" + type);

                // The first scanned folder is dropped before matching, so it is never compared
                // with the backup paths; an empty folder list is left as it is.
                if (albumFolders.size() > 0) {
                    albumFolders.remove(0);
                }
                ArrayList<AlbumFile> albumFiles = new ArrayList<AlbumFile>();

                ArrayList<SaveCloudPathEntity> saveCloudPathEntities;

                Gson gson = new Gson();

                if (type.equals("照片")) {
                    saveCloudPathEntities = SharedPreferencesUtils.getPicBackupPath();
                } else {
                    saveCloudPathEntities = SharedPreferencesUtils.getVideoBackupPath();
                }

                // Each local folder is compared with every saved path by exact, case-sensitive
                // name, so a folder named in two saved paths is checked against both cloud
                // folders.
                for (AlbumFolder albumFolder : albumFolders) {
                    for (SaveCloudPathEntity toCheckFolder : saveCloudPathEntities) {
                        // A null folder, folder name, saved path or album name ends the thread
                        // here, before this kind's finish flag is set.
                        if (albumFolder == null || albumFolder.getName() == null || toCheckFolder == null || toCheckFolder.getAlbum() == null) {
                            return;
                        }
                        if (albumFolder.getName().equals(toCheckFolder.getAlbum())) {
                            //相册名称一样，该相册需要备份，查询该相册在网盘中是否有相同的文件
                            MyLog.show("ScanPicVideoBackup", "待检测相册：" + gson.toJson(toCheckFolder));
                            MyLog.show("ScanPicVideoBackup", "待检测相册2：" + gson.toJson(albumFolder));

                            // Blocks until the cloud listing is fetched and compared; any tasks it
                            // creates are added to list directly.
                            getCloudPictureVideo(toCheckFolder.getCloud(), albumFolder);

                            //扫描失败时结束，不再回调完成
                            if (bBreak) {
                                return;
                            }
                        }
                    }
                }
                // Set even when no folder matched, so an empty selection still counts as done.
                // The lock makes the second of the two scans, and only it, see both flags set.
                synchronized (ScanPicVideoBackup.this) {
                    if (type.equals("照片")) {
                        picFinish = true;
                    } else {
                        videoFinish = true;
                    }

                    if (picFinish && videoFinish && onScanCompletedListener != null)
                        onScanCompletedListener.onCompleted(list);
                }
            }
        }).start();


    }

    public interface OnScanCompletedListener {
        void onCompleted(ArrayList<UploadTask> list);

        void onFailed();
    }

    /**
     * Read by both scan threads without a lock.
     */
    private OnScanCompletedListener onScanCompletedListener;

    public void setOnScanCompletedListener(OnScanCompletedListener onScanCompletedListener) {
        this.onScanCompletedListener = onScanCompletedListener;
    }

    /**
     * number identifies the cloud backup folder; it goes into the listing URL and becomes the
     * target of every task created here. OkHttp's execute is synchronous, so the calling thread
     * waits for the response.
     */
    private void getCloudPictureVideo(String number, AlbumFolder albumFolder) {
        try {
            MyLog.show("ScanPicVideoBackup", "获取云端照片、视频相册的数据：" + albumFolder.getName());

            String url = Config.SERVER + "/api/v2/folder/content/" + number + "?disk_type=backup&is_rec=false&is_star=false&category=all";
            OkHttpClient okHttpClient = new OkHttpClient();

            Request request = new Request.Builder()
                    .addHeader("X-auth-token", SharedPreferencesUtils.getToken())
                    .url(url)
                    .get()
                    .build();
            //同步访问网络
            Response response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                String msg = response.body().string();
                MyLog.show("ScanPicVideoBackup", "获取云端相册结果：" + msg);

                JSONObject jsonResult = new JSONObject(msg);
                String status = jsonResult.getString("status_code");
                String message = jsonResult.getString("message");

                // A body such as {"status_code":"200","entity":null} still counts as a failure,
                // just as an HTTP error does; without a listener bBreak stays false and the folder
                // loop goes on.
                if (!status.equals("200") || jsonResult.isNull("entity")) {
                    if (onScanCompletedListener != null) {
                        bBreak = true;
                        onScanCompletedListener.onFailed();
                    }
                    return;
                }
                String entity = jsonResult.getString("entity");
                MyLog.show("ScanPicVideoBackup", "获取云端相册的数据：" + entity);

                Gson gson = new Gson();
                // The entity string is itself JSON whose datas array holds the cloud file records,
                // parsed into the private FileListEntity.
                FileListEntity fileListEntity = gson.fromJson(entity, FileListEntity.class);
                ArrayList<FileInfoEntity> fileInfoEntities = fileListEntity.getDatas();

                //判断文件是否已在备份列表里
                for (AlbumFile albumFile : albumFolder.getAlbumFiles()) {
                    //本地文件是否存在
                    File file = new File(albumFile.getPath());
                    // Files the media store lists but that no longer exist on disk are skipped
                    // without a task.
                    if (!file.exists()) {
                        continue;
                    }

                    boolean same = false;
                    // Every cloud record is checked, so a name matching several records runs the
                    // hash comparison once per match.
                    for (FileInfoEntity fileInfoEntity : fileInfoEntities) {
                        //文件名字比对
                        File file1 = new File(albumFile.getPath());
                        // Cloud records keep the name and extension apart: name "IMG_1" with
                        // file_ext "jpg" gives "IMG_1.jpg", which must equal the local file name
                        // exactly, case included.
                        String fileName = fileInfoEntity.getName() + "." + fileInfoEntity.getFile_ext();
                        if (file1.getName().equals(fileName)) {
                            //名字一样，可能是一样的文件，计算hash比对
                            compareCloudMD5(number, fileInfoEntity, albumFile);
                            // Once a name matches, no task is made here; compareCloudMD5 alone
                            // decides whether the file is queued.
                            same = true;
                        }
                    }
                    if (!same) {
                        //云端在相同目录文件不存在，需要备份该文件
                        File file2 = new File(albumFile.getPath());
                        // A new task starts with status "0", zero uploaded bytes and zero time,
                        // aimed at the backup disk and this cloud folder.
                        UploadTask uploadTask = new UploadTask();
                        uploadTask.setFileName(file2.getName());
                        uploadTask.setFilePath(file2.getPath());
                        uploadTask.setFileSize(file2.length());
                        uploadTask.setDiskType("backup");
                        uploadTask.setNumber(number);
                        uploadTask.setStatus("0");
                        uploadTask.setUploadSize(0);
                        uploadTask.setSpendTime(0);
                        synchronized (list) {
                            list.add(uploadTask);
                        }
                    }
                }

            } else {
                if (onScanCompletedListener != null) {
                    bBreak = true;
                    onScanCompletedListener.onFailed();
                }
                return;
            }
        } catch (Exception e) {
            // Any exception, such as a network error or a missing JSON key, takes the same
            // onFailed path.
            String message = e.getMessage();
            if (onScanCompletedListener != null) {
                bBreak = true;
                onScanCompletedListener.onFailed();
            }
        }
    }

    /**
     * Gson target for the listing entity; its field names must match the JSON keys total and
     * datas.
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
     * Builds the fingerprint the cloud stores for this file and compares it, ignoring case, with
     * the record's hash; a mismatch queues an upload task. The fingerprint is cached in the
     * database under the whole-file MD5, so a later scan of unchanged content skips the chunk
     * hashing.
     */
    private void compareCloudMD5(String number, FileInfoEntity fileInfoEntity, AlbumFile albumFile) {
        //对比云端文件的hash和手机图片文件的hash是否相同

        File file1 = new File(albumFile.getPath());
        // Because the key is the content MD5, renamed copies of the same content share one cache
        // entry.
        String id = MD5Util.getFileMD5(file1);
        String CloudMD5 = new DBService(MyApplication.getInstance()).getCloudMD5(id);
        MyLog.show("ScanPicVideoBackup", "DB获得的CloudMD5：" + CloudMD5);

        if (CloudMD5 == null) {
            StringBuilder MD5Code = new StringBuilder();
            File file = null;

            String fingerprint;
            ArrayList<String> md5Array = new ArrayList<>();
            // getSplitFile gives the chunk count for the configured chunk size; chunk i is then
            // read from the path getSubFileName builds for index i.
            int chunkCount = DocumentManagement.getSplitFile(file1, SharedPreferencesUtils.getChunkSize());
            if (chunkCount > 1) {
                //文件分块
                for (int i = 0; i < chunkCount; i++) {
                    //获取分块文件名
                    String subFileName = StringUtils.getSubFileName(i, file1.getPath());

                    file = new File(subFileName);
                    //计算分块文件的MD5值
                    String md5 = DocumentManagement.getFileMD5(file);
                    System.out.println("md5--" + file.getName() + "==" + md5);

                    MD5Code.append(md5);
                    md5Array.add(md5);
                }
                // With three chunks whose MD5s are a, b and c, the fingerprint is the string abc
                // before the storage step.
                fingerprint = MD5Code.toString();
            } else {
                fingerprint = MD5Util.getFileMD5(file1);
            }

            // Same encoding as UploadHttpUtils.getUploadAddress: OpenStack hashes the string
            // again, so a one-chunk file ends as the MD5 of its MD5 hex; MOSS gives getMD5_MOSS of
            // the chunk MD5s plus "-3" for three chunks but keeps the plain file MD5 for one
            // chunk; any other storage gives an empty string.
            if ("OpenStack".equalsIgnoreCase(SharedPreferencesUtils.getStorage())) {
                fingerprint = MD5Util.encodeByMD5(fingerprint);
            } else if ("MOSS".equalsIgnoreCase(SharedPreferencesUtils.getStorage())) {
                if (chunkCount > 1) {
                    fingerprint = MD5Util.getMD5_MOSS(md5Array) + "-" + chunkCount;
                }
            } else {
                fingerprint = "";
            }
            CloudMD5 = fingerprint;

            MyLog.show("ScanPicVideoBackup", "计算获得的CloudMD5：" + CloudMD5);

            //写入数据库
            new DBService(MyApplication.getInstance()).addCloudFileMD5(id, CloudMD5, file1.getName());

            // On a cache miss the entry is written before the comparison, so it is stored whether
            // or not the hashes match.
            if (!CloudMD5.equalsIgnoreCase(fileInfoEntity.getHash())) {
                File file2 = new File(albumFile.getPath());
                UploadTask uploadTask = new UploadTask();
                uploadTask.setFileName(file2.getName());
                uploadTask.setFilePath(file2.getPath());
                uploadTask.setFileSize(file2.length());
                uploadTask.setDiskType("backup");
                uploadTask.setNumber(number);
                uploadTask.setStatus("0");
                uploadTask.setUploadSize(0);
                uploadTask.setSpendTime(0);
                synchronized (list) {
                    list.add(uploadTask);
                }
            }

        } else {
            // On a cache hit the stored fingerprint is compared the same way, and no chunks are
            // read.
            if (!CloudMD5.equalsIgnoreCase(fileInfoEntity.getHash())) {
                File file2 = new File(albumFile.getPath());
                UploadTask uploadTask = new UploadTask();
                uploadTask.setFileName(file2.getName());
                uploadTask.setFilePath(file2.getPath());
                uploadTask.setFileSize(file2.length());
                uploadTask.setDiskType("backup");
                uploadTask.setNumber(number);
                uploadTask.setStatus("0");
                uploadTask.setUploadSize(0);
                uploadTask.setSpendTime(0);
                synchronized (list) {
                    list.add(uploadTask);
                }
            }
        }
    }
}
