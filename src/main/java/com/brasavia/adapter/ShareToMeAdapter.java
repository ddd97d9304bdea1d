/*
 * Lists shares made to the current user; each row has a share-type icon, title, sender and date,
 * plus a tick the user can toggle. onCreateViewHolder wires two taps per row. The tick flips the
 * entity's select flag, recounts the selections across the whole list and reports that count
 * through onSelect; a tap elsewhere on the row reports its position through onItemClick. Selection
 * state lives in the entities themselves, so it survives view recycling and is shared with whoever
 * owns the list.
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
import com.brasavia.entity.ShareToMeEntity;

import java.util.ArrayList;

public class ShareToMeAdapter extends RecyclerView.Adapter<ShareToMeAdapter.ViewHolder> {

    /**
     * The caller's list, kept by reference, so the select flags toggled here are visible to the
     * caller.
     */
    private ArrayList<ShareToMeEntity> shareToMeEntities;

    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);

        void onSelect(int num);
    }

    public ShareToMeAdapter(ArrayList<ShareToMeEntity> shareToMeEntities) {
        this.shareToMeEntities = shareToMeEntities;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_to_me, parent, false);

        final ViewHolder holder = new ViewHolder(view);
        // Toggles this row only, then recounts from scratch instead of keeping a running total.
        // For example, with two rows already ticked, ticking a third reports 3, and unticking one
        // of those three reports 2.
        holder.rlSelect.setOnClickListener(new View.OnClickListener() {//选择事件
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                ShareToMeEntity shareToMeEntity = shareToMeEntities.get(position);
                if (shareToMeEntity.isSelect()) {
                    shareToMeEntity.setSelect(false);
                } else {
                    shareToMeEntity.setSelect(true);
                }
                // The count is computed only when a listener is set, but the toggle and redraw
                // happen either way.
                if (onItemClickListener != null) {
                    int count = 0;
                    for (ShareToMeEntity shareToMe : shareToMeEntities) {
                        if (shareToMe.isSelect()) {
                            count++;
                        }
                    }
                    onItemClickListener.onSelect(count);
                }
                // Redraws every row so the tick image follows the flipped flag.
                notifyDataSetChanged();
            }
        });

        holder.rlItem.setOnClickListener(new View.OnClickListener() {//整项点击事件
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (onItemClickListener != null) {
                    // The listener receives the position, not the entity.
                    onItemClickListener.onItemClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ShareToMeEntity shareToMeEntity = shareToMeEntities.get(position);
        // A row with a null or empty title is shown blank.
        if (shareToMeEntity.getShare_title() != null && !shareToMeEntity.getShare_title().equals("")) {
            // share_type must be non-null when a title is present, since equals is called on it;
            // "user", "group" and "link" each pick their own icon.
            if (shareToMeEntity.getShare_type().equals("user")) {
                holder.ivFolderType.setImageResource(R.mipmap.share_user_icon);
            } else if (shareToMeEntity.getShare_type().equals("group")) {
                holder.ivFolderType.setImageResource(R.mipmap.share_group_icon);
            } else if (shareToMeEntity.getShare_type().equals("link")) {
                holder.ivFolderType.setImageResource(R.mipmap.share_link_public_icon);
            }
            holder.tvFolderName.setText(shareToMeEntity.getShare_title());
            holder.tvFrom.setText("来自:");
            holder.tvFromName.setText(shareToMeEntity.getShare_creater_name());
            holder.tvCreateTime.setText(shareToMeEntity.getShare_created_date());
            holder.ivSelect.setSelected(shareToMeEntity.isSelect());
        } else {
            // Every field is cleared so a recycled holder shows nothing from its previous row, yet
            // the tick still reflects the entity's select flag.
            holder.ivFolderType.setImageDrawable(null);
            holder.tvFolderName.setText("");
            holder.tvFrom.setText("");
            holder.tvFromName.setText("");
            holder.tvCreateTime.setText("");
            holder.ivSelect.setSelected(shareToMeEntity.isSelect());
        }
    }

    @Override
    public int getItemCount() {
        return shareToMeEntities.size();
    }

    /**
     * Holds the row views found once in item_share_to_me; rlSelect is the tick's tap area and
     * ivSelect shows its selected state.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rlItem;
        public ImageView ivFolderType;
        public TextView tvFolderName;
        public TextView tvCreateTime;
        public TextView tvFrom;
        public TextView tvFromName;

        //选择信息
        public RelativeLayout rlSelect;
        public ImageView ivSelect;

        public ViewHolder(View itemView) {
            super(itemView);
            rlItem = itemView.findViewById(R.id.rlItem);
            ivFolderType = itemView.findViewById(R.id.ivFolderType);
            tvFolderName = itemView.findViewById(R.id.tvFolderName);
            tvCreateTime = itemView.findViewById(R.id.tvCreateTime);
            tvFrom = itemView.findViewById(R.id.tvFrom);
            tvFromName = itemView.findViewById(R.id.tvFromName);

            //选择信息
            rlSelect = itemView.findViewById(R.id.rlSelect);
            ivSelect = itemView.findViewById(R.id.ivSelect);
        }
    }
}
