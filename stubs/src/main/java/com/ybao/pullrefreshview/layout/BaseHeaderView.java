// Stand-in for the pull-to-refresh library com.ybao.pullrefreshview (header base class), written from the app's calls.
package com.ybao.pullrefreshview.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 下拉刷新头部。type: 0 隐藏, 1 下拉中, 2 松开可刷新, 3 正在刷新。
 * 只在下拉或刷新时可见，由 PullRefreshLayout 放在内容上方。
 */
public abstract class BaseHeaderView extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh(BaseHeaderView baseHeaderView);
    }

    private OnRefreshListener onRefreshListener;
    private int type;

    public BaseHeaderView(Context context) {
        this(context, null);
    }

    public BaseHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public int getType() {
        return type;
    }

    public void startRefresh() {
        if (type == 3) {
            return;
        }
        setType(3);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }

    public void stopRefresh() {
        setType(0);
    }

    /** 由 PullRefreshLayout 在下拉过程中调用。 */
    void setType(int type) {
        this.type = type;
        setVisibility(type == 0 ? GONE : VISIBLE);
        onTypeChange(type);
    }

    /** 子类据此更新显示的文字。 */
    protected abstract void onTypeChange(int type);
}
