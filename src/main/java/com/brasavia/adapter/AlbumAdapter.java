/*
 * Shows the caller's album folders as a selectable list, each row giving the folder name, its file
 * count and up to four thumbnails loaded with Glide. The adapter keeps the caller's list reference
 * and does not copy it, so checked flags changed here are visible to the caller. A row tap flips
 * that folder's checked flag, redraws every row and then fires a listener that takes no arguments,
 * so the listener has to read the flags back from its own list to learn what is selected.
 */
package com.brasavia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.brasavia.clouddisk.R;
import com.yanzhenjie.album.AlbumFolder;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder> {

    /**
     * Used only as the Glide load context for the thumbnails.
     */
    private Context context;
    private ArrayList<AlbumFolder> mAlbumFolders;
    private OnItemClickListener onItemClickListener;

    @NonNull
    @Override
    public AlbumAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_backup_detail, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        holder.rlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A holder that is being removed or rebound reports NO_POSITION, and indexing the
                // list with it would fail, so the tap is ignored.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                AlbumFolder albumFolder = mAlbumFolders.get(position);
                if (albumFolder.isChecked()) {
                    albumFolder.setChecked(false);
                } else {
                    albumFolder.setChecked(true);
                }
                // Redrawing every row repaints the background and check mark of the row that
                // changed.
                notifyDataSetChanged();
                // The flag is already flipped before the listener runs, so the listener sees the
                // new state.
                if (null != onItemClickListener) {
                    onItemClickListener.onItemClick();
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AlbumFolder albumFolder = mAlbumFolders.get(position);
        // When the name is null or empty the whole bind is skipped, and that includes the count,
        // thumbnails and selection styling.
        if (null != albumFolder.getName() && !albumFolder.getName().equals("")) {
            holder.tvFolderName.setText(albumFolder.getName());
            if (null != albumFolder.getAlbumFiles()) {
                holder.tvFolderCount.setText("" + albumFolder.getAlbumFiles().size());
                // Each of the four slots shows file N only when at least N files exist. With 2
                // files, iv1 and iv2 load files 0 and 1, while iv3 and iv4 become INVISIBLE and
                // keep their space so the row layout stays the same.
                if (albumFolder.getAlbumFiles().size() < 1) {
                    holder.iv1.setVisibility(View.INVISIBLE);
                } else {
                    holder.iv1.setVisibility(View.VISIBLE);
                    Glide.with(context).load(albumFolder.getAlbumFiles().get(0).getPath()).into(holder.iv1);
                }

                if (albumFolder.getAlbumFiles().size() < 2) {
                    holder.iv2.setVisibility(View.INVISIBLE);
                } else {
                    holder.iv2.setVisibility(View.VISIBLE);
                    Glide.with(context).load(albumFolder.getAlbumFiles().get(1).getPath()).into(holder.iv2);
                }

                if (albumFolder.getAlbumFiles().size() < 3) {
                    holder.iv3.setVisibility(View.INVISIBLE);
                } else {
                    holder.iv3.setVisibility(View.VISIBLE);
                    Glide.with(context).load(albumFolder.getAlbumFiles().get(2).getPath()).into(holder.iv3);
                }

                if (albumFolder.getAlbumFiles().size() < 4) {
                    holder.iv4.setVisibility(View.INVISIBLE);
                } else {
                    holder.iv4.setVisibility(View.VISIBLE);
                    Glide.with(context).load(albumFolder.getAlbumFiles().get(3).getPath()).into(holder.iv4);
                }
            } else {
                // A folder whose file list is null shows a count of 0 and leaves the thumbnail
                // views as they are.
                holder.tvFolderCount.setText("0");
            }

            // The checked flag alone decides the highlighted background and whether the check icon
            // is shown or removed from the layout.
            if (albumFolder.isChecked()) {
                holder.rlItem.setBackgroundResource(R.color.colorBlueBackground);
                holder.ivSelected.setVisibility(View.VISIBLE);
            } else {
                holder.rlItem.setBackgroundResource(R.color.colorBackground);
                holder.ivSelected.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, because its size is read directly.
        return mAlbumFolders.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rlItem;
        public ImageView iv1;
        public ImageView iv2;
        public ImageView iv3;
        public ImageView iv4;
        public TextView tvFolderName;
        public TextView tvFolderCount;
        public ImageView ivSelected;

        public ViewHolder(View view) {
            super(view);
            rlItem = view.findViewById(R.id.rlItem);
            iv1 = view.findViewById(R.id.iv1);
            iv2 = view.findViewById(R.id.iv2);
            iv3 = view.findViewById(R.id.iv3);
            iv4 = view.findViewById(R.id.iv4);
            rlItem = view.findViewById(R.id.rlItem);
            tvFolderName = view.findViewById(R.id.tvFolderName);
            tvFolderCount = view.findViewById(R.id.tvFolderCount);
            ivSelected = view.findViewById(R.id.ivSelected);
        }
    }

    /**
     * The list reference is stored as given and is read on every bind and tap.
     */
    public AlbumAdapter(Context context, ArrayList<AlbumFolder> mAlbumFolders) {
        this.context = context;
        this.mAlbumFolders = mAlbumFolders;
    }

    /**
     * The callback carries no position or folder, so it only signals that the selection changed.
     */
    public interface OnItemClickListener {
        void onItemClick();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
