/*
 * Lists the user's shares in a RecyclerView. Each row shows an icon and a label for the share
 * kind, the title, the creation date and a select tick. Tapping the tick flips that entry's select
 * flag, counts the ticked entries across the whole list, reports the total through onSelect and
 * redraws every row. Tapping elsewhere on the row only passes its position to onItemClick. The
 * entity list is the caller's own, so selection flags set here are visible to the caller, and the
 * caller must notify this adapter after changing the list.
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
import com.brasavia.entity.MyShareEntity;

import java.util.ArrayList;

public class MyShareAdapter extends RecyclerView.Adapter<MyShareAdapter.ViewHolder> {

    /**
     * Optional. With no listener set, tick taps still toggle the flag and redraw, and row taps do
     * nothing.
     */
    private OnItemClickListener onItemClickListener;

    /**
     * Assigned by reference in the constructor, so setSelect calls change the caller's entities
     * directly.
     */
    private ArrayList<MyShareEntity> myShareEntities;

    @NonNull
    @Override
    public MyShareAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Listeners are attached once per inflated row and read the holder's current position at
        // click time, so a recycled holder acts on whatever entry it now shows.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_share, parent, false);
        MyShareAdapter.ViewHolder holder = new MyShareAdapter.ViewHolder(view);

        holder.rlSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION occurs while a row is being removed or before a pending data change
                // is laid out. The tap is ignored instead of calling get(-1).
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                MyShareEntity myShareEntity = myShareEntities.get(position);
                if (myShareEntity.isSelect()) {
                    myShareEntity.setSelect(false);
                } else {
                    myShareEntity.setSelect(true);
                }
                if (onItemClickListener != null) {
                    // Counts across every entry. For example, with two already ticked, ticking a
                    // third reports 3.
                    int count = 0;
                    for (MyShareEntity myShare : myShareEntities) {
                        if (myShare.isSelect()) {
                            count++;
                        }
                    }
                    onItemClickListener.onSelect(count);
                }
                // A full rebind, so the tick image follows the new flag even when no listener is
                // set.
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
                if (onItemClickListener != null) {
                    // Only the adapter position is passed, and resolving it to a share is left to
                    // the listener.
                    onItemClickListener.onItemClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyShareAdapter.ViewHolder holder, int position) {
        MyShareEntity myShareEntity = myShareEntities.get(position);
        // Rows with a null or empty title are shown blank. getShare_type must not be null. A type
        // other than user, group or link leaves the icon and type label as they were.
        if (myShareEntity.getShare_title() != null && !myShareEntity.getShare_title().equals("")) {
            if (myShareEntity.getShare_type().equals("user")) {
                holder.ivFolderType.setImageResource(R.mipmap.share_user_icon);
                holder.tvShareType.setText("用户分享");
            } else if (myShareEntity.getShare_type().equals("group")) {
                holder.ivFolderType.setImageResource(R.mipmap.share_group_icon);
                holder.tvShareType.setText("群组分享");
            } else if (myShareEntity.getShare_type().equals("link")) {
                holder.ivFolderType.setImageResource(R.mipmap.share_link_public_icon);
                holder.tvShareType.setText("链接分享");
            }
            holder.tvFolderName.setText(myShareEntity.getShare_title());
            holder.tvCreateTime.setText(myShareEntity.getShare_created_date());
            holder.ivSelect.setSelected(myShareEntity.isSelect());
        } else {
            // Cleared because a recycled holder may still show a previous row's icon, label and
            // text.
            holder.ivFolderType.setImageDrawable(null);
            holder.tvShareType.setText("");
            holder.tvFolderName.setText("");
            holder.tvCreateTime.setText("");
            holder.ivSelect.setSelected(myShareEntity.isSelect());
        }
    }

    @Override
    public int getItemCount() {
        // The list must not be null, and its size is the row count.
        return myShareEntities.size();
    }

    /**
     * Finds each child view once per inflated row, so binding and click handling reuse the same
     * references.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rlItem;
        public ImageView ivFolderType;
        public TextView tvFolderName;
        public TextView tvCreateTime;
        public TextView tvShareType;
        public RelativeLayout rlSelect;
        public ImageView ivSelect;

        public ViewHolder(View view) {
            super(view);
            rlItem = view.findViewById(R.id.rlItem);
            ivFolderType = view.findViewById(R.id.ivFolderType);
            tvFolderName = view.findViewById(R.id.tvFolderName);
            tvCreateTime = view.findViewById(R.id.tvCreateTime);
            tvShareType = view.findViewById(R.id.tvShareType);
            rlSelect = view.findViewById(R.id.rlSelect);
            ivSelect = view.findViewById(R.id.ivSelect);
        }
    }

    public MyShareAdapter(ArrayList<MyShareEntity> myShareEntities) {
        this.myShareEntities = myShareEntities;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * onItemClick gets the tapped row's position, and onSelect gets the total number of ticked
     * entries after each tick tap.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);

        void onSelect(int count);
    }
}
