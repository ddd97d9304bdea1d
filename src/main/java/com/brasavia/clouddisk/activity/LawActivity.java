/*
 * Opens a fixed government web page in a WebView and, each time a page finishes loading, injects a
 * script that hides or removes parts of the page so that mainly the article text is left. The back
 * row closes the screen.
 */
package com.brasavia.clouddisk.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;

public class LawActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout llBack;
    private WebView wvNews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_law);

        llBack = findViewById(R.id.llBack);
        wvNews = findViewById(R.id.wvNews);
        llBack.setOnClickListener(this);

        // JavaScript must be enabled or the injected javascript: URLs below would not run.
        wvNews.getSettings().setJavaScriptEnabled(true);
        wvNews.getSettings().setSupportZoom(true);
        wvNews.loadUrl("http://www.gov.cn/zwgk/2013-02/08/content_2330133.htm");
        // onPageFinished fires for every page that finishes loading in this WebView, including
        // links the user follows, so the script is injected again each time.
        wvNews.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The script picks elements by position and class, for example the first and
                // fourth div and the second "nei-t3" element. If one of them is missing, that
                // statement throws and every later statement in the function is skipped.
                String js = "javascript:function hideOther() {" +
                        "document.getElementsByTagName('body')[0].innerHTML;" +
                        "document.getElementsByTagName('div')[0].style.display='none';" +
                        "document.getElementsByTagName('div')[3].style.display='none';" +
                        "document.getElementsByClassName('dropdown')[0].style.display='none';" +
                        "document.getElementsByClassName('min')[0].remove();" +
                        "var divs = document.getElementsByTagName('div');" +
                        "var lastDiv = divs[divs.length-1];" +
                        "lastDiv.remove();" +
                        "document.getElementsByClassName('showme')[0].remove();" +
                        "document.getElementsByClassName('nei-t3')[1].remove();" +
                        "}";
                // The first load only defines hideOther; the second load calls it.
                view.loadUrl(js);
                view.loadUrl("javascript:hideOther();");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //返回
            case R.id.llBack:
                finish();
                break;
        }
    }
}
