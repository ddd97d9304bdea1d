/*
 * Shows a two-action bar, a recycle row and a delete row inflated from a layout, and forwards each
 * tap through the nested OnClickListener. Taps made while no listener is set are dropped.
 */
package com.brasavia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brasavia.clouddisk.R;

public class RecycleMenuView extends LinearLayout implements View.OnClickListener
{

    private LinearLayout llRecycle;

    private LinearLayout llDelete;

    private OnClickListener onClickListener;

    public RecycleMenuView(Context context) {
        super(context);
        initView(context, null);
    }

    public RecycleMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // The layout is attached to this view so that the two lookups below find the rows by id.
        LayoutInflater.from(context).inflate(R.layout.table_recycle_menu, this, true);

        llRecycle = (LinearLayout) findViewById(R.id.llRecycle);
        llDelete = (LinearLayout) findViewById(R.id.llDelete);

        llRecycle.setOnClickListener(this);
        llDelete.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps are dispatched by view id; any other id matches no case and is ignored.
        switch (v.getId()) {
            case R.id.llDelete:
                if (onClickListener != null) {
                    onClickListener.onDelete();
                }
                break;
            case R.id.llRecycle:
                if (onClickListener != null) {
                    onClickListener.onRecycle();
                }
                break;
        }
    }

    /**
     * Takes the nested OnClickListener, so this overloads View.setOnClickListener rather than
     * replacing it; passing null turns the callbacks off.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public interface OnClickListener
    {
        void onDelete();
        void onRecycle();
    }
}
