/*
 * Lists UploadTask entries as rows with a type icon, name, size, finish date and a selection
 * checkmark. The holder's select handler reads the task at the holder's current adapter position
 * from the caller's list and flips its select flag in place. It then rebinds all rows and reports
 * the change through onSelect. onBindViewHolder only copies task fields into the row's views.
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

public class FileUploadedAdapter extends RecyclerView.Adapter<FileUploadedAdapter.ViewHolder> {
    /**
     * Holds the caller's list object, not a copy. Tasks are fetched by adapter position and edited
     * in place, so the order must match the displayed rows.
     */
    private ArrayList<UploadTask> uploadTasks;
    /**
     * Optional. The select handler checks it for null, so selection changes are not reported while
     * it is unset.
     */
    private OnItemClickListener onItemClickListener;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets layout params resolve while the RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_content, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // Wired once per holder, so the task is found from the position at click time rather than
        // captured at creation.
        holder.rlSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // There is no position while the item is being removed or before layout; the click
                // is dropped instead of indexing the list.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                UploadTask task = uploadTasks.get(position);
                if (task.isSelect()) {
                    task.setSelect(false);
                } else {
                    task.setSelect(true);
                }
                // Every row is rebound so checkmarks match the flags. onSelect runs afterwards, so
                // it sees the updated selection.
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
                UploadTask task = uploadTasks.get(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int i) {
        UploadTask task = uploadTasks.get(i);
        // Only the stored file name is used, unlike the downloading list, which appends an
        // extension. The name must already end with its extension to get a typed icon.
        String fileName = task.getFileName();
        // Matching is on the name's ending, first group wins, and only all-lowercase or
        // all-uppercase extensions match. For example, "a.JPEG" gets the picture icon, while
        // "a.Jpeg" gets the generic icon.
        if (fileName.endsWith("mp4") || fileName.endsWith("MP4") || fileName.endsWith("rmvb") || fileName.endsWith("RMVB") ||
                fileName.endsWith("avi") || fileName.endsWith("AVI") || fileName.endsWith("3gp") || fileName.endsWith("3GP") ||
                fileName.endsWith("rm") || fileName.endsWith("RM") || fileName.endsWith("mkv") || fileName.endsWith("MKV") ||
                fileName.endsWith("flv") || fileName.endsWith("FLV") || fileName.endsWith("mov") || fileName.endsWith("MOV")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_video_icon);
        } else if (fileName.endsWith("mp3") || fileName.endsWith("MP3") || fileName.endsWith("wav") || fileName.endsWith("WAV") ||
                fileName.endsWith("aac") || fileName.endsWith("AAC") || fileName.endsWith("wma") || fileName.endsWith("WMA") ||
                fileName.endsWith("flac") || fileName.endsWith("FLAC") || fileName.endsWith("ogg") || fileName.endsWith("OGG") ||
                fileName.endsWith("amr") || fileName.endsWith("AMR")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_music_icon);
        } else if (fileName.endsWith("jpg") || fileName.endsWith("JPG") || fileName.endsWith("jpeg") || fileName.endsWith("JPEG") ||
                fileName.endsWith("gif") || fileName.endsWith("GIF") || fileName.endsWith("png") || fileName.endsWith("PNG") ||
                fileName.endsWith("bmp") || fileName.endsWith("BMP")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_picture_icon);
        } else if (fileName.endsWith("doc") || fileName.endsWith("DOC") || fileName.endsWith("docx") || fileName.endsWith("DOCX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_word_icon);
        } else if (fileName.endsWith("xls") || fileName.endsWith("XLS") || fileName.endsWith("xlsx") || fileName.endsWith("XLSX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_xls_icon);
        } else if (fileName.endsWith("ppt") || fileName.endsWith("PPT") || fileName.endsWith("pptx") || fileName.endsWith("PPTX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_ppt_icon);
        } else if (fileName.endsWith("pdf") || fileName.endsWith("PDF")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_pdf_icon);
        } else if (fileName.endsWith("zip") || fileName.endsWith("ZIP") || fileName.endsWith("7z") || fileName.endsWith("7Z") ||
                fileName.endsWith("rar") || fileName.endsWith("RAR")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_zip_icon);
        } else if (fileName.endsWith("txt") || fileName.endsWith("TXT")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_txt_icon);
        } else {
            holder.ivFolderType.setImageResource(R.mipmap.content_other_icon);
        }
        //文件大小
        holder.tvFileSize.setText(CacheManageUtil.getFormatSize(task.getFileSize()));
        //文件名字
        holder.tvFolderName.setText(task.getFileName());
        //上传完成时间
        holder.tvCreateTime.setText(task.getFinishDate());
        //是否勾选多选按钮
        holder.ivSelect.setSelected(task.isSelect());
    }

    @Override
    public int getItemCount() {
        // The row count reads the shared list directly, so it must be non-null.
        return uploadTasks.size();
    }

    /**
     * Handlers read this field at click time, so a later call replaces the receiver for all future
     * events.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Caches the row's views once per holder; each field is found by the layout id of the same
     * name.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rlItem;
        public ImageView ivFolderType;
        public TextView tvFolderName;
        public TextView tvCreateTime;
        public TextView tvFileSize;
        public RelativeLayout rlSelect;
        public ImageView ivSelect;

        public ViewHolder(View itemView) {
            super(itemView);
            rlItem = itemView.findViewById(R.id.rlItem);
            ivFolderType = itemView.findViewById(R.id.ivFolderType);
            tvFolderName = itemView.findViewById(R.id.tvFolderName);
            tvCreateTime = itemView.findViewById(R.id.tvCreateTime);
            tvFileSize = itemView.findViewById(R.id.tvFileSize);
            rlSelect = itemView.findViewById(R.id.rlSelect);
            ivSelect = itemView.findViewById(R.id.ivSelect);
        }
    }

    /**
     * Keeps a reference to the given list; later changes to it show once the adapter is notified
     * or rows are rebound.
     */
    public FileUploadedAdapter(ArrayList<UploadTask> uploadTasks) {
        this.uploadTasks = uploadTasks;
    }

    /**
     * onSelect fires after a task's select flag flips and all rows have been rebound.
     */
    public interface OnItemClickListener {
        void onSelect();
    }

    /**
     * 获取预览地址
     *
     * @param context context
     * @param id      文件或者文件夹id
     */
    private void getPreviewUrl(final Context context, String id) {
        String url = Config.SERVER + "/api/v2/preview/" + id;
        new OkHttpRequest.Builder().url(url)
                .addRequestParams("type", "view")
                .get(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String s) {
                        FilePreviewEntity entity = new Gson().fromJson(s, FilePreviewEntity.class);
                        if (entity.isIs_preview()) {
                            Intent intent = new Intent(context, FilePreviewActivity.class);
                            intent.putExtra("Url", entity.getPreview_path());
                            context.startActivity(intent);
                        } else {
                            ToastUtil.showShortToast(context, "该文档不可预览");
                        }
                    }
                });
    }
}
