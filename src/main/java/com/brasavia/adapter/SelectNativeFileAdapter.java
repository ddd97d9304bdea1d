/*
 * Lists local files named by path strings in NativeFileEntity objects, showing each one's name,
 * size, last-modified time, type icon and selection tick. Tapping anywhere on a row flips that
 * entity's selection flag and redraws the list. There is no listener, so the caller learns the
 * choice by reading the flags back from the list it passed in. File details are read from disk on
 * each bind, so size and time reflect the file at the moment the row is drawn.
 */
package com.brasavia.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.clouddisk.R;
import com.brasavia.entity.NativeFileEntity;
import com.brasavia.utils.CacheManageUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SelectNativeFileAdapter extends RecyclerView.Adapter<SelectNativeFileAdapter.ViewHolder> {

    /**
     * Shared with the caller by reference; the selection flags written here are the adapter's only
     * output.
     */
    private ArrayList<NativeFileEntity> filePaths;

    class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rlItem;
        public ImageView ivFolderType;
        public TextView tvFolderName;
        public TextView tvCreateTime;
        public TextView tvFileSize;
        public ImageView ivSelect;

        public ViewHolder(View itemView) {
            super(itemView);
            rlItem = itemView.findViewById(R.id.rlItem);
            ivFolderType = itemView.findViewById(R.id.ivFolderType);
            tvFolderName = itemView.findViewById(R.id.tvFolderName);
            tvCreateTime = itemView.findViewById(R.id.tvCreateTime);
            tvFileSize = itemView.findViewById(R.id.tvFileSize);
            ivSelect = itemView.findViewById(R.id.ivSelect);
        }
    }

    @NonNull
    @Override
    public SelectNativeFileAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_select_native_file, parent, false);
        final SelectNativeFileAdapter.ViewHolder holder = new SelectNativeFileAdapter.ViewHolder(view);
        holder.rlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time because the listener is set once per holder; NO_POSITION
                // means the row is on its way out and the tap is ignored.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                NativeFileEntity entity = filePaths.get(position);
                // Multiple selection: each tap flips only this entity, and other rows keep their
                // state.
                if (entity.isSelect()) {
                    entity.setSelect(false);
                } else {
                    entity.setSelect(true);
                }
                // Redraws all rows so the tapped row's tick rebinds from its flag.
                notifyDataSetChanged();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SelectNativeFileAdapter.ViewHolder holder, int position) {
        NativeFileEntity entity = filePaths.get(position);
        // A new File is built from the stored path on every bind; nothing about the file is cached
        // between binds.
        final File file = new File(entity.getFilePath());
        // A path that no longer exists shows only its name, its tick and the generic icon.
        if (!file.exists()) {
            holder.tvFolderName.setText(file.getName());
            holder.tvFileSize.setText("");
            holder.tvCreateTime.setText("");
            holder.ivSelect.setSelected(entity.isSelect());
            holder.ivFolderType.setImageResource(R.mipmap.content_other_icon);
            return;
        }
        holder.tvFileSize.setText(CacheManageUtil.getFormatSize(file.length()));

        // The pattern shows minutes but no seconds, and the formatter uses the device's default
        // time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        holder.tvCreateTime.setText(sdf.format(new Date(file.lastModified())));
        holder.ivSelect.setSelected(entity.isSelect());
        // The icon is chosen from the name's suffix, and the first matching branch wins; only
        // all-lower or all-upper suffixes match. "report.PDF" gets the PDF icon, while "song.Mp3"
        // falls through to the generic icon.
        String name = file.getName();
        holder.tvFolderName.setText(name);
        if (name.endsWith("mp4") || name.endsWith("MP4") ||
                name.endsWith("rmvb") || name.endsWith("RMVB") ||
                name.endsWith("avi") || name.endsWith("AVI") ||
                name.endsWith("3gp") || name.endsWith("3GP") ||
                name.endsWith("rm") || name.endsWith("RM") ||
                name.endsWith("mkv") || name.endsWith("MKV") ||
                name.endsWith("flv") || name.endsWith("FLV") ||
                name.endsWith("mov") || name.endsWith("MOV")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_video_icon);
        } else if (name.endsWith("mp3") || name.endsWith("MP3") ||
                name.endsWith("wav") || name.endsWith("WAV") ||
                name.endsWith("aac") || name.endsWith("AAC") ||
                name.endsWith("wma") || name.endsWith("WMA") ||
                name.endsWith("flac") || name.endsWith("FLAC") ||
                name.endsWith("ogg") || name.endsWith("OGG") ||
                name.endsWith("amr") || name.endsWith("AMR")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_music_icon);
        } else if (name.endsWith("jpg") || name.endsWith("JPG") ||
                name.endsWith("jpeg") || name.endsWith("JPEG") ||
                name.endsWith("gif") || name.endsWith("GIF") ||
                name.endsWith("png") || name.endsWith("PNG") ||
                name.endsWith("bmp") || name.endsWith("BMP")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_picture_icon);
        } else if (name.endsWith("doc") || name.endsWith("DOC") ||
                name.endsWith("docx") || name.endsWith("DOCX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_word_icon);
        } else if (name.endsWith("xls") || name.endsWith("XLS") ||
                name.endsWith("xlsx") || name.endsWith("XLSX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_xls_icon);
        } else if (name.endsWith("ppt") || name.endsWith("PPT") ||
                name.endsWith("pptx") || name.endsWith("PPTX")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_ppt_icon);
        } else if (name.endsWith("pdf") || name.endsWith("PDF")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_pdf_icon);
        } else if (name.endsWith("zip") || name.endsWith("ZIP") ||
                name.endsWith("7z") || name.endsWith("7Z") ||
                name.endsWith("rar") || name.endsWith("RAR")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_zip_icon);
        } else if (name.endsWith("txt") || name.endsWith("TXT")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_txt_icon);
        } else {
            holder.ivFolderType.setImageResource(R.mipmap.content_other_icon);
        }
    }

    @Override
    public int getItemCount() {
        return filePaths.size();
    }


    /**
     * The list is not copied, so selection changes are visible to the caller, and changes the
     * caller makes to the list need a notify call to appear.
     */
    public SelectNativeFileAdapter(ArrayList<NativeFileEntity> filePaths) {
        this.filePaths = filePaths;
    }
}
