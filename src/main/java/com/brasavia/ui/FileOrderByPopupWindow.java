/*
 * Pops up a sort menu under an anchor view and highlights the sort field saved in shared
 * preferences. On a tap it picks the new field, flips the sort direction, saves both back and
 * reports them, then closes. The constructor builds and shows the window at once, so creating an
 * instance displays it, and the caller registers a listener right after construction to hear the
 * choice.
 */
package com.brasavia.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brasavia.clouddisk.R;
import com.brasavia.utils.SharedPreferencesUtils;

public class FileOrderByPopupWindow extends PopupWindow implements View.OnClickListener
{

    private Context context;

    /**
     * Holds the anchor passed to the constructor, not the popup's content view, and is used only
     * to position the window.
     */
    private View view;

    private LinearLayout llFileTime;

    private LinearLayout llFileName;

    private LinearLayout llFileLength;

    private LinearLayout llFileType;

    private TextView tvFileTime;

    private TextView tvFileName;

    private TextView tvFileLength;

    private TextView tvFileType;

    /**
     * Field initializers run before the constructor body, so both values are read from preferences
     * when the window is created and reflect the order saved by the last tap.
     */
    private String orderField = SharedPreferencesUtils.getOrderType();

    private String orderMethod = SharedPreferencesUtils.getOrderBy();

    private OnClickListener onClickListener;

    public FileOrderByPopupWindow(Context context, View anchorView) {
        super(context);
        this.context = context;
        this.view = anchorView;
        init();
    }

    private void init() {
        //加载pop布局
        View view = LayoutInflater.from(context).inflate(R.layout.file_orderby_menu, null);
        //设置pop布局
        setContentView(view);
        //设置pop窗体的大小
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        //设置可以获取得到焦点的
        setFocusable(true);
        //设置为true, 就可以在这个popWindow上滚动和点击
        setTouchable(true);
        //设置true, 可以点击空白区域使popWindow消失, 反之为false, 只能通过返回键禁止popWindow
        setOutsideTouchable(false);
        //设置背景色
        setBackgroundDrawable(new ColorDrawable());

        llFileTime = (LinearLayout) view.findViewById(R.id.llFileTime);
        llFileName = (LinearLayout) view.findViewById(R.id.llFileName);
        llFileLength = (LinearLayout) view.findViewById(R.id.llFileLength);
        llFileType = (LinearLayout) view.findViewById(R.id.llFileType);

        tvFileTime = (TextView) view.findViewById(R.id.tvFileTime);
        tvFileName = (TextView) view.findViewById(R.id.tvFileName);
        tvFileLength = (TextView) view.findViewById(R.id.tvFileLength);
        tvFileType = (TextView) view.findViewById(R.id.tvFileType);

        llFileTime.setOnClickListener(this);
        llFileName.setOnClickListener(this);
        llFileLength.setOnClickListener(this);
        llFileType.setOnClickListener(this);

        // Only a field matching one of these four strings gets the highlight colour; any other
        // saved value leaves every row in its layout colour.
        if (orderField.equals("update_date")) {
            tvFileTime.setTextColor(context.getResources().getColor(R.color.colorButton));
        }
        if (orderField.equals("name")) {
            tvFileName.setTextColor(context.getResources().getColor(R.color.colorButton));
        }
        if (orderField.equals("bytes")) {
            tvFileLength.setTextColor(context.getResources().getColor(R.color.colorButton));
        }
        if (orderField.equals("type")) {
            tvFileType.setTextColor(context.getResources().getColor(R.color.colorButton));
        }

        //设置pop出现的位置
        showAsDropDown(this.view, 0, 0, Gravity.RIGHT);
    }

    @Override
    public void onClick(View v) {
        // Every row flips the direction the same way, whatever field was sorted before: desc
        // becomes asc, and anything else becomes desc. For example, a saved name/desc followed by
        // a tap on the time row gives update_date/asc.
        switch (v.getId()) {
            case R.id.llFileTime:
                if (orderMethod.equals("desc")) {
                    orderMethod = "asc";
                } else {
                    orderMethod = "desc";
                }
                orderField = "update_date";
                break;
            case R.id.llFileName:
                if (orderMethod.equals("desc")) {
                    orderMethod = "asc";
                } else {
                    orderMethod = "desc";
                }
                orderField = "name";
                break;
            case R.id.llFileLength:
                if (orderMethod.equals("desc")) {
                    orderMethod = "asc";
                } else {
                    orderMethod = "desc";
                }
                orderField = "bytes";
                break;
            case R.id.llFileType:
                if (orderMethod.equals("desc")) {
                    orderMethod = "asc";
                } else {
                    orderMethod = "desc";
                }
                orderField = "type";
                break;
        }

        // Saving before the callback means a listener that reads the preferences already sees the
        // new order.
        SharedPreferencesUtils.setOrderType(orderField);
        SharedPreferencesUtils.setOrderBy(orderMethod);

        if (onClickListener != null) {
            onClickListener.onClick(orderField, orderMethod);
        }

        // The window closes after each choice; a later popup reads the saved values again in its
        // field initializers.
        dismiss();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public interface OnClickListener
    {
        void onClick(String orderField, String orderMethod);
    }
}
