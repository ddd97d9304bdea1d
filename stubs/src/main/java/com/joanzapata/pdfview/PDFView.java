// Stand-in for com.joanzapata.pdfview.PDFView (android-pdfview 1.0.x), written from the app's calls.
// Pages are rendered with android.graphics.pdf.PdfRenderer, one under the other, drag to scroll.
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.joanzapata.pdfview.listener.OnLoadCompleteListener;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private PdfRenderer renderer;
    private int[] pageW = new int[0];
    private int[] pageH = new int[0];
    private final SparseArray<Bitmap> cache = new SparseArray<>();
    private float lastY;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;
        private OnLoadCompleteListener onLoadCompleteListener;

        Configurator(File file) {
            this.file = file;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoadCompleteListener = listener;
            return this;
        }

        public Configurator swipeVertical(boolean vertical) {
            return this; // 页面总是纵向排列
        }

        /**
         * Opens the file and calls the listener synchronously on the calling thread before load
         * returns, whereas android-pdfview decodes the document in a background task and reports
         * loadComplete later.
         */
        public void load() {
            int count = open(file);
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(count);
            }
        }
    }

    private int open(File file) {
        close();
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            int n = renderer.getPageCount();
            if (n == 0) {
                throw new IllegalStateException("no pages");
            }
            pageW = new int[n];
            pageH = new int[n];
            for (int i = 0; i < n; i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                pageW[i] = page.getWidth();
                pageH[i] = page.getHeight();
                page.close();
            }
            scrollTo(0, 0);
            invalidate();
            return n;
        } catch (Throwable e) {
            // PdfRenderer 不可用（如测试环境）：只数页数，不显示
            renderer = null;
            pageW = new int[0];
            pageH = new int[0];
            return countPages(file);
        }
    }

    private static int countPages(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int r;
            while (off < data.length && (r = in.read(data, off, data.length - off)) > 0) {
                off += r;
            }
            Matcher m = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(new String(data, 0, off, StandardCharsets.ISO_8859_1));
            int n = 0;
            while (m.find()) {
                n++;
            }
            return n;
        } catch (Exception e) {
            return 0;
        }
    }

    private void close() {
        for (int i = 0; i < cache.size(); i++) {
            cache.valueAt(i).recycle();
        }
        cache.clear();
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }

    private int scaledHeight(int i) {
        return pageH[i] * getWidth() / Math.max(1, pageW[i]);
    }

    private int totalHeight() {
        int h = 0;
        for (int i = 0; i < pageH.length; i++) {
            h += scaledHeight(i);
        }
        return h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (renderer == null || getWidth() == 0) {
            return;
        }
        int top = 0;
        int viewTop = getScrollY();
        int viewBottom = viewTop + getHeight();
        for (int i = 0; i < pageH.length; i++) {
            int h = scaledHeight(i);
            Bitmap bmp = cache.get(i);
            if (top + h > viewTop && top < viewBottom && h > 0) {
                if (bmp == null || bmp.getWidth() != getWidth()) {
                    if (bmp != null) {
                        bmp.recycle();
                    }
                    bmp = Bitmap.createBitmap(getWidth(), h, Bitmap.Config.ARGB_8888);
                    bmp.eraseColor(Color.WHITE);
                    PdfRenderer.Page page = renderer.openPage(i);
                    page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    page.close();
                    cache.put(i, bmp);
                }
                canvas.drawBitmap(bmp, null, new Rect(0, top, getWidth(), top + h), null);
            } else if (bmp != null) {
                // 不可见的页释放掉
                bmp.recycle();
                cache.remove(i);
            }
            top += h;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only one-finger vertical dragging is handled; there is no pinch or double-tap zoom, both
        // of which android-pdfview supports.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int max = Math.max(0, totalHeight() - getHeight());
            int y = (int) (getScrollY() + lastY - event.getY());
            scrollTo(0, Math.max(0, Math.min(max, y)));
        }
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }
}
