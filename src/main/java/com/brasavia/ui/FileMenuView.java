/*
 * Shows a bar of file actions inflated from a layout, lets the caller choose which actions are
 * visible through a numeric menu type, and forwards each tap to one registered callback. Both
 * constructors inflate the layout and wire every action row to this view's own onClick. That
 * method switches on the tapped view's id and calls the matching method of the nested
 * OnClickListener. Taps made before a listener is set are dropped. FileMenuCallBack offers empty
 * defaults for that interface.
 */
package com.brasavia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brasavia.clouddisk.R;

public class FileMenuView extends LinearLayout implements View.OnClickListener
{

    private LinearLayout llOpen;

    private LinearLayout llDownload;

    private LinearLayout llSaveTo;

    private LinearLayout llShare;

    private LinearLayout llDelete;

    private LinearLayout llEdit;

    private LinearLayout llShareDetail;

    private LinearLayout llRename;

    /**
     * The more entry is a RelativeLayout, not a LinearLayout, so the cast in initView has to match
     * the element type the layout uses for this id.
     */
    private RelativeLayout llMore;

    /**
     * Receiver of the action callbacks; it stays null until setOnClickListener is called, and
     * onClick checks for null before every call.
     */
    private OnClickListener onClickListener;

    public FileMenuView(Context context)
    {
        super(context);
        initView(context, null);
    }

    public FileMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Inflating with attachToRoot true makes the layout's views children of this view. The
        // findViewById calls below search this view's own tree, so they only find the rows because
        // they run after this line.
        LayoutInflater.from(context).inflate(R.layout.tabele_file_menu, this, true);

        llOpen = (LinearLayout) findViewById(R.id.llOpen);
        llDownload = (LinearLayout) findViewById(R.id.llDownload);
        llSaveTo = (LinearLayout) findViewById(R.id.llSaveTo);
        llShare = (LinearLayout) findViewById(R.id.llShare);
        llDelete = (LinearLayout) findViewById(R.id.llDelete);
        llEdit = (LinearLayout) findViewById(R.id.llEdit);
        llShareDetail = (LinearLayout) findViewById(R.id.llShareDetail);
        llRename = (LinearLayout) findViewById(R.id.llRename);
        llMore = (RelativeLayout) findViewById(R.id.llMore);

        // Every row reports to this view rather than to the caller, so the id switch in onClick is
        // the single place where a tap becomes a callback.
        llOpen.setOnClickListener(this);
        llDownload.setOnClickListener(this);
        llSaveTo.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llDelete.setOnClickListener(this);
        llEdit.setOnClickListener(this);
        llShareDetail.setOnClickListener(this);
        llRename.setOnClickListener(this);
        llMore.setOnClickListener(this);
    }

    /**
     * Sets each action to VISIBLE or GONE from a fixed table per type; for example, type 2 leaves
     * only open, delete and share detail showing. Only types 1 to 6 are handled, and any other
     * value changes nothing, so the rows keep whatever visibility the layout or an earlier call
     * gave them. GONE rows take no space, so the visible ones close up.
     */
    public void setMenuType(int type) {
        if (type == 1) {
            llOpen.setVisibility(GONE);
            llSaveTo.setVisibility(GONE);
            llDownload.setVisibility(VISIBLE);
            llShare.setVisibility(VISIBLE);
            llDelete.setVisibility(VISIBLE);
            llEdit.setVisibility(GONE);
            llShareDetail.setVisibility(GONE);
            llRename.setVisibility(VISIBLE);
            llMore.setVisibility(VISIBLE);
        } else if (type == 2) {
            llOpen.setVisibility(VISIBLE);
            llSaveTo.setVisibility(GONE);
            llDownload.setVisibility(GONE);
            llShare.setVisibility(GONE);
            llDelete.setVisibility(VISIBLE);
            llEdit.setVisibility(GONE);
            llShareDetail.setVisibility(VISIBLE);
            llRename.setVisibility(GONE);
            llMore.setVisibility(GONE);
        } else if (type == 3) {
            llOpen.setVisibility(GONE);
            llSaveTo.setVisibility(GONE);
            llDownload.setVisibility(VISIBLE);
            llShare.setVisibility(GONE);
            llDelete.setVisibility(VISIBLE);
            llEdit.setVisibility(GONE);
            llShareDetail.setVisibility(GONE);
            llRename.setVisibility(VISIBLE);
            llMore.setVisibility(VISIBLE);
        } else if (type == 4) {
            llOpen.setVisibility(GONE);
            llSaveTo.setVisibility(GONE);
            llDownload.setVisibility(VISIBLE);
            llShare.setVisibility(GONE);
            llDelete.setVisibility(VISIBLE);
            llEdit.setVisibility(GONE);
            llShareDetail.setVisibility(GONE);
            llRename.setVisibility(GONE);
            llMore.setVisibility(GONE);
        } else if (type == 5) {
            llOpen.setVisibility(VISIBLE);
            llSaveTo.setVisibility(GONE);
            llDownload.setVisibility(GONE);
            llShare.setVisibility(GONE);
            llDelete.setVisibility(VISIBLE);
            llEdit.setVisibility(VISIBLE);
            llShareDetail.setVisibility(VISIBLE);
            llRename.setVisibility(GONE);
            llMore.setVisibility(GONE);
        } else if (type == 6) {
            llOpen.setVisibility(VISIBLE);
            llSaveTo.setVisibility(VISIBLE);
            llDownload.setVisibility(VISIBLE);
            llShare.setVisibility(GONE);
            llDelete.setVisibility(GONE);
            llEdit.setVisibility(GONE);
            llShareDetail.setVisibility(GONE);
            llRename.setVisibility(GONE);
            llMore.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Rows are told apart by id, so each row's id in the layout must match its case; a tap on
        // any other id falls to default and is ignored.
        switch (v.getId()) {
            case R.id.llOpen:
                if (onClickListener != null) {
                    onClickListener.onOpen();
                }
                break;
            case R.id.llDownload:
                if (onClickListener != null) {
                    onClickListener.onDownload();
                }
                break;
            case R.id.llSaveTo:
                if (onClickListener != null) {
                    onClickListener.onSaveTo();
                }
                break;
            case R.id.llShare:
                if (onClickListener != null) {
                    onClickListener.onShare();
                }
                break;
            case R.id.llDelete:
                if (onClickListener != null) {
                    onClickListener.onDelete();
                }
                break;
            case R.id.llEdit:
                if (onClickListener != null) {
                    onClickListener.onEdit();
                }
                break;
            case R.id.llShareDetail:
                if (onClickListener != null) {
                    onClickListener.onShareDetail();
                }
                break;
            case R.id.llRename:
                if (onClickListener != null) {
                    onClickListener.onRename();
                }
                break;
            case R.id.llMore:
                if (onClickListener != null) {
                    onClickListener.onMore();
                }
                break;
            default:
                break;
        }
    }
    /**
     * The parameter is the nested OnClickListener, not View.OnClickListener, so this overloads the
     * inherited setter rather than replacing it and leaves the view's own click handling alone.
     * Passing null stops further callbacks.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Each method is called once per tap on the matching row. Rows set to GONE take no touches, so
     * the menu type decides which of these can fire.
     */
    public interface OnClickListener
    {
        void onOpen();
        void onDownload();
        void onSaveTo();
        void onShare();
        void onDelete();
        void onEdit();
        void onShareDetail();
        void onRename();
        void onMore();
    }

}
