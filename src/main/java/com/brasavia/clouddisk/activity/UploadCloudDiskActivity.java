/*
 * Lets the user pick local files of one category and hands their paths to SelectContent2Activity.
 * Photos and videos come from the ImagePicker library, music and documents from
 * SelectNativeFileActivity with a mediaType extra, and other files from SelectFolderActivity. Each
 * launch uses its own request code. onActivityResult uses that code to decide which result key to
 * read: "selectItems" from the image picker, or "paths" from the local screens. It then starts the
 * next screen.
 */
package com.brasavia.clouddisk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.utils.GlideLoader;
import com.lcw.library.imagepicker.ImagePicker;
import com.lcw.library.imagepicker.manager.SelectionManager;

import java.util.ArrayList;

/**
 * 上传到云盘页面
 */

public class UploadCloudDiskActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The back button plus one entry per file category; onClick dispatches each of them.
     */
    private LinearLayout llBack, llVideo, llMusic, llDoc, llPicture, llOther;

    /**
     * These request codes must stay distinct, because onActivityResult tells the five pickers
     * apart only by their values.
     */
    private static final int PICK_VIDEO_REQUEST_CODE = 8193;//选择视频
    private static final int PICK_PHOTO_REQUEST_CODE = 8194;//选择图片
    private static final int PICK_MUSIC_REQUEST_CODE = 8195;//选择音乐
    private static final int PICK_DOC_REQUEST_CODE = 8196;//选择文档
    private static final int PICK_OTHER_REQUEST_CODE = 8197;//选择其它

    private String diskType = "cloud";
    private String number = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_cloud_disk);

        llBack = (LinearLayout) findViewById(R.id.llBack);
        llVideo = (LinearLayout) findViewById(R.id.llVideo);
        llMusic = (LinearLayout) findViewById(R.id.llMusic);
        llDoc = (LinearLayout) findViewById(R.id.llDoc);
        llPicture = (LinearLayout) findViewById(R.id.llPicture);
        llOther = (LinearLayout) findViewById(R.id.llOther);

        llBack.setOnClickListener(this);
        llVideo.setOnClickListener(this);
        llMusic.setOnClickListener(this);
        llDoc.setOnClickListener(this);
        llPicture.setOnClickListener(this);
        llOther.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llBack:
                finish();
                break;
            case R.id.llVideo://视频
                getVideo();
                break;
            case R.id.llMusic://音乐
                getMusic();
                break;
            case R.id.llDoc://文档
                getDocument();
                break;
            case R.id.llPicture://照片
                getPhotoFromAlbums();
                break;
            case R.id.llOther://其它
                getOther();
                break;
        }
    }

    /**
     * 照片选择器
     */
    private void getPhotoFromAlbums() {
        // Clears the picker's shared selection singleton, so that items chosen in an earlier pick
        // do not carry into this one.
        SelectionManager.getInstance().removeAll();
        // Photo-only picker with the camera enabled, allowing at most nine items; the result
        // returns under "selectItems" with PICK_PHOTO_REQUEST_CODE.
        ImagePicker.getInstance()
                .setTitle("照片")//设置标题
                .showCamera(true)//设置是否显示拍照按钮
                .showImage(true)//设置是否展示图片
                .showVideo(false)//设置是否展示视频
                .setSingleType(true)//设置图片视频不能同时选择
                .setMaxCount(9)//设置最大选择图片数目
                .setImageLoader(new GlideLoader())//设置自定义图片加载器
                .start(UploadCloudDiskActivity.this, PICK_PHOTO_REQUEST_CODE);
    }

    /**
     * 打开音乐
     */
    private void getMusic() {
        // Music is chosen through the local file screen, and its result arrives under the "paths"
        // extra.
        Intent intent = new Intent(UploadCloudDiskActivity.this, SelectNativeFileActivity.class);
        intent.putExtra("mediaType", SelectNativeFileActivity.MUSIC);
        startActivityForResult(intent, PICK_MUSIC_REQUEST_CODE);
    }

    /**
     * 视频选择器
     */
    private void getVideo() {
        SelectionManager.getInstance().removeAll();
        // The same picker configured for video only; its result comes back with
        // PICK_VIDEO_REQUEST_CODE.
        ImagePicker.getInstance()
                .setTitle("视频")//设置标题
                .showCamera(true)//设置是否显示拍照按钮
                .showImage(false)//设置是否展示图片
                .showVideo(true)//设置是否展示视频
                .setSingleType(true)//设置图片视频不能同时选择
                .setMaxCount(9)//设置最大选择数目
                .setImageLoader(new GlideLoader())//设置自定义图片加载器
                .start(UploadCloudDiskActivity.this, PICK_VIDEO_REQUEST_CODE);
    }

    /**
     * 打开文档
     */
    private void getDocument() {
        Intent intent = new Intent(UploadCloudDiskActivity.this, SelectNativeFileActivity.class);
        intent.putExtra("mediaType", SelectNativeFileActivity.DOCUMENT);
        startActivityForResult(intent, PICK_DOC_REQUEST_CODE);
    }


    /**
     * 打开文件夹选择器
     */
    private void getOther() {
        // Passes downloadPos as false to the folder screen; the chosen paths return under "paths".
        Intent intent = new Intent(UploadCloudDiskActivity.this, SelectFolderActivity.class);
        intent.putExtra("downloadPos", false);
        startActivityForResult(intent, PICK_OTHER_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks end here, so nothing is forwarded for those results.
        if (resultCode != RESULT_OK) {
            return;
        }
        ArrayList<String> photoPathList = null;//本地照片列表
        ArrayList<String> videoPathList = null;//本地视频列表
        ArrayList<String> musicPathList = null;//本地音乐列表
        ArrayList<String> docPathList = null;//本地文档列表
        ArrayList<String> otherPathList = null;//本地其它列表

        // A given request code matches only one of these branches, so at most one list is filled
        // and the others stay null.
        if (requestCode == PICK_PHOTO_REQUEST_CODE) {//照片
            photoPathList = data.getStringArrayListExtra("selectItems");
        }
        if (requestCode == PICK_VIDEO_REQUEST_CODE) {//视频
            videoPathList = data.getStringArrayListExtra("selectItems");
        }
        if (requestCode == PICK_MUSIC_REQUEST_CODE) {//音乐
            musicPathList = data.getStringArrayListExtra("paths");
        }
        if (requestCode == PICK_DOC_REQUEST_CODE) {//文档
            docPathList = data.getStringArrayListExtra("paths");
        }
        if (requestCode == PICK_OTHER_REQUEST_CODE) {//其它
            otherPathList = data.getStringArrayListExtra("paths");
        }

        // 取与请求码对应的已选文件列表
        ArrayList<String> filePathList = requestCode == PICK_OTHER_REQUEST_CODE ? otherPathList
                : requestCode == PICK_DOC_REQUEST_CODE ? docPathList
                : requestCode == PICK_MUSIC_REQUEST_CODE ? musicPathList
                : requestCode == PICK_VIDEO_REQUEST_CODE ? videoPathList
                : photoPathList;

        // For example, a document pick returns with 8196, so filePathList becomes docPathList and
        // those paths go out under "filePaths". Any other code falls through to photoPathList,
        // which is null unless the code was 8194.
        Intent intent = new Intent(UploadCloudDiskActivity.this, SelectContent2Activity.class);
        intent.putExtra("filePaths", filePathList);
        startActivity(intent);
    }


}
