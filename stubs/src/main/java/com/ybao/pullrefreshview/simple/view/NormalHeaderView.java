// Stand-in for com.ybao.pullrefreshview's simple header view (text only), written from the app's calls.
package com.ybao.pullrefreshview.simple.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.ybao.pullrefreshview.layout.BaseHeaderView;

public class NormalHeaderView extends BaseHeaderView {

    private final TextView textView;

    public NormalHeaderView(Context context) {
        this(context, null);
    }

    public NormalHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(0, pad, 0, pad);
        textView.setText("下拉刷新");
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onTypeChange(int type) {
        textView.setText(type == 3 ? "正在刷新..." : type == 2 ? "释放立即刷新" : "下拉刷新");
    }
}
