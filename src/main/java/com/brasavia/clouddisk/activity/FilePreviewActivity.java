/*
 * Loads the address passed as the "Url" extra into a WebView with JavaScript on and zoom off; the
 * back bar finishes the activity.
 */
package com.brasavia.clouddisk.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;

public class FilePreviewActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout llBack;
    private WebView wvNews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_preview);
        llBack = (LinearLayout) findViewById(R.id.llBack);
        wvNews = (WebView) findViewById(R.id.wvNews);
        llBack.setOnClickListener(this);

        wvNews.getSettings().setJavaScriptEnabled(true);

        wvNews.getSettings().setSupportZoom(false);// 不支持缩放
        // getExtras() is read without a null check, so the activity must be started with a bundle
        // that carries "Url".
        Bundle bundle = getIntent().getExtras();
        String Url = bundle.getString("Url");
        wvNews.loadUrl(Url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBack:
                finish();
                break;
        }
    }
}
