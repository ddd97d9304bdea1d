/*
 * Offers a bottom-anchored, full-width picker of upload categories (document, music, picture,
 * video, other) built from dialog_bottom_upload. The window uses a slide animation, a transparent
 * background, no title, zero decor padding and match-parent width. A tap on any of the five rows
 * dismisses the dialog. Then, when a listener was set through setOnClickListener, it calls the
 * matching category method.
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

import com.brasavia.clouddisk.R;

public class BottomUploadDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private OnClickListener onClickListener;
    private LinearLayout llDoc;
    private LinearLayout llMusic;
    private LinearLayout llPicture;
    private LinearLayout llOther;
    private LinearLayout llVideo;

    /**
     * This path neither stores the context nor runs init, so it gives a plain dialog with no
     * content.
     */
    protected BottomUploadDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public BottomUploadDialog(Context context) {
        super(context);
        this.context = context;
        init();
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
        // Must come before setContentView below. Requesting a window feature once content is set
        // throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        // 设置窗口的内容页面,dialog_bottom_upload.xml文件中定义view内容
        window.setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_bottom_upload, null));

        // 设置显示的位置
        window.setGravity(Gravity.BOTTOM);
        //去掉dialog的四周的外边距
        window.getDecorView().setPadding(0, 0, 0, 0);

        // 获得window窗口的属性
        WindowManager.LayoutParams lp = window.getAttributes();
        // 设置窗口宽度为充满全屏
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        // 应用窗口属性
        window.setAttributes(lp);
        // findViewById on the dialog finds these rows because the content was set on the window
        // just above.
        llVideo = (LinearLayout) findViewById(R.id.llVideo);
        llMusic = (LinearLayout) findViewById(R.id.llMusic);
        llDoc = (LinearLayout) findViewById(R.id.llDoc);
        llPicture = (LinearLayout) findViewById(R.id.llPicture);
        llOther = (LinearLayout) findViewById(R.id.llOther);

        llVideo.setOnClickListener(this);
        llMusic.setOnClickListener(this);
        llDoc.setOnClickListener(this);
        llPicture.setOnClickListener(this);
        llOther.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Rows are matched by view id. The default branch ignores any other view and dismisses
        // nothing for it.
        switch (view.getId()) {
            case R.id.llDoc: {
                dismiss();
                if (onClickListener != null) {
                    onClickListener.onDoc();
                }
                break;
            }

            case R.id.llMusic: {
                dismiss();
                if (onClickListener != null) {
                    onClickListener.onMusic();
                }
                break;
            }

            case R.id.llOther: {
                dismiss();
                if (onClickListener != null) {
                    onClickListener.onOther();
                }
                break;
            }

            case R.id.llPicture: {
                dismiss();
                if (onClickListener != null) {
                    onClickListener.onPicture();
                }
                break;
            }

            case R.id.llVideo: {
                dismiss();
                if (onClickListener != null) {
                    onClickListener.onVideo();
                }
                break;
            }
            default: {

            }
        }

    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * One method per category row. Closing by back press or an outside touch calls none of them.
     */
    public interface OnClickListener {

        void onDoc();

        void onMusic();

        void onOther();

        void onPicture();

        void onVideo();

    }
}
