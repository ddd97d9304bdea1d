/*
 * Lists FileInfoEntity rows by name only. Tapping a row whose type is "folder" passes its
 * position, parent number and own number to OnItemClickListener.onFolderClick, and taps on any
 * other row do nothing. There is no selection state here, so binding only sets the name text.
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

import java.util.ArrayList;

public class SelectContentAdapter extends RecyclerView.Adapter<SelectContentAdapter.ViewHolder> {

    private ArrayList<FileInfoEntity> fileInfoEntities;
    private OnItemClickListener onItemClickListener;

    class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rlItem;
        public ImageView ivFolderType;
        public TextView tvFolderName;

        public ViewHolder(View itemView) {
            super(itemView);
            rlItem = itemView.findViewById(R.id.rlItem);
            ivFolderType = itemView.findViewById(R.id.ivFolderType);
            tvFolderName = itemView.findViewById(R.id.tvFolderName);
        }
    }

    @NonNull
    @Override
    public SelectContentAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_select_content, parent, false);
        final SelectContentAdapter.ViewHolder holder = new SelectContentAdapter.ViewHolder(view);
        holder.rlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is read at click time because the listener is attached once in
                // onCreateViewHolder; NO_POSITION means the row is leaving and the tap is dropped.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                FileInfoEntity fileInfoEntity = fileInfoEntities.get(position);
                // Only folders react to taps; a null type would throw here.
                if (fileInfoEntity.getType().equals("folder")) {
                    if (onItemClickListener != null) {
                        // Position, parent number and folder number are passed together, so the
                        // caller need not look the entity up again.
                        onItemClickListener.onFolderClick(position,
                                fileInfoEntity.getParent_number(),
                                fileInfoEntity.getNumber());
                    }
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SelectContentAdapter.ViewHolder holder, int position) {
        FileInfoEntity fileInfoEntity = fileInfoEntities.get(position);
        // A null or empty name shows an empty row.
        if (fileInfoEntity.getName() == null || fileInfoEntity.getName().equals("")) {
            // The text is cleared explicitly because a recycled holder may still show an earlier
            // name.
            holder.tvFolderName.setText("");
            return;
        }
        holder.tvFolderName.setText(fileInfoEntity.getName());
    }

    @Override
    public int getItemCount() {
        return fileInfoEntities.size();
    }


    /**
     * Keeps the caller's list by reference; changes to it need a notify call to appear.
     */
    public SelectContentAdapter(ArrayList<FileInfoEntity> fileInfoEntities) {
        this.fileInfoEntities = fileInfoEntities;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        /**
         * ClickPosition is the adapter position at tap time, never NO_POSITION.
         */
        void onFolderClick(int ClickPosition, String parentNumber, String folderNumber);
    }
}
