/*
 * Lists finished downloads with a type icon, the full name (name plus extension), size, finish
 * date and a selection mark, and opens a preview when a row is tapped. A row tap branches on the
 * task's file type and extension. Video and music open the player with a path built from the
 * download path, name and extension; images pass through the shared images list into the image
 * previewer; pdf files open in the pdf viewer. Documents trigger a server request whose answer
 * decides whether a web preview opens. Selection taps toggle the DownloadTask in place, redraw the
 * list and notify the listener.
 */
package com.brasavia.adapter;

import com.brasavia.Config;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cc.shinichi.library.ImagePreview;

import com.google.gson.Gson;
import com.brasavia.MyApplication;
import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.activity.FilePreviewActivity;
import com.brasavia.clouddisk.activity.PDFPreviewActivity;
import com.brasavia.clouddisk.activity.VideoPlayerActivity;
import com.brasavia.entity.DownloadTask;
import com.brasavia.entity.FilePreviewEntity;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.MyLog;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.utils.CacheManageUtil;
import com.brasavia.utils.ToastUtil;

import java.util.ArrayList;

import okhttp3.Call;

public class FileDownloadedAdapter extends RecyclerView.Adapter<FileDownloadedAdapter.ViewHolder> {
    /**
     * Held by reference; getItemCount does not check it for null, so the constructor must be given
     * a non-null list.
     */
    private ArrayList<DownloadTask> downloadTasks;
    private OnItemClickListener onItemClickListener;
    /**
     * Working list for the image previewer: each image tap clears it and adds that one path before
     * lookPhoto runs.
     */
    public ArrayList<String> images = new ArrayList<>();

    /**
     * Fired after a task's select flag has been toggled; no position or task is passed.
     */
    public interface OnItemClickListener {
        void onSelect();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rlItem;
        public ImageView ivFolderType;
        public TextView tvFolderName;
        public TextView tvCreateTime;
        public TextView tvFileSize;
        public RelativeLayout rlSelect;
        public ImageView ivSelect;

