/*
 * Shows the chosen users as a list of names, each with a delete control. Tapping delete removes
 * that user from the shared list, redraws the list and then passes the removed user to
 * OnDeleteListener.
 */
package com.brasavia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.clouddisk.R;
import com.brasavia.entity.UserInfo2Entity;

import java.util.ArrayList;

public class UserSelectedAdapter extends RecyclerView.Adapter<UserSelectedAdapter.ViewHolder> {
    private Context context;

    /**
     * The caller's list, kept by reference, so a deletion here also shrinks the caller's list.
     */
    private ArrayList<UserInfo2Entity> userInfo2Entities;

    private OnDeleteListener onDeleteListener;

    /**
     * Called once per delete tap with the entity already taken out of the list.
     */
    public interface OnDeleteListener {
        void onDelete(UserInfo2Entity userInfo2Entity);
    }

    public UserSelectedAdapter(Context context, ArrayList<UserInfo2Entity> userInfo2Entities) {
        this.context = context;
        this.userInfo2Entities = userInfo2Entities;
    }

    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_selected, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // ArrayList.remove(Object) drops the first element that equals the entity. The list is
        // changed and redrawn before the listener runs, so the listener sees the list without the
        // removed user.
        holder.rlDelete.setOnClickListener(new View.OnClickListener() {//删除事件
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                UserInfo2Entity userInfo2Entity = userInfo2Entities.get(position);
                userInfo2Entities.remove(userInfo2Entity);
                notifyDataSetChanged();
                if (onDeleteListener != null) {
                    onDeleteListener.onDelete(userInfo2Entity);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UserInfo2Entity userInfo2Entity = userInfo2Entities.get(position);
        // A null or empty name shows an empty row.
        if (userInfo2Entity.getName() != null && !userInfo2Entity.getName().equals("")) {
            holder.tvName.setText(userInfo2Entity.getName());
        } else {
            holder.tvName.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return userInfo2Entities.size();
    }

    /**
     * Row views from item_user_selected: tvName shows the name and rlDelete is the tap area for
     * removal.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;

        public RelativeLayout rlDelete;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            rlDelete = itemView.findViewById(R.id.rlDelete);
        }
    }
}
