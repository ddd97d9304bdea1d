/*
 * Shows a horizontally scrolling row of file-category tabs with left and right arrow buttons,
 * keeps one category selected as an int from 0 to 5, and reports user changes through
 * OnSelectListener. The scroll listener lights or dims the arrows from the scroll offset. The
 * arrows scroll by half the overflow, and selectType recolours the tab labels from the stored
 * category. User taps notify the listener, while setType changes the selection silently, so the
 * caller can restore a state without hearing its own change back.
 */
package com.brasavia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasavia.clouddisk.R;

/**
 * 文件筛选按钮的视图
 */

public class FileTypeView extends LinearLayout implements View.OnClickListener
{

    private RelativeLayout rlLeft;

    private ImageView ivLeft;

    private RelativeLayout rlRight;

    private ImageView ivRight;

    private MyHorizontalScrollView hsvFileType;

    private LinearLayout llWidth;

    private LinearLayout llAll;

    private TextView tvAll;

    private LinearLayout llVideo;

    private TextView tvVideo;

    private LinearLayout llMusic;

    private TextView tvMusic;

    private LinearLayout llDoc;

    private TextView tvDoc;

    private LinearLayout llPicture;

    private TextView tvPicture;

    private LinearLayout llOther;

    private TextView tvOther;

    private OnSelectListener onSelectListener;

    /**
     * Width of the scroll view's visible area, read again from the live view before each use
     * because it is zero until layout has run.
     */
    private int scrollWidth = 0;

    /**
     * Full width of the tab row inside the scroll view; viewWidth - scrollWidth is how far the row
     * can scroll.
     */
    private int viewWidth = 0;

    /**
     * Selected category: 0 all, 1 video, 2 music, 3 doc, 4 picture, 5 other, as set by the tab
     * taps in onClick. It starts at 0, so the first selectType call highlights the all tab.
     */
    private int fileType = 0;

    public FileTypeView(Context context) {
        super(context);
        initView(context, null);
    }

    public FileTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // The layout is attached to this view so the lookups below find its children; every lookup
        // and listener registration depends on this running first.
        LayoutInflater.from(context).inflate(R.layout.tabele_file_type, this, true);

        rlLeft = (RelativeLayout) findViewById(R.id.rlLeft);
        ivLeft = (ImageView) findViewById(R.id.ivLeft);
        rlRight = (RelativeLayout) findViewById(R.id.rlRight);
        ivRight = (ImageView) findViewById(R.id.ivRight);
        hsvFileType = (MyHorizontalScrollView) findViewById(R.id.hsvFileType);
        llWidth = (LinearLayout) findViewById(R.id.llWidth);

        llAll = (LinearLayout) findViewById(R.id.llAll);
        tvAll = (TextView) findViewById(R.id.tvAll);
        llVideo = (LinearLayout) findViewById(R.id.llVideo);
        tvVideo = (TextView) findViewById(R.id.tvVideo);
        llMusic = (LinearLayout) findViewById(R.id.llMusic);
        tvMusic = (TextView) findViewById(R.id.tvMusic);
        llDoc = (LinearLayout) findViewById(R.id.llDoc);
        tvDoc = (TextView) findViewById(R.id.tvDoc);
        llPicture = (LinearLayout) findViewById(R.id.llPicture);
        tvPicture = (TextView) findViewById(R.id.tvPicture);
        llOther = (LinearLayout) findViewById(R.id.llOther);
        tvOther = (TextView) findViewById(R.id.tvOther);

        rlLeft.setOnClickListener(this);
        rlRight.setOnClickListener(this);
        llAll.setOnClickListener(this);
        llVideo.setOnClickListener(this);
        llMusic.setOnClickListener(this);
        llDoc.setOnClickListener(this);
        llPicture.setOnClickListener(this);
        llOther.setOnClickListener(this);

        // The row starts at its left edge, so only the right arrow is lit until the first scroll
        // event sets both arrows.
        ivRight.setSelected(true);

        hsvFileType.setScrollViewListener(new MyHorizontalScrollView.ScrollViewListener()
        {
            @Override
            public void onScrollChanged(MyHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
                scrollWidth = hsvFileType.getWidth();
                viewWidth = llWidth.getWidth();

                // A 10 pixel margin at each end counts as reaching that end. For example, with a
                // 1000 pixel row in a 400 pixel scroll view the farthest offset is 600, so an x of
                // 590 or more lights only the left arrow, an x of 10 or less lights only the
                // right, and anything in between lights both.
                if (x <= 10) {
                    //左边是否按钮
                    ivLeft.setSelected(false);
                    //右边是亮着的按钮
                    ivRight.setSelected(true);
                } else if (x >= viewWidth - scrollWidth - 10) {
                    //左边是亮着的按钮
                    ivLeft.setSelected(true);
                    //右边是否的按钮
                    ivRight.setSelected(false);
                } else {
                    //两个都是亮着的按钮
                    ivLeft.setSelected(true);
                    ivRight.setSelected(true);
                }
            }
        });

