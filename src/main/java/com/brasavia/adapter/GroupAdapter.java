/*
 * Lists user groups as RecyclerView rows showing a logo, a name and a selection toggle. Tapping a
 * row's select area flips that group's select flag in the caller's list and redraws all rows.
 * Binding loads the logo through Picasso with a rounded border when the group has a name, and
 * otherwise resets the row to a default icon and blank name. Selection is not reported through a
 * callback; callers read the select flags from their own list.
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

import com.brasavia.MyApplication;
import com.brasavia.clouddisk.R;
import com.brasavia.entity.GroupInfoEntity;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {

    class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView ivHeader;
        public TextView tvName;
        public RelativeLayout rlSelect;
        public ImageView ivSelect;

        public ViewHolder(View view) {
            super(view);
            ivHeader = view.findViewById(R.id.ivHeader);
            tvName = view.findViewById(R.id.tvName);
            rlSelect = view.findViewById(R.id.rlSelect);
            ivSelect = view.findViewById(R.id.ivSelect);
        }
    }

    private ArrayList<GroupInfoEntity> groupInfoEntities;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_group, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // Attached once per holder, so the row is looked up by getAdapterPosition when clicked;
        // only the NO_POSITION case is rejected.
        holder.rlSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                GroupInfoEntity groupInfoEntity = groupInfoEntities.get(position);
                if (groupInfoEntity.isSelect()) {
                    groupInfoEntity.setSelect(false);
                } else {
                    groupInfoEntity.setSelect(true);
                }
                // Redraws all rows so the toggled group's ivSelect reflects its new state.
                notifyDataSetChanged();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GroupInfoEntity groupInfoEntity = groupInfoEntities.get(position);
        // A row whose group name is null or empty shows the default logo, no name and its select
        // state.
        if (groupInfoEntity.getGroup_name() != null && !groupInfoEntity.getGroup_name().equals("")) {
            // The rounded-border transformation is rebuilt on every bind, using the shared
            // colorCover color for the border.
            Transformation transformImage = new RoundedTransformationBuilder()
                    .borderColor(MyApplication.getInstance().getResources().getColor(R.color.colorCover))
                    .borderWidthDp(2)
                    .cornerRadiusDp(30)
                    .oval(false)
                    .build();
            Picasso.with(MyApplication.getInstance()).load(groupInfoEntity.getGroup_logo()).fit().placeholder(R.mipmap.default_head_icon).transform(transformImage).into(holder.ivHeader);
            holder.tvName.setText(groupInfoEntity.getGroup_name());
            holder.ivSelect.setSelected(groupInfoEntity.isSelect());
        } else {
            // Cancelling any pending Picasso load on this recycled ImageView keeps an earlier
            // group's logo from arriving later over the default icon.
            Picasso.with(MyApplication.getInstance()).cancelRequest(holder.ivHeader);
            holder.ivHeader.setImageResource(R.mipmap.default_head_icon);
            holder.tvName.setText("");
            holder.ivSelect.setSelected(groupInfoEntity.isSelect());
        }
    }

    @Override
    public int getItemCount() {
        return groupInfoEntities.size();
    }

    /**
     * Keeps the caller's list by reference; select flags toggled here are visible to the caller
     * directly.
     */
    public GroupAdapter(ArrayList<GroupInfoEntity> groupInfoEntities) {
        this.groupInfoEntities = groupInfoEntities;
    }

}
