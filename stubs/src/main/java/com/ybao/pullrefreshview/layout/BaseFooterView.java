// Stand-in for the pull-to-refresh library com.ybao.pullrefreshview (footer base class), written from the app's calls.
package com.ybao.pullrefreshview.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 加载更多底部。点击、上拉到底或内容滚动到底时（可见且未在加载）开始加载。
 * 应用把它设为 GONE 表示已到最后一页。
 */
public abstract class BaseFooterView extends FrameLayout {

    public interface OnLoadListener {
        void onLoad(BaseFooterView baseFooterView);
    }

    private OnLoadListener onLoadListener;
    private boolean loading;

    public BaseFooterView(Context context) {
        this(context, null);
    }

    public BaseFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoad();
            }
        });
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void stopLoad() {
        loading = false;
        onLoadingChange(false);
    }

    /** 可见且空闲时开始加载并通知监听者。 */
    void startLoad() {
        if (loading || getVisibility() != VISIBLE) {
            return;
        }
        loading = true;
        onLoadingChange(true);
        if (onLoadListener != null) {
            onLoadListener.onLoad(this);
        }
    }

    protected abstract void onLoadingChange(boolean loading);
}
