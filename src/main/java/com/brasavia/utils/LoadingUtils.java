/*
 * Holds one process-wide helper that remembers a context, hint text and colour, and shows a
 * non-cancelable loading dialog built from them. The usual order is init, then optional setText or
 * setTextColor, then startLoadingDialog and later stopLoadingDialog.
 */
package com.brasavia.utils;

import android.content.Context;

import com.brasavia.ui.LoadingProgress;

public class LoadingUtils {
    private static LoadingUtils mLoadingUtils;
    private static Context mContext;

    private String loadingText;
    /**
     * -1 means keep the layout's text colour.
     */
    private int loadingTextColor = -1;
    private LoadingProgress loadingProgress;

    /**
     * Each call replaces the stored context, but an existing dialog keeps the context it was built
     * with until it is stopped.
     */
    public static LoadingUtils init(Context context) {
        if (mLoadingUtils == null) {
            mLoadingUtils = new LoadingUtils();
        }
        mContext = context;
        return mLoadingUtils;
    }

    public LoadingUtils setText(String text) {
        this.loadingText = text;
        return mLoadingUtils;
    }

    public LoadingUtils setTextColor(int colorId) {
        this.loadingTextColor = colorId;
        return mLoadingUtils;
    }

    /**
     * 开始转圈
     */
    public void startLoadingDialog() {
        // Text and colour take effect only when the dialog is built here. A showing dialog is
        // dismissed and shown again.
        if (loadingProgress == null) {
            loadingProgress = LoadingProgress.createDialog(mContext, this.loadingText, this.loadingTextColor);
            loadingProgress.setCanceledOnTouchOutside(false);
            loadingProgress.setCancelable(false);
        }
        if (loadingProgress.isShowing()) {
            loadingProgress.dismiss();
        }
        if (loadingProgress != null) {
            loadingProgress.show();
        }
    }

    /**
     * 停止转圈
     */

    public void stopLoadingDialog() {
        // Clearing the text makes the next start use the default hint, while the colour stays set.
        if (this.loadingProgress != null && mContext != null) {
            this.loadingProgress.dismiss();
            this.loadingText = null;
            this.loadingProgress = null;
        }
    }

}
