/*
 * A bottom-anchored popup menu of five file actions: Download, Share, Delete, Rename and More.
 * Construction inflates the layout, wires each row's click to this class, and shows the window at
 * once. Taps are routed through onClick to whichever callback interface was registered with
 * setOnClickListener.
 */
package com.brasavia.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasavia.clouddisk.R;

public class FileMenuPopupWindow extends PopupWindow implements View.OnClickListener {

    private Context context;
    /**
     * The nested interface declared below, not View.OnClickListener; it stays null until
     * setOnClickListener is called.
     */
    private OnClickListener onClickListener;

    private LinearLayout llDownload;
    private ImageView ivDownload;
    private TextView tvDownload;

    private LinearLayout llShare;
    private ImageView ivShare;
    private TextView tvShare;

    private LinearLayout llDelete;
    private ImageView ivDelete;
    private TextView tvDelete;

    private LinearLayout llRename;
    private ImageView ivRename;
    private TextView tvRename;

    private RelativeLayout llMore;
    private ImageView ivMore;
    private TextView tvMore;

    /**
     * The context must be an Activity whose layout holds R.id.layout_main, because init casts it
     * and shows the popup before the constructor returns.
     */
    public FileMenuPopupWindow(Context context) {
        super(context);
        this.context = context;
        init();
    }

    /**
     * Shows the popup as its final step, so callers get an already visible window and register the
     * listener afterwards.
     */
    private void init() {

        View view = LayoutInflater.from(context).inflate(R.layout.tabele_file_menu, null);

        setContentView(view);//设置view
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup take key input, so the back key can close it.
        setFocusable(true);
        setTouchable(true);
        // Touches outside the popup do not dismiss it.
        setOutsideTouchable(false);
        // An empty ColorDrawable is transparent, leaving the inflated layout's own background
        // visible.
        setBackgroundDrawable(new ColorDrawable());

        llDownload = view.findViewById(R.id.llDownload);
        ivDownload = view.findViewById(R.id.ivDownload);
        tvDownload = view.findViewById(R.id.tvDownload);

        llShare = view.findViewById(R.id.llShare);
        ivShare = view.findViewById(R.id.ivShare);
        tvShare = view.findViewById(R.id.tvShare);

        llDelete = view.findViewById(R.id.llDelete);
        ivDelete = view.findViewById(R.id.ivDelete);
        tvDelete = view.findViewById(R.id.tvDelete);

        llRename = view.findViewById(R.id.llRename);
        ivRename = view.findViewById(R.id.ivRename);
        tvRename = view.findViewById(R.id.tvRename);

        llMore = view.findViewById(R.id.llMore);
        ivMore = view.findViewById(R.id.ivMore);
        tvMore = view.findViewById(R.id.tvMore);

        // Only the row containers get listeners; a tap on an icon or label still counts, since
        // those views sit inside the rows.
        llDownload.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llDelete.setOnClickListener(this);
        llRename.setOnClickListener(this);
        llMore.setOnClickListener(this);

        //将PopupWindow显示在Activity的底部
        showAtLocation((View) ((Activity) context).findViewById(R.id.layout_main), Gravity.BOTTOM, 0, 0);


    }

    @Override
    public void onClick(View v) {
        // Rows are matched by view id, so any new row needs its id added here.
        switch (v.getId()) {

            case R.id.llDownload:
                // Taps made before a listener is set are ignored rather than failing.
                if (onClickListener != null) {
                    onClickListener.onDownload();
                }
                break;
            case R.id.llShare:
                if (onClickListener != null) {
                    onClickListener.onShare();
                }
                break;
            case R.id.llDelete:
                if (onClickListener != null) {
                    onClickListener.onDelete();
                }
                break;
            case R.id.llRename:
                if (onClickListener != null) {
                    onClickListener.onRename();
                }
                break;
            case R.id.llMore:
                if (onClickListener != null) {
                    onClickListener.onMore();
                }
                break;
        }
    }

    /**
     * Replaces any earlier listener; passing null turns off every action callback.
     */
    public void setOnClickListener(OnClickListener listener) {
        this.onClickListener = listener;
    }

    /**
     * One callback per menu row, chosen in onClick by the tapped row's id.
     */
    public interface OnClickListener {
        void onDownload();

        void onShare();

        void onDelete();

        void onRename();

        void onMore();
    }
}
