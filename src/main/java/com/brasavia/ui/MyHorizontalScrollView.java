/*
 * HorizontalScrollView that passes each change of scroll position to one optional listener, after
 * the framework has handled the change.
 */
package com.brasavia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 可以监听滚动位置的HorizontalScrollView
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

    private ScrollViewListener scrollViewListener;

    /**
     * This is the only constructor, so the view is meant to be inflated from XML, which supplies
     * the attributes.
     */
    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // With no listener set, scroll changes are not reported.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    public interface ScrollViewListener {
        void onScrollChanged(MyHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
    }
}
