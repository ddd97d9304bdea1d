/*
 * Shows a list of group entities in a RecyclerView, one row per entry, each with a rounded logo
 * loaded through Picasso and the group name. The constructor keeps a reference to the caller's
 * list, and both the item count and binding read that list. Changes to it appear only after the
 * caller notifies the adapter. Row clicks are passed on as adapter positions to one optional
 * listener. The listener can be set at any time, because it is read when the click happens.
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
import com.brasavia.entity.MyGroupEntity;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class MyGroupAdapter extends RecyclerView.Adapter<MyGroupAdapter.ViewHolder> {

    /**
     * The caller's list, not a copy. getItemCount and onBindViewHolder both read it directly, so
     * it must not be null.
     */
    private ArrayList<MyGroupEntity> groupInfoEntities;
    private OnItemClickListener onItemClickListener;

    /**
     * Looks up the three row views once per inflated row, so binding does not search the view tree
     * again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivHeader;
        public TextView tvName;
        public RelativeLayout rlItem;

        public ViewHolder(View view) {
            super(view);
            ivHeader = (ImageView) view.findViewById(R.id.ivHeader);
            tvName = (TextView) view.findViewById(R.id.tvName);
            rlItem = (RelativeLayout) view.findViewById(R.id.rlItem);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_list,
                parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // The listener is attached once per holder rather than on each bind, so a recycled row
        // never collects extra listeners.
        holder.rlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it follows later inserts and removals. It
                // is RecyclerView.NO_POSITION (-1) while a layout is pending; such a click is dropped.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Clicks made before any listener is set are ignored.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MyGroupEntity groupInfoEntity = groupInfoEntities.get(position);
        // The logo and name are set only for a non-null, non-empty name. Otherwise the row shows
        // the default logo and no name.
        if (groupInfoEntity.getGroup_name() != null
                && !groupInfoEntity.getGroup_name().equals("")) {

            // A new transformation is built on every bind: a 2dp border in the cover colour and a
            // 30dp corner radius, with oval turned off.
            Transformation transformation = new RoundedTransformationBuilder()
                    .borderColor(MyApplication.getInstance().getResources().getColor(R.color.colorCover))
                    .borderWidthDp(2)
                    .cornerRadiusDp(30)
                    .oval(false)
                    .build();

            // fit() scales the logo to the view's measured size, and the default head icon shows
            // until the logo arrives.
            Picasso.with(MyApplication.getInstance())
                    .load(groupInfoEntity.getGroup_logo())
                    .fit()
                    .placeholder(R.mipmap.default_head_icon)
                    .transform(transformation)
                    .into(holder.ivHeader);
            holder.tvName.setText(groupInfoEntity.getGroup_name());
        } else {
            // Cancelling first stops a request started for this recycled row's previous item from
            // replacing the default image later.
            Picasso.with(MyApplication.getInstance()).cancelRequest(holder.ivHeader);
            holder.ivHeader.setImageResource(R.mipmap.default_head_icon);
            holder.tvName.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return groupInfoEntities.size();
    }

    public MyGroupAdapter(ArrayList<MyGroupEntity> groupInfoEntities) {
        this.groupInfoEntities = groupInfoEntities;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Receives the adapter position of the clicked row. The click handler never passes
     * NO_POSITION.
     */
    public interface OnItemClickListener {
        public void onItemClick(int position);
    }
}
