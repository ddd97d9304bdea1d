/*
 * Shows a list of FileInfoEntity rows, each with a type icon, name, size, last update date, share
 * and lock markers, and a selection tick. The selection flag lives on each entity in the list the
 * caller passes in, so it outlives recycled rows. Tapping the tick area flips that flag, redraws
 * every row and reports through OnItemClickListener.onSelect how many entities are now selected.
 * Tapping elsewhere on the row calls onFolderClick with no argument, so the caller is not told
 * which row was meant.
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
import com.brasavia.entity.FileInfoEntity;
import com.brasavia.utils.CacheManageUtil;

import java.util.ArrayList;

public class RecycleAdapter extends RecyclerView.Adapter<RecycleAdapter.ViewHolder> {

    /**
     * The caller's own list, held by reference: the adapter reads and flips selection flags on
     * these entities, and any change the caller makes to the list shows after the next notify
     * call.
     */
    private ArrayList<FileInfoEntity> fileInfoEntities;
    /**
     * May stay null; both click handlers check it before calling out.
     */
    private OnItemClickListener onItemClickListener;

    class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rlItem;
        public ImageView ivFolderType;
        public TextView tvFolderName;
        public TextView tvCreateTime;
        public TextView tvFileSize;
        public TextView tvShare;
        public ImageView ivLocked;
        public RelativeLayout rlSelect;
        public ImageView ivSelect;

        public ViewHolder(View itemView) {
            super(itemView);
            rlItem = itemView.findViewById(R.id.rlItem);
            ivFolderType = itemView.findViewById(R.id.ivFolderType);
            tvFolderName = itemView.findViewById(R.id.tvFolderName);
            tvCreateTime = itemView.findViewById(R.id.tvCreateTime);
            tvFileSize = itemView.findViewById(R.id.tvFileSize);
            tvShare = itemView.findViewById(R.id.tvShare);
            ivLocked = itemView.findViewById(R.id.ivLocked);
            rlSelect = itemView.findViewById(R.id.rlSelect);
            ivSelect = itemView.findViewById(R.id.ivSelect);
        }
    }

    @NonNull
    @Override
    public RecycleAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout's params are resolved against it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_folder_content, parent, false);
        // Listeners are bound once per holder, not on each bind, so each one looks up its row
        // through getAdapterPosition at click time.
        final RecycleAdapter.ViewHolder holder = new RecycleAdapter.ViewHolder(view);
        holder.rlSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION comes back while the row is being removed or the data has just been
                // reset, so the tap is dropped instead of indexing the list with -1.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                FileInfoEntity fileInfoEntity = fileInfoEntities.get(position);
                if (fileInfoEntity.isSelect()) {
                    fileInfoEntity.setSelect(false);
                } else {
                    fileInfoEntity.setSelect(true);
                }
                // A full redraw rebinds every visible row, which refreshes this row's tick from
                // its entity.
                notifyDataSetChanged();
                if (onItemClickListener != null) {
                    // Recounts the whole list on every tap instead of keeping a running total:
                    // with three entities selected, ticking a fourth sends 4, and unticking one of
                    // the three sends 2.
                    int i = 0;
                    for (FileInfoEntity infoEntity : fileInfoEntities) {
                        if (infoEntity.isSelect()) {
                            i++;
                        }
                    }
                    onItemClickListener.onSelect(i);

                }
            }
        });
        holder.rlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onFolderClick();
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecycleAdapter.ViewHolder holder, int position) {
        FileInfoEntity fileInfoEntity = fileInfoEntities.get(position);
        // A type of exactly "folder" gets the folder icon and an emptied size field; the size is
        // cleared because a recycled row may still show an earlier file's size. A null type throws
        // here.
        if (fileInfoEntity.getType().equals("folder")) {
            holder.ivFolderType.setImageResource(R.mipmap.content_folder_icon);
            holder.tvFileSize.setText("");
            holder.tvFolderName.setText(fileInfoEntity.getName());
        } else {
            // Suffix tests run against name plus extension, and the first branch that matches
            // wins: "clip.mp4" gets the video icon and "notes.txt" the text icon. Only all-lower
            // or all-upper suffixes match, so "clip.Mp4" falls through to the generic icon.
            String name = fileInfoEntity.getName() + "." + fileInfoEntity.getFile_ext();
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
            // The byte count arrives as a string and is parsed here; anything that is not a
            // decimal long throws NumberFormatException during binding.
            holder.tvFileSize.setText(CacheManageUtil.getFormatSize(Long.parseLong(fileInfoEntity.getBytes())));
            holder.tvFolderName.setText(fileInfoEntity.getName() + "." + fileInfoEntity.getFile_ext());
        }
        // Both branches set visibility because holders are reused; setting only VISIBLE would
        // leave the marker showing on later rows that are not shared.
        if (fileInfoEntity.getShare_count() > 0) {
            holder.tvShare.setVisibility(View.VISIBLE);
        } else {
            holder.tvShare.setVisibility(View.GONE);
        }
        if (fileInfoEntity.isIs_lock()) {
            holder.ivLocked.setVisibility(View.VISIBLE);
        } else {
            holder.ivLocked.setVisibility(View.GONE);
        }
        holder.tvCreateTime.setText(fileInfoEntity.getLast_update_date());
        // The tick mirrors the entity flag, the only place selection state is kept.
        holder.ivSelect.setSelected(fileInfoEntity.isSelect());
    }

    @Override
    public int getItemCount() {
        return fileInfoEntities.size();
    }

    public RecycleAdapter(ArrayList<FileInfoEntity> fileInfoEntities) {
        this.fileInfoEntities = fileInfoEntities;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * onSelect receives the total selected count after each tick toggle, from 0 up to the list
     * size.
     */
    public interface OnItemClickListener {
        void onFolderClick();
        void onSelect(int number);
    }
}
