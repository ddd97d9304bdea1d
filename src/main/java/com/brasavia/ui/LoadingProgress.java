/*
 * Builds and tracks a loading dialog with an animated image and a hint line from the loading
 * layout. Each createDialog overload replaces the one static instance, and startLoadingDialog and
 * stopLoadingDialog show and dismiss that instance. setBackground, setMessage and setTitle work on
 * and return the static instance, not the object they are called on. They therefore act on the
 * most recently created dialog. The frame animation starts when the dialog window gains focus.
 */
package com.brasavia.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavia.clouddisk.R;

/**
 * loading框
 */
public class LoadingProgress extends Dialog {
    /**
     * Kept so startLoadingDialog can tell whether the shared dialog belongs to the caller's
     * context.
     */
    private Context context = null;
    /**
     * The one dialog that every static and instance method works on. It is null before the first
     * create and after stopLoadingDialog.
     */
    private static LoadingProgress loadingProgress = null;

    public LoadingProgress(Context context) {
        super(context);
        this.context = context;
    }

    public LoadingProgress(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    /**
     * A null or empty text falls back to the default string resource. A textColorID of -1 keeps
     * the layout's colour; -1 is the default that LoadingUtils passes.
     */
    public static LoadingProgress createDialog(Context context, String text, int textColorID) {
        loadingProgress = new LoadingProgress(context, R.style.LoadingProgressDialog);
        loadingProgress.setContentView(R.layout.loading);
        TextView txtLoadingHint = (TextView) loadingProgress
                .findViewById(R.id.txtLoadingHint);
        if (text != null && !"".equals(text)) {
            txtLoadingHint.setText(text);
        } else {
            txtLoadingHint.setText(context.getResources().getString(
                    R.string.pull_to_refruse));
        }
        if (textColorID != -1) {
            txtLoadingHint.setTextColor(context.getResources().getColor(textColorID));
        }
        // Centres the dialog in its window.
        loadingProgress.getWindow().getAttributes().gravity = Gravity.CENTER;
        return loadingProgress;
    }

    /**
     * Same as the three-argument form, but the layout's text colour is always kept.
     */
    public static LoadingProgress createDialog(Context context, String text) {
        loadingProgress = new LoadingProgress(context, R.style.LoadingProgressDialog);
        loadingProgress.setContentView(R.layout.loading);
        TextView txtLoadingHint = (TextView) loadingProgress
                .findViewById(R.id.txtLoadingHint);
        if (text != null && !"".equals(text)) {
            txtLoadingHint.setText(text);
        } else {
            txtLoadingHint.setText(context.getResources().getString(
                    R.string.pull_to_refruse));
        }
        loadingProgress.getWindow().getAttributes().gravity = Gravity.CENTER;
        return loadingProgress;
    }

    /**
     * Leaves the hint text as the layout defines it.
     */
    public static LoadingProgress createDialog(Context context) {
        loadingProgress = new LoadingProgress(context, R.style.LoadingProgressDialog);
        loadingProgress.setContentView(R.layout.loading);
        loadingProgress.getWindow().getAttributes().gravity = Gravity.CENTER;
        return loadingProgress;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Once stopLoadingDialog has cleared the shared dialog, a late focus change does nothing.
        if (loadingProgress == null) {
            return;
        }

        ImageView imgView = (ImageView) loadingProgress
                .findViewById(R.id.loadingImage);
        // The loading image's background must be an AnimationDrawable in the layout, or this cast
        // throws.
        AnimationDrawable animationDrawable = (AnimationDrawable) imgView
                .getBackground();

        // Starting the animation when focus arrives means the drawable is already attached to a
        // shown window.
        animationDrawable.start();
    }

    /**
     * Leaves the dialog unchanged and returns the shared instance.
     */
    public LoadingProgress setTitle(String strTitle) {
        return loadingProgress;

    }

    /**
     * 设置加载框背景图片
     *
     * @param outside 为 true 时才设置背景
     * @return
     */
    public LoadingProgress setBackground(Context context, boolean outside) {
        // The background is replaced only when outside is true and the layout has the loading
        // container. In every case the shared instance is returned for chaining.
        LinearLayout layout = (LinearLayout) loadingProgress
                .findViewById(R.id.liLoading);
        if (layout != null && outside) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.navigate_icon);
            layout.setBackgroundDrawable(drawable);
        }
        return loadingProgress;

    }

    /**
     * Also makes the hint visible in case the layout or an earlier call hid it.
     */
    public LoadingProgress setMessage(String message) {
        TextView tipTextView = (TextView) loadingProgress
                .findViewById(R.id.txtLoadingHint);// 提示文字
        if (tipTextView != null) {
            tipTextView.setVisibility(View.VISIBLE);// 设置可见
            tipTextView.setText(message);// 设置加载信息
        }

        return loadingProgress;
    }

    /**
     * The shared dialog is made anew when none exists or the caller's context changes.
     */
    public static void startLoadingDialog(Context context) {
        // Contexts are compared by reference. Starting from a different activity builds a fresh
        // dialog, while repeated calls from the same one reuse and re-show it.
        if (loadingProgress == null || loadingProgress.context != context) {
            loadingProgress = LoadingProgress.createDialog(context);
        }
        loadingProgress.show();
    }

    public static void stopLoadingDialog() {
        if (loadingProgress != null) {
            loadingProgress.dismiss();
            // Clearing the field makes the next start build a new dialog.
            loadingProgress = null;
        }

    }

}
