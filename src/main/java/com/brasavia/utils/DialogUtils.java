/*
 * Builds the app's dialogs. Prompt, confirm, delete and name-input dialogs go through create,
 * which closes any open one and keeps the new one in the static commonDialog, so at most one of
 * these is on screen and closeCommonDialog can dismiss it from any button handler. A dismiss
 * listener clears that field only if it still holds the same dialog, so a late dismissal of an
 * older dialog cannot drop the reference to a newer one. Bottom menu, update and share dialogs are
 * separate instances that this field does not track.
 */
package com.brasavia.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brasavia.clouddisk.R;
import com.brasavia.entity.LastVersionInfoEntity;
import com.brasavia.entity.MyShareEntity;
import com.brasavia.ui.AppUpdateDialog;
import com.brasavia.ui.BottomMenuDialog;
import com.brasavia.ui.EditShareDialog;
import com.brasavia.ui.MoreMenuCallBack;
import com.brasavia.ui.ShareDialog;

import java.util.ArrayList;

/**
 * 各种对话框。提示/确认/删除/重命名/新建文件夹对话框同一时间只有一个，用 closeCommonDialog 关闭
 */
public class DialogUtils {

    /**
     * The dialog currently shown by create, or null once it has been closed or dismissed.
     */
    private static Dialog commonDialog;

    public interface OnUpdateListenner {
        void onUpdate(String url);

        void onCancel();
    }

    public interface FolderNameListenner {
        void confim(String name);
    }

    public interface DeleteListener {
        /** deleteFile：是否同时删除本地文件 */
        void onSure(boolean deleteFile);
    }

