/*
 * Shows a centred loading dialog whose frame animation is started when the window's focus changes;
 * taps outside the dialog do not close it.
 */
package com.brasavia.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;

import com.brasavia.clouddisk.R;

public class LoadingDialog extends Dialog
{
    private Context context = null;

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingProgressDialog);
        this.context = context;
        getWindow().getAttributes().gravity = Gravity.CENTER;
        setContentView(R.layout.loading);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // This runs on every focus change, gained or lost. The loadingImage background has to be
        // an AnimationDrawable, or the cast fails.
        ImageView loadingImageView = (ImageView) findViewById(R.id.loadingImage);
        AnimationDrawable animationDrawable = (AnimationDrawable) loadingImageView.getBackground();
        animationDrawable.start();
    }
}
