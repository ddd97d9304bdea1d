// Stand-in for the pull-to-refresh library com.ybao.pullrefreshview (container), written from the app's layouts and calls.
package com.ybao.pullrefreshview.layout;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 直接子 View: BaseHeaderView（可选）、内容、BaseFooterView（可选），自上而下排列，内容占剩余高度。
 * 内容到顶时下拉超过阈值松开 -> header.startRefresh()；
 * 内容到底时上拉或滚动到底 -> footer 开始加载（footer 可见时）。内容的 OnScrollChangeListener 归本类使用。
 */
public class PullRefreshLayout extends FrameLayout {

    private BaseHeaderView header;
    private BaseFooterView footer;
    private View content;
    private final int touchSlop;
    private final float threshold;
    private float downY;
    private boolean pulling;
    private boolean loadTried;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 60 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof BaseHeaderView) {
            header = (BaseHeaderView) child;
        } else if (child instanceof BaseFooterView) {
            footer = (BaseFooterView) child;
        } else {
            content = child;
            if (Build.VERSION.SDK_INT >= 23) {
                // 内容滚动到底（且不在顶部）时自动加载
                child.setOnScrollChangeListener(new OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        if (v.canScrollVertically(-1) && !v.canScrollVertically(1)) {
                            loadMore();
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int padV = getPaddingTop() + getPaddingBottom();
        int used = padV;
        for (View v : new View[]{header, footer}) {
            if (v != null && v.getVisibility() != GONE) {
                measureChild(v, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                used += v.getMeasuredHeight();
            }
        }
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (content != null) {
            int rest = Math.max(0, height - used);
            content.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), content.getLayoutParams().width),
                    MeasureSpec.makeMeasureSpec(rest, mode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY));
            used += content.getMeasuredHeight();
        }
        if (mode != MeasureSpec.EXACTLY) {
            height = mode == MeasureSpec.AT_MOST ? Math.min(used, height) : used;
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = getPaddingTop();
        for (View v : new View[]{header, content, footer}) {
            if (v != null && v.getVisibility() != GONE) {
                v.layout(getPaddingLeft(), y, getPaddingLeft() + v.getMeasuredWidth(), y + v.getMeasuredHeight());
                y += v.getMeasuredHeight();
            }
        }
    }

    private void loadMore() {
        if (footer != null) {
            footer.startLoad();
        }
    }

    private void checkPull(float dy) {
        if (content == null) {
            return;
        }
        if (dy > touchSlop && header != null && header.getType() != 3 && !content.canScrollVertically(-1)) {
            pulling = true;
        } else if (dy < -touchSlop && !loadTried && !content.canScrollVertically(1)) {
            loadTried = true;
            loadMore();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulling = false;
            loadTried = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !pulling) {
            checkPull(ev.getY() - downY);
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                loadTried = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (!pulling) {
                    checkPull(dy);
                }
                if (pulling) {
                    header.setType(dy > threshold ? 2 : 1);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    if (header.getType() == 2 && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        header.startRefresh();
                    } else {
                        header.stopRefresh();
                    }
                }
                break;
        }
        return true;
    }
}