        selectType();
    }

    @Override
    public void onClick(View v) {
        // Widths are read again on each tap, so the arrow step follows the current layout, for
        // example after the view is resized.
        scrollWidth = hsvFileType.getWidth();
        viewWidth = llWidth.getWidth();
        switch (v.getId()) {
            case R.id.rlLeft:
                // Each arrow moves by half the overflow, so two taps cross the whole row; with
                // widths 1000 and 400 that is 300 pixels per tap. Negating before dividing gives
                // the same size of step as the right arrow, because Java integer division
                // truncates toward zero.
                hsvFileType.scrollBy(-(viewWidth - scrollWidth) / 2, 0);
                break;
            case R.id.rlRight:
                hsvFileType.scrollBy((viewWidth - scrollWidth) / 2, 0);
                break;
            case R.id.llAll:
                {
                    // Tapping the category already selected returns early, so the listener hears
                    // only real changes and the labels are not recoloured. The same pattern
                    // repeats for each category below, and the field is updated before the
                    // listener is called, so getType already returns the new value inside the
                    // callback.
                    if (fileType == 0) {
                        return;
                    }
                    fileType = 0;
                    if (onSelectListener != null) {
                        onSelectListener.onSelect(fileType);
                    }
                    selectType();
                }
                break;
            case R.id.llVideo:
                {
                    if (fileType == 1) {
                        return;
                    }
                    fileType = 1;
                    if (onSelectListener != null) {
                        onSelectListener.onSelect(fileType);
                    }
                    selectType();
                }
                break;
            case R.id.llMusic:
                {
                    if (fileType == 2) {
                        return;
                    }
                    fileType = 2;
                    if (onSelectListener != null) {
                        onSelectListener.onSelect(fileType);
                    }
                    selectType();
                }
                break;
            case R.id.llDoc:
                {
                    if (fileType == 3) {
                        return;
                    }
                    fileType = 3;
                    if (onSelectListener != null) {
                        onSelectListener.onSelect(fileType);
                    }
                    selectType();
                }
                break;
            case R.id.llPicture:
                {
                    if (fileType == 4) {
                        return;
                    }
                    fileType = 4;
                    if (onSelectListener != null) {
                        onSelectListener.onSelect(fileType);
                    }
                    selectType();
                }
                break;
            case R.id.llOther:
                {
                    if (fileType == 5) {
                        return;
                    }
                    fileType = 5;
                    if (onSelectListener != null) {
                        onSelectListener.onSelect(fileType);
                    }
                    selectType();
                }
                break;
        }
    }

    /**
     * Gives exactly one label the highlight colour and all others the normal text colour. A
     * fileType outside 0 to 5 matches no case, so the labels keep their previous colours.
     */
    private void selectType() {
        switch (fileType) {
            case 0:
                tvAll.setTextColor(getResources().getColor(R.color.colorButton));
                tvVideo.setTextColor(getResources().getColor(R.color.textColor));
                tvMusic.setTextColor(getResources().getColor(R.color.textColor));
                tvDoc.setTextColor(getResources().getColor(R.color.textColor));
                tvPicture.setTextColor(getResources().getColor(R.color.textColor));
                tvOther.setTextColor(getResources().getColor(R.color.textColor));
                break;
            case 1:
                tvAll.setTextColor(getResources().getColor(R.color.textColor));
                tvVideo.setTextColor(getResources().getColor(R.color.colorButton));
                tvMusic.setTextColor(getResources().getColor(R.color.textColor));
                tvDoc.setTextColor(getResources().getColor(R.color.textColor));
                tvPicture.setTextColor(getResources().getColor(R.color.textColor));
                tvOther.setTextColor(getResources().getColor(R.color.textColor));
                break;
            case 2:
                tvAll.setTextColor(getResources().getColor(R.color.textColor));
                tvVideo.setTextColor(getResources().getColor(R.color.textColor));
                tvMusic.setTextColor(getResources().getColor(R.color.colorButton));
                tvDoc.setTextColor(getResources().getColor(R.color.textColor));
                tvPicture.setTextColor(getResources().getColor(R.color.textColor));
                tvOther.setTextColor(getResources().getColor(R.color.textColor));
                break;
            case 3:
                tvAll.setTextColor(getResources().getColor(R.color.textColor));
                tvVideo.setTextColor(getResources().getColor(R.color.textColor));
                tvMusic.setTextColor(getResources().getColor(R.color.textColor));
                tvDoc.setTextColor(getResources().getColor(R.color.colorButton));
                tvPicture.setTextColor(getResources().getColor(R.color.textColor));
                tvOther.setTextColor(getResources().getColor(R.color.textColor));
                break;
            case 4:
                tvAll.setTextColor(getResources().getColor(R.color.textColor));
                tvVideo.setTextColor(getResources().getColor(R.color.textColor));
                tvMusic.setTextColor(getResources().getColor(R.color.textColor));
                tvDoc.setTextColor(getResources().getColor(R.color.textColor));
                tvPicture.setTextColor(getResources().getColor(R.color.colorButton));
                tvOther.setTextColor(getResources().getColor(R.color.textColor));
                break;
            case 5:
                tvAll.setTextColor(getResources().getColor(R.color.textColor));
                tvVideo.setTextColor(getResources().getColor(R.color.textColor));
                tvMusic.setTextColor(getResources().getColor(R.color.textColor));
                tvDoc.setTextColor(getResources().getColor(R.color.textColor));
                tvPicture.setTextColor(getResources().getColor(R.color.textColor));
                tvOther.setTextColor(getResources().getColor(R.color.colorButton));
                break;
        }
    }

    /**
     * Sets the category without calling the listener. The value 0 also scrolls the row back to the
     * start so the all tab is in view, while other values leave the scroll position as it is. No
     * range check is made, so a value outside 0 to 5 is stored but changes no colours.
     */
    public void setType(int type) {
        this.fileType = type;
        if (type == 0) {
            // 当刷洗显示全部时，滚动到最前面
            hsvFileType.scrollTo(0, 0);
        }
        selectType();
    }

    public int getType() {
        return fileType;
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Called from onClick with the new category, and only when a tab tap changes it; setType never
     * triggers it.
     */
    public interface OnSelectListener
    {
        void onSelect(int fileType);
    }

}
