/*
 * Shows a title-less progress dialog for an APK download, with a bar and a numeric label, kept as
 * one shared instance per context. Callers fetch it through getInstance, call init to reset both
 * views to zero, then call setProgress as the download advances. A touch outside the dialog does
 * not close it.
 */
package com.brasavia.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brasavia.clouddisk.R;

public class ApkUpdateProgressDialog extends Dialog{

    private Context context = null;
    private ProgressBar progressBar = null;
    private TextView progressTv = null;

    /**
     * Shared instance reused by getInstance. It keeps the context it was built with, and
     * getInstance compares that context by reference.
     */
    private static ApkUpdateProgressDialog apkUpdateProgressDialog;

    public ApkUpdateProgressDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_apk_progress);
        progressBar = findViewById(R.id.apk_download_progressbar);
        progressTv = findViewById(R.id.apk_download_progress_tv);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Returns one shared dialog, made anew when the caller's context changes.
     */
    public static ApkUpdateProgressDialog getInstance(Context context){
        if(apkUpdateProgressDialog == null || apkUpdateProgressDialog.context != context){
            apkUpdateProgressDialog = new ApkUpdateProgressDialog(context);
        }
        return apkUpdateProgressDialog;
    }

    /**
     * Resets the bar and the label together, so a reused instance does not show the previous
     * download's value.
     */
    public void init(){
        progressBar.setProgress(0);
        progressTv.setText("0");
    }

    /**
     * Writes the same value to the bar and the label. The bar clamps to its own range while the
     * label shows the raw number, so 150 fills the bar but reads "150".
     */
    public void setProgress(int progress){
        progressBar.setProgress(progress);
        progressTv.setText(String.valueOf(progress));
    }
}
