/*
 * Gives the copy, move, history-version and detail callbacks empty bodies, so a subclass overrides
 * only those it handles.
 */
package com.brasavia.ui;

public abstract class MoreMenuCallBack implements BottomMenuDialog.OnClickListener
{

    @Override
    public void onCopy() {

    }

    @Override
    public void onMove() {

    }

    @Override
    public void onHistoryVersion() {

    }

    @Override
    public void onDetail() {

    }
}
