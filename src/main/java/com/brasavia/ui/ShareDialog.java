/*
 * Collects the settings for sharing a list of resource strings and submits them through
 * CommonHttp.createShare. The radio buttons pick one of three modes held in shareType, and every
 * switch resets the form fields and the chosen recipients in data. For user and group modes,
 * choosing recipients is handed to SelectUserGroupListener along with the current mode and data.
 * The result comes back through setData, which stores it and fills the recipient text. An optional
 * date from the picker is kept in dateString. Confirm checks the input, maps recipients to their
 * numbers and sends the request, and the dialog closes only when the call reports success.
 */
package com.brasavia.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.activity.LawActivity;
import com.brasavia.entity.GroupInfoEntity;
import com.brasavia.entity.UserInfo2Entity;
import com.brasavia.okhttp.CommonHttp;
import com.brasavia.utils.ToastUtil;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ShareDialog extends Dialog implements View.OnClickListener, OnDateSetListener {

    /**
     * Used for toasts, starting LawActivity, HTTP calls and the date picker; showPlateDate casts
     * it to Activity, so the picker opens only when the dialog is built with an Activity.
     */
    private Context context = null;
    /**
     * Passed unchanged as the resource list to every createShare call, whatever the mode.
     */
    private ArrayList<String> resources;
    private SelectUserGroupListener selectUserGroupListener;
    /**
     * Recipients chosen for the current mode: read as ArrayList<UserInfo2Entity> in mode 1 and
     * ArrayList<GroupInfoEntity> in mode 2, and reset to null on every mode switch.
     */
    private Object data;
    /**
     * Date picked in yyyy-MM-dd form, or null if none was picked; sent as-is to createShare in
     * every mode, and not cleared by mode switches.
     */
    private String dateString;

    public void setSelectUserGroupListener(SelectUserGroupListener selectUserGroupListener) {
        this.selectUserGroupListener = selectUserGroupListener;
    }

    /**
     * Receives the current mode and the list already chosen, which is null if nothing has been
     * picked since the last mode switch.
     */
    public interface SelectUserGroupListener {
        void selectUserGroup(int type, Object data);
    }

    TextView tvLaw;
    RadioButton rbShareLink, rbShareUser, rbShareGroup;
    LinearLayout llLinkTip, llPwd, llShareTo, llShareDate;
    EditText etTitle, etPwd;
    TextView tvShareTo, tvShareDate;

    TextView btCancel, btConfirm;

    public ShareDialog(Context context, int themeResId, ArrayList<String> resources) {
        super(context, themeResId);
        this.context = context;
        this.resources = resources;
    }

    private int shareType = 0; //0为分享链接，1为分享给用户，2为分享给群组

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);

        tvLaw = findViewById(R.id.tvLaw);
        rbShareLink = findViewById(R.id.rb_share_link);
        rbShareUser = findViewById(R.id.rb_share_user);
        rbShareGroup = findViewById(R.id.rb_share_group);
        llLinkTip = findViewById(R.id.llLinkTip);
        etTitle = findViewById(R.id.etTitle);
        llPwd = findViewById(R.id.llPwd);
        etPwd = findViewById(R.id.etPwd);
        llShareTo = findViewById(R.id.llShareTo);
        tvShareTo = findViewById(R.id.tvShareTo);
        llShareDate = findViewById(R.id.llShareDate);
        tvShareDate = findViewById(R.id.tvShareDate);

        btCancel = findViewById(R.id.tv_cancel_dialog);
        btConfirm = findViewById(R.id.tv_confirm_dialog);

        // Start in link mode with the password row shown and the recipient row hidden; the link
        // tip keeps whatever visibility the layout gives it.
        llPwd.setVisibility(View.VISIBLE);
        llShareTo.setVisibility(View.GONE);
        shareType = 0;

        tvLaw.setOnClickListener(this);
        rbShareLink.setOnClickListener(this);
        rbShareUser.setOnClickListener(this);
        rbShareGroup.setOnClickListener(this);
        tvShareTo.setOnClickListener(this);
        tvShareDate.setOnClickListener(this);
        btCancel.setOnClickListener(this);
        btConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tvLaw:
                context.startActivity(new Intent(context, LawActivity.class));
                break;
            // Every mode switch clears title, password, recipient text and data so input never
            // carries over between modes.
            case R.id.rb_share_link:
                llLinkTip.setVisibility(View.VISIBLE);
                llPwd.setVisibility(View.VISIBLE);
                llShareTo.setVisibility(View.GONE);
                etTitle.setText("");
                etPwd.setText("");
                tvShareTo.setText("");
                data = null;
                shareType = 0;
                break;
            case R.id.rb_share_user:
                llLinkTip.setVisibility(View.GONE);
                llPwd.setVisibility(View.GONE);
                llShareTo.setVisibility(View.VISIBLE);
                etTitle.setText("");
                etPwd.setText("");
                tvShareTo.setText("");
                data = null;
                tvShareTo.setHint("选择分享的用户");
                shareType = 1;
                break;
            case R.id.rb_share_group:
                llLinkTip.setVisibility(View.GONE);
                llPwd.setVisibility(View.GONE);
                llShareTo.setVisibility(View.VISIBLE);
                etTitle.setText("");
                etPwd.setText("");
                tvShareTo.setText("");
                data = null;
                tvShareTo.setHint("选择分享的群组");
                shareType = 2;
                break;
            // Only hands the choice off; without a listener this tap does nothing, and recipients
            // can then arrive only through a direct setData call.
            case R.id.tvShareTo:
                if (selectUserGroupListener != null)
                    selectUserGroupListener.selectUserGroup(shareType, data);
                break;
            case R.id.tvShareDate:
                showPlateDate();
                break;
            case R.id.tv_cancel_dialog:
                this.dismiss();
                break;
            case R.id.tv_confirm_dialog:


                String title = etTitle.getText().toString();
                if (title.equals("")) {
                    ToastUtil.showShortToast(context, "请输入分享标题");
                    return;
                }
                String to = tvShareTo.getText().toString();
                // Link mode needs no recipient; the recipient text is set only by setData and is
                // cleared together with data, so non-empty text here means data holds this mode's
                // list.
                if (shareType != 0) {
                    if (to.equals("")) {
                        ToastUtil.showShortToast(context, "请选择分享到");
                        return;
                    }
                }

                switch (shareType) {
                    case 0:
                        // Link mode sends no recipient list, and the password and date may be
                        // empty or null. Only onSuccess acts, so on failure the dialog stays open
                        // with its input.
                        new CommonHttp(context).createShare(title, "link", resources, null, etPwd.getText().toString(), dateString).setHttpCallBack(new CommonHttp.HttpCallBack() {
                            @Override
                            public void onSuccess(Object obj) {
                                dismiss();
                            }

                            @Override
                            public void onFailed() {

                            }

                            @Override
                            public void onFinish() {

                            }
                        });

                        break;
                    case 1:
                        // Map each chosen user to its user number, keeping the order; for example,
                        // two picked users give a two-element list.
                        ArrayList<String> userList = new ArrayList<>();
                        for (UserInfo2Entity e : (ArrayList<UserInfo2Entity>) data) {
                            userList.add(e.getUser_number());
                        }

                        // etPwd was cleared on switching to this mode and its row is hidden, so
                        // the password sent here is normally empty.
                        new CommonHttp(context).createShare(title, "user", resources, userList, etPwd.getText().toString(), dateString).setHttpCallBack(new CommonHttp.HttpCallBack() {
                            @Override
                            public void onSuccess(Object obj) {
                                dismiss();
                            }

                            @Override
                            public void onFailed() {

                            }

                            @Override
                            public void onFinish() {

                            }
                        });
                        break;
                    case 2:
                        // Same as the user case, but with group numbers and the group share kind.
                        ArrayList<String> groupList = new ArrayList<>();
                        for (GroupInfoEntity e : (ArrayList<GroupInfoEntity>) data) {
                            groupList.add(e.getGroup_number());
                        }
                        new CommonHttp(context).createShare(title, "group", resources, groupList, etPwd.getText().toString(), dateString).setHttpCallBack(new CommonHttp.HttpCallBack() {
                            @Override
                            public void onSuccess(Object obj) {
                                dismiss();
                            }

                            @Override
                            public void onFailed() {

                            }

                            @Override
                            public void onFinish() {

                            }
                        });
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called back with the picked recipients. The names are joined with a trailing separator:
     * users A and B give "A;  B;  ". An empty list leaves the text empty, which confirm then
     * rejects.
     */
    public void setData(Object data) {
        this.data = data;
        String names = "";
        // In mode 0 the data is stored but nothing is shown, since the recipient row is hidden
        // there.
        switch (shareType) {
            case 1:
                for (UserInfo2Entity e : (ArrayList<UserInfo2Entity>) data) {
                    names += e.getName() + ";  ";
                }
                tvShareTo.setText(names);
                break;
            case 2:
                for (GroupInfoEntity e : (ArrayList<GroupInfoEntity>) data) {
                    names += e.getGroup_name() + ";  ";

                }
                tvShareTo.setText(names);
                break;
            default:
                break;
        }
    }

    private void showPlateDate() {
        try {
            // Both the starting and the minimum time are one day (86,400,000 ms) ahead, so the
            // earliest date that can be picked is tomorrow.
            TimePickerDialog mDialogYearMonthDay = new TimePickerDialog.Builder()
                    .setCallBack(this)
                    .setCancelStringId("取消")
                    .setSureStringId("确定")
                    .setTitleStringId("时间选择器")
                    .setYearText("年")
                    .setMonthText("月")
                    .setDayText("日")
                    .setCyclic(false)
                    .setCurrentMillseconds(System.currentTimeMillis() + 1 * 24 * 60 * 60 * 1000L)
                    .setMinMillseconds(System.currentTimeMillis() + 1 * 24 * 60 * 60 * 1000L)
                    .setThemeColor(context.getResources().getColor(R.color.colorButton))
                    .setType(Type.YEAR_MONTH_DAY)
                    .setWheelItemTextNormalColor(context.getResources().getColor(R.color.textHintColor))
                    .setWheelItemTextSelectorColor(context.getResources().getColor(R.color.colorButton))
                    .setWheelItemTextSize(16)
                    .build();
            // If the context is not an Activity, the cast throws, the exception is caught here,
            // and no picker appears.
            mDialogYearMonthDay.show(((Activity) context).getFragmentManager(), "plate");
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
        // Only the calendar day is kept; the time of day in millseconds is dropped by the
        // yyyy-MM-dd format.
        Date date = new Date(millseconds);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String text = sdf.format(date);
        tvShareDate.setText(text);
        dateString = text;
    }
}
