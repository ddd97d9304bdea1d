/*
 * Builds the update prompt from a LastVersionInfoEntity. The constructor shows the version name,
 * decodes the client package into a Version holding the APK URL and an HTML change log, and
 * renders that log in a WebView. Both buttons report to the listener set through
 * setOnclickListener, which must be in place before either is tapped, and then dismiss the dialog.
 * When the entity marks the update as required, the cancel button is hidden.
 */
package com.brasavia.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brasavia.clouddisk.R;
import com.brasavia.entity.LastVersionInfoEntity;
import com.brasavia.okhttp.MyLog;
import com.brasavia.utils.CommonUtils;

public class AppUpdateDialog extends Dialog implements View.OnClickListener {

    private Context context = null;

    private TextView tvSure = null;
    private View vLine = null;
    private TextView tvCancel = null;
    private TextView versionName = null;
    private WebView wvVersionMsg = null;
    private String apkUrl;

    /**
     * Prepended to the change log so the WebView renders it at the dialog's text size and colour.
     * It comes before the log's own markup.
     */
    public static final String CSS_STYLE = "<style>* {font-size:13px;line-height:17px;color:#666666;}</style>";

    private AppUpdateDialogListener dialogListener;

    public AppUpdateDialog(Context context, LastVersionInfoEntity lastVersionInfoEntity) {
        super(context, R.style.UpdateDialog);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_app_update);
        tvSure = this.findViewById(R.id.tvSure);
        tvCancel = this.findViewById(R.id.tvCancel);
        versionName = this.findViewById(R.id.versionName);
        wvVersionMsg = this.findViewById(R.id.wvVersionMsg);
        vLine = this.findViewById(R.id.vLine);

        tvSure.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

        // Strips the platform word from the version, so a current_version of "android2.1.0" shows
        // as "V2.1.0".
        versionName.setText("V"+ lastVersionInfoEntity.getCurrent_version().replace("android",""));

        // The package info is Base64-encoded three times
        String content = CommonUtils.getDecodeBase64(lastVersionInfoEntity.getClient_package());
        content = CommonUtils.getDecodeBase64(content);
        content = CommonUtils.getDecodeBase64(content);
        // Gson fills Version by field name, so the decoded JSON must carry app_download and
        // update_log keys. apkUrl is kept for the update button.
        Version version = new Gson().fromJson(content,Version.class);

        apkUrl = version.getApp_download();
        String html = CSS_STYLE + version.getUpdate_log();

        MyLog.show("UpdateDialog",apkUrl);

        wvVersionMsg.getSettings().setJavaScriptEnabled(false);
        wvVersionMsg.getSettings().setSupportZoom(false);
        // A null base URL loads the HTML as standalone content. Scripts stay off, so only the
        // markup and the style block apply.
        wvVersionMsg.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        // A required update hides cancel and its divider, leaving only the update button.
        // Otherwise both are shown.
        if(lastVersionInfoEntity.isIs_upgrade()){
            tvCancel.setVisibility(View.GONE);
            vLine.setVisibility(View.GONE);
        }else{
            tvCancel.setVisibility(View.VISIBLE);
            vLine.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvCancel:{
                dialogListener.onCancel();
                dismiss();
                break;
            }

            case R.id.tvSure:{
                // The URL decoded in the constructor is passed on. This dialog does not download
                // anything itself.
                dialogListener.onUpdate(apkUrl);
                dismiss();
                break;
            }
        }
    }

    public void setOnclickListener(AppUpdateDialogListener listener) {
        this.dialogListener = listener;
    }

    public interface AppUpdateDialogListener {

        void onCancel();

        void onUpdate(String apkUrl);
    }

    /**
     * Shape of the decoded package JSON. Only its two fields are read.
     */
    private class Version{
        private String app_download;
        private String update_log;

        public String getApp_download() {
            return app_download;
        }

        public void setApp_download(String app_download) {
            this.app_download = app_download;
        }

        public String getUpdate_log() {
            return update_log;
        }

        public void setUpdate_log(String update_log) {
            this.update_log = update_log;
        }
    }

}
