/*
 * Slides a full-width menu of file actions up from the bottom of the screen, built from
 * dialog_bottom_menu with a transparent background and no title. The menuType passed at
 * construction decides whether the history-version row appears: 1 hides it, 2 shows it, and any
 * other value leaves the layout's own visibility. Each action row first dismisses the dialog and
 * then calls the matching method of the listener set through setOnClickListener, if one is set.
 * Cancel only dismisses.
 */
package com.brasavia.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavia.clouddisk.R;

public class BottomMenuDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private OnClickListener onClickListener;
    private TextView tvDetail;
    private LinearLayout llHistoryVersion;
    private TextView tvHistoryVersion;
    private TextView tvMove;
    private TextView tvCopy;

    private TextView tvCancel;

    /**
     * Read only in init, which the public constructor calls after storing it. Changing the value
     * later has no effect on the shown menu.
     */
    private int menuType = 1;

    public BottomMenuDialog(Context context , int menuType) {
        super(context);
        this.context = context;
        this.menuType = menuType;
        init();
    }

    /**
     * This path leaves context unset and skips init, so no layout or click handling is set up.
     */
    protected BottomMenuDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private void init() {
        // 设置点击外部可取消
        setCanceledOnTouchOutside(true);
        // 设置可取消
        setCancelable(true);
        // 获得dialog的window窗口
        Window window = getWindow();
        // 设置弹出动画
        window.setWindowAnimations(R.style.AnimBottom);
        // 去边框
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestFeature must run before setContentView below. The window throws if a feature is
        // requested after content is set.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        // 设置窗口的内容页面,dialog_bottom_menu.xml文件中定义view内容
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_menu, null);
        // The view is inflated with a null parent, so its root layout params are dropped. Width
        // and gravity are therefore set on the window below.
        window.setContentView(view);

        // 设置显示的位置
        window.setGravity(Gravity.BOTTOM);
        //去掉dialog的四周的外边距
        window.getDecorView().setPadding(0, 0, 0, 0);

        // 获得window窗口的属性
        android.view.WindowManager.LayoutParams lp = window.getAttributes();
        // 设置窗口宽度为充满全屏
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        // 应用窗口属性
        window.setAttributes(lp);
        // Lookups go through the inflated view kept above, which is the window's content.
        tvDetail = view.findViewById(R.id.tvDetail);
        llHistoryVersion = view.findViewById(R.id.llHistoryVersion);
        tvHistoryVersion = view.findViewById(R.id.tvHistoryVersion);
        tvMove = view.findViewById(R.id.tvMove);
        tvCopy = view.findViewById(R.id.tvCopy);
        tvCancel = view.findViewById(R.id.tvCancel);

        // With menuType 1 the history row is set to GONE, not just hidden, so the rows below close
        // up.
        if(menuType == 1){
            //显示普通文件的菜单
            llHistoryVersion.setVisibility(View.GONE);
        }else if(menuType == 2){
            //显示有历史版本的文件的菜单
            llHistoryVersion.setVisibility(View.VISIBLE);
        }

        tvDetail.setOnClickListener(this);
        tvHistoryVersion.setOnClickListener(this);
        tvMove.setOnClickListener(this);
        tvCopy.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every action row dismisses before notifying. A listener that opens another dialog
        // therefore does so while this one is closing.
        switch (v.getId()){
            case R.id.tvDetail:{
                dismiss();
                if(onClickListener!=null){
                    onClickListener.onDetail();
                }
                break;
            }

            case R.id.tvHistoryVersion:{
                dismiss();
                if(onClickListener!=null){
                    onClickListener.onHistoryVersion();
                }
                break;
            }

            case R.id.tvMove:{
                dismiss();
                if(onClickListener!=null){
                    onClickListener.onMove();
                }
                break;
            }

            case R.id.tvCopy:{
                dismiss();
                if(onClickListener!=null){
                    onClickListener.onCopy();
                }
                break;
            }

            case R.id.tvCancel:{
                dismiss();
                break;
            }
        }
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public interface OnClickListener {

        void onDetail();

        void onHistoryVersion();

        void onMove();

        void onCopy();

    }

    /**
     * Gives empty bodies for all four actions, so a subclass overrides only the ones it needs. It
     * is an inner class, so creating one needs an enclosing BottomMenuDialog instance.
     */
    public abstract class MoreMenuCallBack implements OnClickListener {

        @Override
        public void onDetail() {

        }

        @Override
        public void onHistoryVersion() {

        }

        @Override
        public void onMove() {

        }

        @Override
        public void onCopy() {

        }
    }
}