        public ViewHolder(View view) {
            super(view);
            rlItem = (RelativeLayout) view.findViewById(R.id.rlItem);
            ivFolderType = (ImageView) view.findViewById(R.id.ivFolderType);
            tvFolderName = (TextView) view.findViewById(R.id.tvFolderName);
            tvCreateTime = (TextView) view.findViewById(R.id.tvCreateTime);
            tvFileSize = (TextView) view.findViewById(R.id.tvFileSize);
            rlSelect = (RelativeLayout)view.findViewById(R.id.rlSelect);
            ivSelect = (ImageView)view.findViewById(R.id.ivSelect);
        }
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_folder_content, parent, false);
        // Logs a fixed message each time a row view is inflated.
        MyLog.show("FileDownloadedAdapter","0");
        final ViewHolder holder = new ViewHolder(view);
        holder.rlSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // Only NO_POSITION is filtered here; any other position is used directly as a list
                // index.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                DownloadTask downloadTask = downloadTasks.get(position);
                if (downloadTask.isSelect()) {
                    downloadTask.setSelect(false);
                } else {
                    downloadTask.setSelect(true);
                }
                // Redraws every row so that all selection marks match the flags in the list.
                notifyDataSetChanged();
                if (onItemClickListener != null) {
                    onItemClickListener.onSelect();
                }
            }
        });
        holder.rlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                DownloadTask downloadTask = downloadTasks.get(position);
                // Branch order matters: a task typed "image" with a pdf extension opens in the
                // image previewer, and the pdf check runs before "document", so a pdf typed as a
                // document opens locally instead of querying the server.
                if(downloadTask.getFileType().equals("video")) {
                    Intent intent = new Intent(v.getContext(), VideoPlayerActivity.class);
                    // The path is download path + "/" + name + "." + extension, e.g. "/sdcard/dl",
                    // "report" and "mp4" give "/sdcard/dl/report.mp4"; the music branch starts the
                    // same player with type 2 instead of 0.
                    intent.putExtra("videoPath", downloadTask.getDownloadPath() + "/" + downloadTask.getFileName() + "."+downloadTask.getFileExt());
                    intent.putExtra("fileName", downloadTask.getFileName() + "."+downloadTask.getFileExt());
                    intent.putExtra("type",0);
                    v.getContext().startActivity(intent);
                }else if(downloadTask.getFileType().equals("music")){
                    Intent intent = new Intent(v.getContext(), VideoPlayerActivity.class);
                    intent.putExtra("videoPath", downloadTask.getDownloadPath() + "/" + downloadTask.getFileName() +"."+ downloadTask.getFileExt());
                    intent.putExtra("fileName", downloadTask.getFileName() + "."+downloadTask.getFileExt());
                    intent.putExtra("type",2);
                    v.getContext().startActivity(intent);
                }else if(downloadTask.getFileType().equals("image")){
                    images.clear();
                    images.add(downloadTask.getDownloadPath() + "/" + downloadTask.getFileName() +"."+ downloadTask.getFileExt());
                    // Index 0 is the only entry, because images was just cleared and given one
                    // path.
                    lookPhoto(v.getContext(),0);
                }else if(downloadTask.getFileExt().equalsIgnoreCase("pdf")){
                    Intent intent = new Intent(v.getContext(), PDFPreviewActivity.class);
                    intent.putExtra("filePath", downloadTask.getDownloadPath() + "/" + downloadTask.getFileName() +"."+ downloadTask.getFileExt());
                    v.getContext().startActivity(intent);
                }else if(downloadTask.getFileType().equals("document")){
                    // A document is not opened from the local file; only its file number is sent,
                    // and the server's answer decides what opens.
                    getPreviewUrl(v.getContext(),downloadTask.getFileNumber());
                }else {
                    // Any type and extension not matched above gets a toast and opens nothing.
                    ToastUtil.showShortToast(MyApplication.getInstance(),"不支持预览");
                }
            }
        });

        return holder;
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DownloadTask downloadTask = downloadTasks.get(position);
        // Serializes the whole task to JSON and logs it on every bind, including each rebind after
        // notifyDataSetChanged.
        MyLog.show("FileDownloadedAdapter",new Gson().toJson(downloadTask));

        // The same dotted name feeds the icon match and the displayed name, so a task with an
        // empty extension displays as "report." and gets the other icon.
        String filename = downloadTask.getFileName() +"."+ downloadTask.getFileExt();
        // Suffixes match only in all-lower or all-upper case and are tried in order, so "a.DOCX"
        // gets the word icon and "a.Docx" the other icon.
        if (filename.endsWith("mp4")||filename.endsWith("MP4")||filename.endsWith("rmvb")||filename.endsWith("RMVB")||filename.endsWith("avi")
        ||filename.endsWith("AVI")||filename.endsWith("3gp")||filename.endsWith("3GP")||filename.endsWith("rm")||filename.endsWith("RM")
        ||filename.endsWith("mkv")||filename.endsWith("MKV")||filename.endsWith("flv")||filename.endsWith("FLV")
        ||filename.endsWith("mov")||filename.endsWith("MOV")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_video_icon);
        }else if (filename.endsWith("mp3")||filename.endsWith("MP3")||filename.endsWith("wav")||filename.endsWith("WAV")
                ||filename.endsWith("aac")||filename.endsWith("AAC")||filename.endsWith("wma")||filename.endsWith("WMA")
                ||filename.endsWith("flac")||filename.endsWith("FLAC")||filename.endsWith("ogg")||filename.endsWith("OGG")
                ||filename.endsWith("amr")||filename.endsWith("AMR")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_music_icon);
        }else if (filename.endsWith("jpg")||filename.endsWith("JPG")||filename.endsWith("jpeg")||filename.endsWith("JPEG")
                ||filename.endsWith("gif")||filename.endsWith("GIF")||filename.endsWith("png")||filename.endsWith("PNG")
                ||filename.endsWith("bmp")||filename.endsWith("BMP")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_picture_icon);
        }else if (filename.endsWith("doc")||filename.endsWith("DOC")||filename.endsWith("docx")||filename.endsWith("DOCX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_word_icon);
        }else if (filename.endsWith("xls")||filename.endsWith("XLS")||filename.endsWith("xlsx")||filename.endsWith("XLSX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_xls_icon);
        }else if (filename.endsWith("ppt")||filename.endsWith("PPT")||filename.endsWith("pptx")||filename.endsWith("PPTX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_ppt_icon);
        }else if (filename.endsWith("pdf")||filename.endsWith("PDF")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_pdf_icon);
        }else if (filename.endsWith("zip")||filename.endsWith("ZIP")||filename.endsWith("7z")||filename.endsWith("7Z")
                ||filename.endsWith("rar")||filename.endsWith("RAR")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_zip_icon);
        }else if (filename.endsWith("txt")||filename.endsWith("TXT")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_txt_icon);
        }else {
            holder.ivFolderType.setImageResource(R.mipmap.content_other_icon);
        }
        holder.tvFileSize.setText(CacheManageUtil.getFormatSize(downloadTask.getFileSize()));
        holder.tvFolderName.setText(filename);
        // Shows the finish date exactly as the task stores it, with no formatting.
        holder.tvCreateTime.setText(downloadTask.getFinishDate());
        holder.ivSelect.setSelected(downloadTask.isSelect());
    }

    @Override
    public int getItemCount() {
        return downloadTasks.size();
    }

    /**
     * Only the list is stored; the contexts for starting activities and requests come from the
     * clicked view.
     */
    public FileDownloadedAdapter(ArrayList<DownloadTask> downloadTasks) {
        this.downloadTasks = downloadTasks;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Builds the URL from Config.SERVER, "/api/v2/preview/" and the file number, and issues a GET.
     * In onSuccess the body is parsed into FilePreviewEntity with Gson. Only when is_preview is
     * true is preview_path passed to FilePreviewActivity as the "Url" extra; otherwise a toast
     * says the document cannot be previewed.
     */
    private void getPreviewUrl(Context context, String fileNumber){
        String Url = Config.SERVER + "/api/v2/preview/"+fileNumber;
        new OkHttpRequest.Builder()
                .url(Url)
                .get(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        FilePreviewEntity filePreviewEntity = new Gson().fromJson(response,FilePreviewEntity.class);
                        if(filePreviewEntity.isIs_preview()){
                            Intent intent = new Intent(context, FilePreviewActivity.class);
                            intent.putExtra("Url",filePreviewEntity.getPreview_path());
                            context.startActivity(intent);
                        }else {
                            ToastUtil.showShortToast(context,"该文档不可预览");
                        }
                    }
                });
    }

    /**
     * Opens the image previewer on the images list at the given index, with its download button
     * hidden; the caller must fill images before calling this.
     */
    private void lookPhoto(Context context,int position)
    {
        ImagePreview
                .getInstance()
                .setContext(context)
                // 设置从第几张开始看（索引从0开始）
                .setIndex(position)
                .setImageList(images)
                .setShowDownButton(false)
                // 开启预览
                .start();
    }
}
