/*
 * Lists FolderEntity rows, each wrapping a file-system entry, with an icon, name, size and a
 * selection tick whose rules depend on isDownloadPos. When it is true, only directories show the
 * tick and ticking one entry clears every other; when it is false, only non-directories show it
 * and any number can be ticked. Tapping the tick area changes the flags stored on the entities and
 * redraws the list. Tapping the rest of the row hands the tapped entity to
 * OnItemClickListener.onFolderClick.
 */
package com.brasavia.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.clouddisk.R;
import com.brasavia.entity.FolderEntity;
import com.brasavia.utils.CacheManageUtil;

import java.util.ArrayList;

public class SelectFolderAdapter extends RecyclerView.Adapter<SelectFolderAdapter.ViewHolder> {

    private ArrayList<FolderEntity> folderEntities;
    private OnItemClickListener onItemClickListener;
    /**
     * Set by the constructor; it decides both which rows can be ticked and whether selection is
     * single or multiple.
     */
    boolean isDownloadPos = true;

    class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rlItem;
        public ImageView ivFolderType;
        public TextView tvFolderName;
        public TextView tvFileSize;
        public RelativeLayout rlSelect;
        public ImageView ivSelect;

        public ViewHolder(View itemView) {
            super(itemView);
            rlItem = itemView.findViewById(R.id.rlItem);
            ivFolderType = itemView.findViewById(R.id.ivFolderType);
            tvFolderName = itemView.findViewById(R.id.tvFolderName);
            tvFileSize = itemView.findViewById(R.id.tvFileSize);
            rlSelect = itemView.findViewById(R.id.rlSelect);
            ivSelect = itemView.findViewById(R.id.ivSelect);
        }
    }

    @NonNull
    @Override
    public SelectFolderAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_select_folder, parent, false);
        final SelectFolderAdapter.ViewHolder holder = new SelectFolderAdapter.ViewHolder(view);
        holder.rlSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                FolderEntity fileInfo = folderEntities.get(position);
                // Single-select mode: ticking an entry first clears every flag in the list, and
                // ticking a selected entry just clears it. With entry 2 selected, tapping entry 5
                // leaves only 5 selected; tapping 2 again leaves none.
                if (isDownloadPos) {
                    if (fileInfo.isSelect()) {
                        fileInfo.setSelect(false);
                    } else {
                        for (FolderEntity folderEntity : folderEntities) {
                            folderEntity.setSelect(false);
                        }
                        fileInfo.setSelect(true);
                    }
                }else {
                    // Multi-select mode: each tap flips only this entry.
                    if (fileInfo.isSelect()) {
                        fileInfo.setSelect(false);
                    } else {
                        fileInfo.setSelect(true);
                    }
                }
                Log.e("SelectFolderAdapter", "Select:" + fileInfo.isSelect());
                // Redraws all rows, since in single-select mode other rows' ticks may have changed
                // too.
                notifyDataSetChanged();
            }
        });
        holder.rlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Row taps pass the whole entity, whatever its kind, and do not touch selection.
                final FolderEntity fileInfo = folderEntities.get(position);
                if (onItemClickListener != null) {
                    onItemClickListener.onFolderClick(fileInfo);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SelectFolderAdapter.ViewHolder holder, final int position) {
        FolderEntity fileInfo = folderEntities.get(position);
        // An entry with a null or empty name returns before any view is set.
        if (fileInfo.getFile().getName() == null || fileInfo.getFile().getName().equals("")) {
            return;
        }
        holder.tvFolderName.setText(fileInfo.getFile().getName());
        // The tick state is set before the mode branches, so it applies to every named row whether
        // its select area is shown or hidden.
        holder.ivSelect.setSelected(fileInfo.isSelect());
        // The select area's visibility is set in all four cases because holders are recycled
        // between directories and files. Only non-directories get a size, from the entry's length;
        // directories get an empty size.
        if (isDownloadPos) {
            if (fileInfo.getFile().isDirectory()) {
                holder.rlSelect.setVisibility(View.VISIBLE);
                holder.ivFolderType.setImageResource(R.mipmap.content_folder_icon);
                holder.tvFileSize.setText("");
            } else {
                holder.rlSelect.setVisibility(View.GONE);
                holder.ivFolderType.setImageResource(R.mipmap.content_other_icon);
                holder.tvFileSize.setText(CacheManageUtil.getFormatSize(fileInfo.getFile().length()));
            }
        } else {
            if (fileInfo.getFile().isDirectory()) {
                holder.rlSelect.setVisibility(View.GONE);
                holder.ivFolderType.setImageResource(R.mipmap.content_folder_icon);
                holder.tvFileSize.setText("");
            } else {
                holder.rlSelect.setVisibility(View.VISIBLE);
                holder.ivFolderType.setImageResource(R.mipmap.content_other_icon);
                holder.tvFileSize.setText(CacheManageUtil.getFormatSize(fileInfo.getFile().length()));
            }
        }
    }

    @Override
    public int getItemCount() {
        return folderEntities.size();
    }


    /**
     * The list is kept by reference, so the caller can read the selection flags set here back from
     * its own list.
     */
    public SelectFolderAdapter(ArrayList<FolderEntity> folderEntities, boolean isDownloadPos) {
        this.folderEntities = folderEntities;
        this.isDownloadPos = isDownloadPos;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onFolderClick(FolderEntity folderEntity);
    }
}
