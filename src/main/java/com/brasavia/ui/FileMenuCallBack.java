/*
 * Gives every FileMenuView.OnClickListener callback an empty body, so a subclass overrides only
 * the menu actions it handles and other taps do nothing.
 */
package com.brasavia.ui;

public abstract class FileMenuCallBack implements FileMenuView.OnClickListener
{

    @Override
    public void onOpen() {

    }

    @Override
    public void onDownload() {

    }

    @Override
    public void onSaveTo() {

    }

    @Override
    public void onShare() {

    }

    @Override
    public void onDelete() {

    }

    @Override
    public void onEdit() {

    }

    @Override
    public void onShareDetail() {

    }

    @Override
    public void onRename() {

    }

    @Override
    public void onMore() {

    }
}
