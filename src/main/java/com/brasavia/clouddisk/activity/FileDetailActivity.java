/*
 * Shows the properties of one cloud-disk file or folder. onCreate takes the item's number and type
 * from the intent and calls getFileDetail, which shows a loading overlay and sends a GET to
 * /api/v2/fileOrFolder/info/{number} with type as a parameter. On success the JSON is parsed into
 * FileDetailEntity, the overlay is hidden and the views are filled. Folders get the folder icon, a
 * size and file and folder counts. Files get a size, a type label from file_type and an icon
 * chosen from the name's extension. The location line is built from the disk type and the parent
 * path.
 */
package com.brasavia.clouddisk.activity;

import com.brasavia.Config;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.entity.FileDetailEntity;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.utils.CacheManageUtil;

import okhttp3.Call;

/**
 * 文件、文件夹详情
 */

public class FileDetailActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout llBack;
    private ImageView ivFolderType;
    private TextView tvFolderName;
    private TextView tvFileSize;
    private TextView tvFileType;
    private TextView tvPosition;
    private TextView tvDate;
    private TextView tvFileCount;
    private LinearLayout llFileCount;
    private RelativeLayout rlNoData;
    private TextView tvNoData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_detail);
        Intent intent = getIntent();
        // Both extras are passed on unchanged; a missing one arrives as null.
        String number = intent.getStringExtra("number");
        String type = intent.getStringExtra("type");
        llBack = (LinearLayout) findViewById(R.id.llBack);
        ivFolderType = (ImageView) findViewById(R.id.ivFolderType);
        tvFolderName = (TextView) findViewById(R.id.tvFolderName);
        tvFileSize = (TextView) findViewById(R.id.tvFileSize);
        tvFileType = (TextView) findViewById(R.id.tvFileType);
        tvPosition = (TextView) findViewById(R.id.tvPosition);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvFileCount = (TextView) findViewById(R.id.tvFileCount);
        llFileCount = (LinearLayout) findViewById(R.id.llFileCount);
        rlNoData = (RelativeLayout) findViewById(R.id.rlNoData);
        tvNoData = (TextView) findViewById(R.id.tvNoData);
        llBack.setOnClickListener(this);
        getFileDetail(number, type);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBack:
                finish();
                break;
        }
    }

    public void getFileDetail(String number, String type) {
        // The overlay stays up with the loading text until onSuccess hides it; nothing in this
        // method hides it when the request does not succeed.
        rlNoData.setVisibility(View.VISIBLE);
        tvNoData.setText("加载中…");
        // The number becomes a path segment, e.g. "123" gives SERVER +
        // "/api/v2/fileOrFolder/info/123".
        String url = Config.SERVER + "/api/v2/fileOrFolder/info/" + number;
        new OkHttpRequest.Builder()
                .url(url)
                .addRequestParams("type", type)
                .get(new BaseNetCallBack(this) {
                    @Override
                    public void onSuccess(Call call, String json) {
                        FileDetailEntity fileDetailEntity = new Gson().fromJson(json, FileDetailEntity.class);
                        rlNoData.setVisibility(View.GONE);

                        // Any type other than "folder" is treated as a file, and the count row is
                        // hidden in that branch.
                        if (fileDetailEntity.getType().equals("folder")) {
                            ivFolderType.setImageResource(R.mipmap.content_folder_icon);
                            tvFolderName.setText(fileDetailEntity.getName());
                            tvFileType.setText("文件夹");
                            // folder_size arrives as a string and is parsed with Long.parseLong,
                            // which throws NumberFormatException unless it is a plain decimal
                            // integer; e.g. "2048" reaches getFormatSize as 2048. The file branch
                            // parses bytes the same way.
                            tvFileSize.setText(CacheManageUtil.getFormatSize(Long.parseLong(fileDetailEntity.getFolder_size())));
                            llFileCount.setVisibility(View.VISIBLE);
                            tvFileCount.setText("共包含" + fileDetailEntity.getFolder_file_count() + "个文件，" + fileDetailEntity.getFolder_count() + "个文件夹");
                        } else {
                            // The displayed name joins name and file_ext with a dot, e.g. "report"
                            // and "pdf" give "report.pdf".
                            tvFolderName.setText(fileDetailEntity.getName() + "." + fileDetailEntity.getFile_ext());
                            tvFileSize.setText(CacheManageUtil.getFormatSize(Long.parseLong(fileDetailEntity.getBytes())));
                            llFileCount.setVisibility(View.GONE);

                            // The label comes from the server's file_type, separately from the
                            // icon chosen below from the extension, so the two are decided
                            // independently.
                            if (fileDetailEntity.getFile_type().equals("video")) {
                                tvFileType.setText("视频");
                            } else if (fileDetailEntity.getFile_type().equals("music")) {
                                tvFileType.setText("音乐");
                            } else if (fileDetailEntity.getFile_type().equals("image")) {
                                tvFileType.setText("图片");
                            } else if (fileDetailEntity.getFile_type().equals("document")) {
                                tvFileType.setText("文档");
                            } else {
                                tvFileType.setText("其他");
                            }

                            String fileName = fileDetailEntity.getName() + "." + fileDetailEntity.getFile_ext();
                            // Icons are chosen by the end of the full name, testing video, music,
                            // image, Word, Excel, PowerPoint, PDF, archive and text in that order.
                            // Only all-lowercase or all-uppercase suffixes match, so "clip.MP4"
                            // gets the video icon while "clip.Mp4" falls through to the "other"
                            // icon.
                            if (fileName.endsWith("mp4") || fileName.endsWith("MP4") || fileName.endsWith("rmvb") || fileName.endsWith("RMVB")
                                    || fileName.endsWith("avi") || fileName.endsWith("AVI") || fileName.endsWith("3gp") || fileName.endsWith("3GP")
                                    || fileName.endsWith("rm") || fileName.endsWith("RM") || fileName.endsWith("mkv") || fileName.endsWith("MKV")
                                    || fileName.endsWith("flv") || fileName.endsWith("FLV") || fileName.endsWith("mov") || fileName.endsWith("MOV")
                            ) {
                                ivFolderType.setImageResource(R.mipmap.content_video_icon);
                            } else if (fileName.endsWith("mp3") || fileName.endsWith("MP3") || fileName.endsWith("wav") || fileName.endsWith("WAV")
                                    || fileName.endsWith("aac") || fileName.endsWith("AAC") || fileName.endsWith("wma") || fileName.endsWith("WMA")
                                    || fileName.endsWith("flac") || fileName.endsWith("FLAC") || fileName.endsWith("ogg") || fileName.endsWith("OGG")
                                    || fileName.endsWith("amr") || fileName.endsWith("AMR")
                            ) {
                                ivFolderType.setImageResource(R.mipmap.content_music_icon);
                            } else if (fileName.endsWith("jpg") || fileName.endsWith("JPG") || fileName.endsWith("jpeg") || fileName.endsWith("JPEG")
                                    || fileName.endsWith("gif") || fileName.endsWith("GIF") || fileName.endsWith("png") || fileName.endsWith("PNG")
                                    || fileName.endsWith("bmp") || fileName.endsWith("BMP")
                            ) {
                                ivFolderType.setImageResource(R.mipmap.content_picture_icon);
                            } else if (fileName.endsWith("doc") || fileName.endsWith("DOC") || fileName.endsWith("docx") || fileName.endsWith("DOCX")) {
                                ivFolderType.setImageResource(R.mipmap.content_word_icon);
                            } else if (fileName.endsWith("xls") || fileName.endsWith("XLS") || fileName.endsWith("xlsx") || fileName.endsWith("XLSX")) {
                                ivFolderType.setImageResource(R.mipmap.content_xls_icon);
                            } else if (fileName.endsWith("ppt") || fileName.endsWith("PPT") || fileName.endsWith("pptx") || fileName.endsWith("PPTX")) {
                                ivFolderType.setImageResource(R.mipmap.content_ppt_icon);
                            } else if (fileName.endsWith("pdf") || fileName.endsWith("PDF")) {
                                ivFolderType.setImageResource(R.mipmap.content_pdf_icon);
                            } else if (fileName.endsWith("zip") || fileName.endsWith("ZIP") || fileName.endsWith("7z") || fileName.endsWith("7Z")
                                    || fileName.endsWith("rar") || fileName.endsWith("RAR")) {
                                ivFolderType.setImageResource(R.mipmap.content_zip_icon);
                            } else if (fileName.endsWith("txt") || fileName.endsWith("TXT")) {
                                ivFolderType.setImageResource(R.mipmap.content_txt_icon);
                            } else {
                                ivFolderType.setImageResource(R.mipmap.content_other_icon);
                            }
                        }

                        // A disk_type other than "cloud" or "backup" leaves the root name empty,
                        // so the location then shows only the parent path.
                        String rootName = "";
                        if(fileDetailEntity.getDisk_type().equals("cloud")){
                            rootName = "我的云盘";
                        } else if(fileDetailEntity.getDisk_type().equals("backup")){
                            rootName = "我的备份盘";
                        }

                        // Parent number "0" marks an item at the disk's root, so only the root
                        // name is shown. Otherwise getParent_path_name() is appended right after
                        // the root name with nothing inserted between them.
                        if(fileDetailEntity.getParent_number().equals("0")){
                            tvPosition.setText(rootName);
                        } else {
                            tvPosition.setText(rootName+ fileDetailEntity.getParent_path_name());
                        }
                        // The date string is shown exactly as received, with no parsing or
                        // reformatting.
                        tvDate.setText(fileDetailEntity.getLast_update_date());
                    }
                });
    }
}
