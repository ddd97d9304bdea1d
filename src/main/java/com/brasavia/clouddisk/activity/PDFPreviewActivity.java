/*
 * Shows a PDF with PDFView. It uses a local path from the filePath extra, or first downloads the
 * Url extra into Config.DOC_PATH. The download runs on a plain background thread and stores its
 * result in downPath. Control then returns to the UI thread, where openPdf checks the path and
 * loads the file. An animated loading overlay stays up until the document reports that it has
 * loaded.
 */
package com.brasavia.clouddisk.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brasavia.Config;
import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.utils.FileTools;
import com.brasavia.utils.ToastUtil;
import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;

import java.io.File;

public class PDFPreviewActivity extends BaseActivity implements View.OnClickListener {
	private PDFView pdfview;
	private LinearLayout llBack;
	private LinearLayout llProgres;
	private ImageView loadingImage;

	String url;
	String downPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_preview);
		llBack = findViewById(R.id.llBack);
		pdfview = findViewById(R.id.pdfview);
		llProgres = findViewById(R.id.llProgres);
		loadingImage = findViewById(R.id.loadingImage);

		// The loading image's background must be an AnimationDrawable in the layout, or this cast
		// fails.
		AnimationDrawable animationDrawable = (AnimationDrawable) loadingImage.getBackground();
		animationDrawable.start();
		llBack.setOnClickListener(this);

		Intent intent = getIntent();

		downPath = intent.getExtras().getString("filePath");
		if (downPath != null && !downPath.equals("")) {
			openPdf();
		} else {
			url = intent.getExtras().getString("Url");
			// The download is network I/O, which Android forbids on the main thread, so it runs
			// here. openPdf is posted back to the UI thread because it touches views.
			new Thread(new Runnable() {
				@Override
				public void run() {
					downPath = FileTools.downLoadFile2(url, Config.DOC_PATH);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							openPdf();
						}
					});

				}
			}).start();
		}
	}

	private void openPdf() {
		if (downPath == null) {
			ToastUtil.showShortToast(PDFPreviewActivity.this, "无效文件！");
			return;
		}
		File file = new File(downPath);
		if (file.exists()) {
			pdfview.fromFile(file).onLoad(new OnLoadCompleteListener() {
				@Override
				public void loadComplete(int nbPages) {
					// Only a successful load hides the overlay. On either toast path the overlay
					// stays visible.
					llProgres.setVisibility(View.GONE);
				}
			}).swipeVertical(true).load();
		} else {
			ToastUtil.showShortToast(PDFPreviewActivity.this, "文件不存在，请重试！");
		}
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
