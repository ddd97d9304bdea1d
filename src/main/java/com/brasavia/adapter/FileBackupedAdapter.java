/*
 * Lists upload tasks as rows showing a file-type icon chosen from the file name ending, the
 * formatted size, the name, the finish date and a select toggle. Taps on the select area flip the
 * task's select flag in the caller's list, redraw all rows and tell the listener that the
 * selection changed. The adapter also holds two helpers: one asks the server whether a file can be
 * previewed and opens a preview screen, and the other opens an image viewer over the public images
 * list.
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
import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.activity.FilePreviewActivity;
import com.brasavia.entity.FilePreviewEntity;
import com.brasavia.entity.UploadTask;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.utils.CacheManageUtil;
import com.brasavia.utils.ToastUtil;

import java.util.ArrayList;

import okhttp3.Call;

public class FileBackupedAdapter extends RecyclerView.Adapter<FileBackupedAdapter.ViewHolder> {

    private ArrayList<UploadTask> uploadTasks;
    private OnItemClickListener onItemClickListener;
    /**
     * Callers fill this list of image paths, which lookPhoto hands to the image viewer, and the
     * viewer's start index refers to positions in it.
     */
    public ArrayList<String> images = new ArrayList<>();

    @NonNull
    @Override
    public FileBackupedAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_content, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        holder.rlSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // The range check skips NO_POSITION (-1) and any position past the end of the
                // list.
                if (0 <= position && position < uploadTasks.size()) {
                    UploadTask uploadTask = uploadTasks.get(position);
                    if (uploadTask.isSelect()) {
                        uploadTask.setSelect(false);
                    } else {
                        uploadTask.setSelect(true);
                    }
                    // The select flag is flipped before the full redraw, so each row's ivSelect
                    // picks up the new state and the listener sees the updated list.
                    notifyDataSetChanged();
                    if (null != onItemClickListener) {
                        onItemClickListener.onSelect();
                    }
                }
            }
        });

        holder.rlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (0 <= position && position >= uploadTasks.size()) {

                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UploadTask uploadTask = uploadTasks.get(position);
        String fileName = uploadTask.getFileName();
        // Matching uses endsWith on the bare suffix with only all-lower or all-upper case, and the
        // first matching branch wins. "report.DOCX" gets the word icon, "clip.Mp4" falls through
        // to the other icon, and a name ending in "warm" gets the video icon because it ends with
        // "rm".
        if (fileName.endsWith("mp4") || fileName.endsWith("MP4") || fileName.endsWith("rmvb") || fileName.endsWith("RMVB")
                || fileName.endsWith("avi") || fileName.endsWith("AVI") || fileName.endsWith("3gp") || fileName.endsWith("3GP") || fileName.endsWith("rm")
                || fileName.endsWith("RM") || fileName.endsWith("mkv") || fileName.endsWith("MKV") || fileName.endsWith("flv")
                || fileName.endsWith("FLV") || fileName.endsWith("mov") || fileName.endsWith("MOV")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_video_icon);
        } else if (fileName.endsWith("mp3") || fileName.endsWith("MP3") || fileName.endsWith("wav") || fileName.endsWith("WAV")
                || fileName.endsWith("aac") || fileName.endsWith("AAC") || fileName.endsWith("wma") || fileName.endsWith("WMA")
                || fileName.endsWith("flac") || fileName.endsWith("FLAC") || fileName.endsWith("ogg") || fileName.endsWith("OGG")
                || fileName.endsWith("amr") || fileName.endsWith("AMR")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_music_icon);
        } else if (fileName.endsWith("jpg") || fileName.endsWith("JPG") || fileName.endsWith("jpeg") || fileName.endsWith("JPEG")
                || fileName.endsWith("gif") || fileName.endsWith("GIF") || fileName.endsWith("png") || fileName.endsWith("PNG")
                || fileName.endsWith("bmp") || fileName.endsWith("BMP")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_picture_icon);
        } else if (fileName.endsWith("doc") || fileName.endsWith("DOC") || fileName.endsWith("docx") || fileName.endsWith("DOCX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_word_icon);
        } else if (fileName.endsWith("xls") || fileName.endsWith("XLS") || fileName.endsWith("xlsx") || fileName.endsWith("XLSX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_xls_icon);
        } else if (fileName.endsWith("ppt") || fileName.endsWith("PPT") || fileName.endsWith("pptx") || fileName.endsWith("PPTX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_ppt_icon);
        } else if (fileName.endsWith("pdf") || fileName.endsWith("PDF")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_pdf_icon);
        } else if (fileName.endsWith("zip") || fileName.endsWith("ZIP") || fileName.endsWith("7z") || fileName.endsWith("7Z")
                || fileName.endsWith("rar") || fileName.endsWith("RAR")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_zip_icon);
        } else if (fileName.endsWith("txt") || fileName.endsWith("TXT")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_txt_icon);
        } else {
            holder.ivFolderType.setImageResource(R.mipmap.content_other_icon);
        }
        // The byte count is turned into display text by CacheManageUtil.getFormatSize.
        holder.tvFileSize.setText(CacheManageUtil.getFormatSize(uploadTask.getFileSize()));
        holder.tvFolderName.setText(uploadTask.getFileName());
        holder.tvCreateTime.setText(uploadTask.getFinishDate());
        // Only the view's selected state is set here, so the toggle's look depends on the drawable
        // attached to ivSelect.
        holder.ivSelect.setSelected(uploadTask.isSelect());
    }

    @Override
    public int getItemCount() {
        // A null task list is treated as empty.
        return null == uploadTasks ? 0 : uploadTasks.size();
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
            rlItem = view.findViewById(R.id.rlItem);
            ivFolderType = view.findViewById(R.id.ivFolderType);
            tvFolderName = view.findViewById(R.id.tvFolderName);
            tvCreateTime = view.findViewById(R.id.tvCreateTime);
            tvFileSize = view.findViewById(R.id.tvFileSize);
            rlSelect = view.findViewById(R.id.rlSelect);
            ivSelect = view.findViewById(R.id.ivSelect);
        }
    }

    public FileBackupedAdapter(ArrayList<UploadTask> uploadTasks) {
        this.uploadTasks = uploadTasks;
    }

    public interface OnItemClickListener {
        void onSelect();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Sends a GET to the server preview endpoint for fileId with type=view and parses the reply as
     * a FilePreviewEntity.
     */
    private void getPreviewUrl(Context context, String fileId) {
        String url = Config.SERVER + "/api/v2/preview/" + fileId;
        new OkHttpRequest.Builder().url(url)
                .addRequestParams("type", "view")
                .get(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        Gson gson = new Gson();
                        FilePreviewEntity filePreviewEntity = gson.fromJson(response, FilePreviewEntity.class);
                        // When the server allows preview, FilePreviewActivity opens with the
                        // returned path in the "Url" extra. Otherwise a short toast says the
                        // document cannot be previewed.
                        if (filePreviewEntity.isIs_preview()) {
                            Intent intent = new Intent(context, FilePreviewActivity.class);
                            intent.putExtra("Url", filePreviewEntity.getPreview_path());
                            context.startActivity(intent);
                        } else {
                            ToastUtil.showShortToast(context, "该文档不可预览");
                        }
                    }
                });
    }

    /**
     * Opens the image viewer over the images list, starting at position, with the download button
     * hidden.
     */
    private void lookPhoto(Context context, int position) {
        ImagePreview.getInstance()
                .setContext(context)

                // 设置从第几张开始看（索引从0开始）
                .setIndex(position)

                .setImageList(images)

                .setShowDownButton(false)

                .start();
    }
}