    /**
     * Shared handler for cancel-style buttons; it closes whichever common dialog is current, not a
     * particular one.
     */
    private static final View.OnClickListener CLOSE = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeCommonDialog();
        }
    };

    public static void closeCommonDialog() {
        if (commonDialog != null) {
            // The field is cleared before dismiss so the dismiss listener finds no match and does
            // nothing; dismiss is then called on the saved reference.
            Dialog dialog = commonDialog;
            commonDialog = null;
            dialog.dismiss();
        }
    }

    /** 只有一个“确定”按钮的提示 */
    public static void showDialog(Context context, String msg) {
        showCommon(context, msg, null, null, "确定", CLOSE);
    }

    /** 确认对话框：取消关闭，确定调用 onSure */
    public static void showDialog(Context context, String msg, View.OnClickListener onSure) {
        // Cancel closes through CLOSE, but onSure must close the dialog itself, e.g. with
        // closeCommonDialog, since nothing in this class dismisses it after a confirm.
        showCommon(context, msg, "取消", CLOSE, "确定", onSure);
    }

    public static void showDialog(Context context, String msg, String leftText, String rightText,
                                  View.OnClickListener left, View.OnClickListener right) {
        showCommon(context, msg, leftText, left, rightText, right);
    }

    /** 账号在别处登录 */
    public static void showSingleLoginDialog(Context context, View.OnClickListener onSure) {
        // Not cancelable, so back or an outside tap cannot skip onSure; the user has to confirm.
        showCommon(context, "您的账号已在其他设备登录，请重新登录", null, null, "确定", onSure).setCancelable(false);
    }

    public static void showDeleteDialog(Context context, DeleteListener listener) {
        showDeleteDialog(context, "确定删除所选任务？", listener);
    }

    public static void showDeleteDialog(Context context, String title, final DeleteListener listener) {
        Dialog dialog = create(context, R.layout.dialog_delete);
        ((TextView) dialog.findViewById(R.id.tvDialogMsg)).setText(title);
        final CheckBox cbDeleteFile = dialog.findViewById(R.id.cbDialogDeleteFile);
        dialog.findViewById(R.id.tvDialogLeft).setOnClickListener(CLOSE);
        dialog.findViewById(R.id.tvDialogRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is read before closing, and the dialog closes before the callback,
                // so a new dialog the listener opens through create is not closed afterwards by
                // this one.
                boolean deleteFile = cbDeleteFile.isChecked();
                closeCommonDialog();
                listener.onSure(deleteFile);
            }
        });
        dialog.show();
    }

    public static void showRenameDialog(Context context, String name, FolderNameListenner listener) {
        showInput(context, "重命名", name, listener);
    }

    public static void showCreateFolderDialog(Context context, FolderNameListenner listener) {
        showInput(context, "新建文件夹", "", listener);
    }

    public static void showBottomMenuDialog(Context context, int menuType, MoreMenuCallBack callBack) {
        // Bottom menus are not stored in commonDialog, so closeCommonDialog leaves them open.
        BottomMenuDialog dialog = new BottomMenuDialog(context, menuType);
        dialog.setOnClickListener(callBack);
        dialog.show();
    }

    public static void showUpdateDialog(Context context, LastVersionInfoEntity entity, final OnUpdateListenner listener) {
        AppUpdateDialog dialog = new AppUpdateDialog(context, entity);
        dialog.setOnclickListener(new AppUpdateDialog.AppUpdateDialogListener() {
            @Override
            public void onCancel() {
                listener.onCancel();
            }

            @Override
            public void onUpdate(String apkUrl) {
                listener.onUpdate(apkUrl);
            }
        });
        // 只能通过按钮关闭，保证回调一定发生
        dialog.setCancelable(false);
        dialog.show();
    }

    public static Dialog showShareDialog(Context context, ArrayList<String> resources) {
        // Returned so the caller can dismiss or watch the share dialog itself, as it is not kept
        // in commonDialog.
        ShareDialog dialog = new ShareDialog(context, R.style.CommonDialog, resources);
        dialog.show();
        return dialog;
    }

    public static Dialog showEditShareDialog(Context context, MyShareEntity shareEntity) {
        EditShareDialog dialog = new EditShareDialog(context, R.style.CommonDialog, shareEntity);
        dialog.show();
        return dialog;
    }

    private static Dialog create(Context context, int layoutId) {
        // Closing the previous common dialog first keeps the one-at-a-time rule.
        closeCommonDialog();
        final Dialog dialog = new Dialog(context, R.style.CommonDialog);
        dialog.setContentView(layoutId);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // If a newer dialog has replaced this one, its reference is left alone.
                if (commonDialog == dialog) {
                    commonDialog = null;
                }
            }
        });
        commonDialog = dialog;
        return dialog;
    }

    // leftText 为 null 时只显示右边按钮
    private static Dialog showCommon(Context context, String msg, String leftText, View.OnClickListener left,
                                     String rightText, View.OnClickListener right) {
        Dialog dialog = create(context, R.layout.dialog_common);
        ((TextView) dialog.findViewById(R.id.tvDialogMsg)).setText(msg);
        TextView tvLeft = dialog.findViewById(R.id.tvDialogLeft);
        // The divider is hidden along with the left button so the right one stands alone; the left
        // listener is ignored in that case.
        if (leftText == null) {
            tvLeft.setVisibility(View.GONE);
            dialog.findViewById(R.id.vDialogLine).setVisibility(View.GONE);
        } else {
            tvLeft.setText(leftText);
            tvLeft.setOnClickListener(left);
        }
        TextView tvRight = dialog.findViewById(R.id.tvDialogRight);
        tvRight.setText(rightText);
        tvRight.setOnClickListener(right);
        dialog.show();
        return dialog;
    }

    private static void showInput(final Context context, String title, String text, final FolderNameListenner listener) {
        Dialog dialog = create(context, R.layout.dialog_input);
        ((TextView) dialog.findViewById(R.id.tvDialogTitle)).setText(title);
        final EditText etInput = dialog.findViewById(R.id.etDialogInput);
        etInput.setText(text);
        // Puts the cursor after the prefilled text, e.g. at the end of "report.pdf" for a rename.
        etInput.setSelection(etInput.length());
        dialog.findViewById(R.id.tvDialogLeft).setOnClickListener(CLOSE);
        dialog.findViewById(R.id.tvDialogRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are trimmed; an empty or all-space name shows a
                // toast and keeps the dialog open, otherwise the dialog closes before confim
                // receives the trimmed name.
                String name = etInput.getText().toString().trim();
                if (name.isEmpty()) {
                    ToastUtil.showShortToast(context, "名称不能为空");
                    return;
                }
                closeCommonDialog();
                listener.confim(name);
            }
        });
        dialog.show();
    }
}
