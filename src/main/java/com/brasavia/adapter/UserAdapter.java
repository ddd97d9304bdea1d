/*
 * Lists users with avatar, name, email and a tick. Tapping the tick area flips that user's select
 * flag, hands the user to OnSelectListener and redraws all rows. Binding then shows the tick from
 * that flag and loads the avatar with Glide, using the context given at construction.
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
import com.brasavia.entity.UserInfo2Entity;

import java.util.ArrayList;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {
    /**
     * Used for the Glide requests in onBindViewHolder.
     */
    private Context context;

    /**
     * The caller's list, kept by reference, so select flags changed here are visible outside the
     * adapter.
     */
    private ArrayList<UserInfo2Entity> userInfo2Entities;

    private OnSelectListener onSelectListener;

    /**
     * Receives the user whose flag was just flipped; it reads isSelect to learn the new state, and
     * no count is passed.
     */
    public interface OnSelectListener {
        void onSelected(UserInfo2Entity userInfo2Entity);
    }

    public UserAdapter(Context context, ArrayList<UserInfo2Entity> userInfo2Entities) {
        this.context = context;
        this.userInfo2Entities = userInfo2Entities;
    }

    /**
     * Returns null when no listener has been set.
     */
    public OnSelectListener getOnSelectListener() {
        return onSelectListener;
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_group, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // Flips the flag before the listener runs, so the listener sees the new value.
        holder.rlSelect.setOnClickListener(new View.OnClickListener() {//选择事件
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                UserInfo2Entity userInfo2Entity = userInfo2Entities.get(position);
                if (userInfo2Entity.isSelect()) {
                    userInfo2Entity.setSelect(false);
                } else {
                    userInfo2Entity.setSelect(true);
                }
                if (onSelectListener != null) {
                    onSelectListener.onSelected(userInfo2Entity);
                }
                // Rebinds every row so each tick image follows its entity's flag.
                notifyDataSetChanged();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UserInfo2Entity userInfo2Entity = userInfo2Entities.get(position);
        // A user with a null or empty name shows the default head icon, no name or email, and
        // its tick.
        if (userInfo2Entity.getName() != null && !userInfo2Entity.getName().equals("")) {
            // The default head icon shows as a placeholder until the avatar loads.
            Glide.with(context).load(userInfo2Entity.getAvatar()).placeholder(R.mipmap.default_head_icon).into(holder.ivHeader);
            holder.tvName.setText(userInfo2Entity.getName());
            holder.tvEmail.setText(userInfo2Entity.getEmail());
            holder.ivSelect.setSelected(userInfo2Entity.isSelect());
        } else {
            // Clearing the target first cancels any avatar load still pending for this recycled
            // view, so that load cannot replace the default icon set on the next line.
            Glide.with(context).clear(holder.ivHeader);
            holder.ivHeader.setImageResource(R.mipmap.default_head_icon);
            holder.tvName.setText("");
            holder.tvEmail.setText("");
            holder.ivSelect.setSelected(userInfo2Entity.isSelect());
        }
    }

    @Override
    public int getItemCount() {
        return userInfo2Entities.size();
    }

    /**
     * Finds the row views in item_user_group once; rlSelect is the tick's tap area.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivHeader;//头像，姓名，email，选择按钮
        public TextView tvName;
        public TextView tvEmail;

        public RelativeLayout rlSelect;
        public ImageView ivSelect;

        public ViewHolder(View itemView) {
            super(itemView);
            ivHeader = itemView.findViewById(R.id.ivHeader);
            tvName = itemView.findViewById(R.id.tvName);
            tvEmail = itemView.findViewById(R.id.tvEmail);

            rlSelect = itemView.findViewById(R.id.rlSelect);
            ivSelect = itemView.findViewById(R.id.ivSelect);
        }
    }
}
