/*
 * Edits an existing share described by a MyShareEntity. On creation it picks the form for the
 * share's type, loads the current settings from the server and fills the views, then sends the
 * edited settings back on confirm. The type drives everything through shareType (0 link, 1 user, 2
 * group): link shares expose the password field, while user and group shares expose a recipient
 * picker whose selection arrives through setData. data and dateString are shared by the detail
 * loader, the picker callbacks and the confirm path, so confirm sends whatever they last held. The
 * host implements SelectUserGroupListener to open the recipient picker and to react to a finished
 * edit.
 */
package com.brasavia.ui;

import com.brasavia.Config;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.activity.LawActivity;
import com.brasavia.entity.GroupInfoEntity;
import com.brasavia.entity.MyShareEntity;
import com.brasavia.entity.ShareConstraintEntity;
import com.brasavia.entity.ShareDetail;
import com.brasavia.entity.UserInfo2Entity;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.utils.ToastUtil;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;

public class EditShareDialog extends Dialog implements View.OnClickListener, OnDateSetListener {

    private Context context = null;
    TextView tvTitle;
    TextView tvShareTo;
    TextView tvShareDate;
    TextView btCancel;
    TextView btConfirm;
    EditText etPwd;
    LinearLayout llShareTo, llPwd;
    TextView tvLaw;
    LinearLayout llShareDate;

    private SelectUserGroupListener selectUserGroupListener;

    /**
     * Set to 0 for link, 1 for user and 2 for group in onCreate from the share type string. Any
     * other string leaves it at 0.
     */
    private int shareType = 0;

    private MyShareEntity shareEntity;

    /**
     * Holds the current recipients: an ArrayList of UserInfo2Entity when shareType is 1, or of
     * GroupInfoEntity when it is 2. It is filled by getShareDetail and replaced by setData, and
     * the confirm path casts it by shareType.
     */
    private Object data;
    /**
     * Date sent in the share constraint. It is set from the server's value, or as yyyy-MM-dd from
     * the picker.
     */
    private String dateString;

    /**
     * Only stores the arguments. Views are bound in onCreate, which runs on first show, so setData
     * must not be called before the dialog has been shown.
     */
    public EditShareDialog(Context context, int themeResId, MyShareEntity shareEntity) {
        super(context, themeResId);
        this.context = context;
        this.shareEntity = shareEntity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_edit_share);

        tvLaw = findViewById(R.id.tvLaw);
        tvTitle = findViewById(R.id.tvTitle);
        llPwd = findViewById(R.id.llPwd);
        etPwd = findViewById(R.id.etPwd);
        llShareTo = findViewById(R.id.llShareTo);
        tvShareTo = findViewById(R.id.tvShareTo);
        llShareDate = findViewById(R.id.llShareDate);
        tvShareDate = findViewById(R.id.tvShareDate);
        btCancel = findViewById(R.id.tv_cancel_dialog);
        btConfirm = findViewById(R.id.tv_confirm_dialog);
        tvLaw.setOnClickListener(this);
        tvShareTo.setOnClickListener(this);
        tvShareDate.setOnClickListener(this);
        btCancel.setOnClickListener(this);
        btConfirm.setOnClickListener(this);
        // Defaults to the link layout. The branches below override it per type.
        llPwd.setVisibility(View.VISIBLE);
        llShareTo.setVisibility(View.GONE);

        // The entity must carry a non-null share type. An unknown type keeps the defaults and
        // loads no detail.
        if (shareEntity.getShare_type().equals("link")) {
            //分享到链接
            llPwd.setVisibility(View.VISIBLE);
            llShareTo.setVisibility(View.GONE);
            shareType = 0;

            getShareDetail(shareEntity.getShare_number());

        } else if (shareEntity.getShare_type().equals("user")) {
            //分享到用户
            llPwd.setVisibility(View.GONE);
            llShareTo.setVisibility(View.VISIBLE);
            tvShareTo.setHint("选择分享的用户");
            shareType = 1;

            getShareDetail(shareEntity.getShare_number());

        } else if (shareEntity.getShare_type().equals("group")) {
            //分享到群组
            llPwd.setVisibility(View.GONE);
            llShareTo.setVisibility(View.VISIBLE);
            tvShareTo.setHint("选择分享的群组");

            shareType = 2;

            getShareDetail(shareEntity.getShare_number());

        }

        // The title is set right away, while the other fields fill in only when the detail request
        // returns.
        tvTitle.setText(shareEntity.getShare_title());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvLaw: {
                context.startActivity(new Intent(context, LawActivity.class));
                break;
            }
            case R.id.tvShareDate: {
                showPlateDate();
                break;
            }
            // Hands the current type and selection to the listener so the picker can start from
            // them. The result comes back through setData.
            case R.id.tvShareTo: {
                if (selectUserGroupListener != null) {
                    selectUserGroupListener.selectUserGroup(shareType, data);
                }
                break;
            }
            case R.id.tv_cancel_dialog: {
                dismiss();
                break;
            }
            case R.id.tv_confirm_dialog: {
                String str = tvShareTo.getText().toString();
                // Link shares save without recipients. User and group shares need tvShareTo text,
                // so an empty selection list, which leaves the label empty, shows the toast
                // instead.
                if (shareType == 0 || !str.equals("")) {
                    switch (shareType) {
                        case 0: {
                            //分享到链接
                            editShare(null, etPwd.getText().toString());
                            break;
                        }
                        case 1: {
                            //分享到用户
                            ArrayList<String> sharer_target_number = new ArrayList<>();
                            // Only numbers are sent. Two users numbered a and b give the list [a,
                            // b].
                            for (UserInfo2Entity entity : (ArrayList<UserInfo2Entity>) data) {
                                sharer_target_number.add(entity.getUser_number());
                            }
                            // etPwd is hidden for user shares and not filled by the detail load,
                            // so its text, normally empty, is still sent as the password.
                            editShare(sharer_target_number, etPwd.getText().toString());
                            break;
                        }
                        case 2: {
                            //分享到群组
                            ArrayList<String> sharer_target_number = new ArrayList<>();
                            for (GroupInfoEntity entity : (ArrayList<GroupInfoEntity>) data) {
                                sharer_target_number.add(entity.getGroup_number());
                            }
                            editShare(sharer_target_number, etPwd.getText().toString());
                            break;
                        }
                    }
                } else {
                    ToastUtil.showShortToast(context, "请选择分享到");
                }
                break;
            }
        }
    }

    /**
     * Stores the picker's selection and rebuilds the recipient label, with each name followed by
     * ";  ". For example, names a and b give "a;  b;  ". For a link share the data is stored but
     * the label is left alone.
     */
    public void setData(Object o) {
        this.data = o;
        String str = "";
        switch (shareType) {
            case 0: {
                break;
            }
            case 1: {
                //分享到用户
                ArrayList<UserInfo2Entity> userList = (ArrayList<UserInfo2Entity>) o;
                for (UserInfo2Entity entity : userList) {
                    str += entity.getName() + ";  ";
                }
                tvShareTo.setText(str);
                break;
            }
            case 2: {
                //分享到群组
                ArrayList<GroupInfoEntity> groupList = (ArrayList<GroupInfoEntity>) o;
                for (GroupInfoEntity entity : groupList) {
                    str += entity.getGroup_name() + ";  ";
                }
                tvShareTo.setText(str);
                break;
            }
        }
    }

    public void setSelectUserGroupListener(SelectUserGroupListener selectUserGroupListener) {
        this.selectUserGroupListener = selectUserGroupListener;
    }

    /**
     * Sends a GET to /api/v2/share/info for the share number and, on success, refills the form
     * from the server's current settings. The branch follows the type in the response, not
     * shareType. It rebuilds data in the same list shapes setData uses, so confirm can read it
     * back.
     */
    public void getShareDetail(String shareNumber) {
        new OkHttpRequest.Builder().url(Config.SERVER + "/api/v2/share/info").addRequestParams("share_number", shareNumber)
                .get(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        ShareDetail shareDetail = new Gson().fromJson(response, ShareDetail.class);
                        if (shareDetail.getShare_type().equals("link")) {
                            // Only link shares restore the password. User and group shares leave
                            // etPwd untouched.
                            etPwd.setText(shareDetail.getShare_constraint().getPassword());
                            tvShareDate.setText(shareDetail.getShare_constraint().getDate());
                            dateString = shareDetail.getShare_constraint().getDate();
                        } else if (shareDetail.getShare_type().equals("user")) {
                            // Recipients are rebuilt with just a name and a number. That is enough
                            // for the label and for confirm, which reads only the number.
                            ArrayList<UserInfo2Entity> list = new ArrayList<>();
                            String str = "";
                            for (ShareDetail.ShareReceiver receiver : shareDetail.getShare_sharers()) {
                                str += receiver.getSharer_name() + ";  ";
                                UserInfo2Entity userInfo2Entity = new UserInfo2Entity();
                                userInfo2Entity.setName(receiver.getSharer_name());
                                userInfo2Entity.setUser_number(receiver.getSharer_number());
                                list.add(userInfo2Entity);
                            }
                            tvShareTo.setText(str);
                            tvShareDate.setText(shareDetail.getShare_constraint().getDate());
                            dateString = shareDetail.getShare_constraint().getDate();
                            data = list;
                        } else if (shareDetail.getShare_type().equals("group")) {
                            // Same rebuild as the user branch, but into GroupInfoEntity so the
                            // group cast in onClick holds.
                            ArrayList<GroupInfoEntity> list = new ArrayList<>();
                            String str = "";
                            for (ShareDetail.ShareReceiver receiver : shareDetail.getShare_sharers()) {
                                str += receiver.getSharer_name() + ";  ";
                                GroupInfoEntity groupInfoEntity = new GroupInfoEntity();
                                groupInfoEntity.setGroup_name(receiver.getSharer_name());
                                groupInfoEntity.setGroup_number(receiver.getSharer_number());
                                list.add(groupInfoEntity);
                            }
                            tvShareTo.setText(str);
                            tvShareDate.setText(shareDetail.getShare_constraint().getDate());
                            dateString = shareDetail.getShare_constraint().getDate();
                            data = list;
                        }
                    }
                });
    }


    /**
     * Builds the edit body and POSTs it as JSON to /api/v2/share/edit. A null target list keeps
     * the body's default empty list, so link shares send an empty sharer_target_number. The
     * password and dateString are sent as they stand.
     */
    public void editShare(ArrayList<String> sharer_target_number, String share_pwd) {
        EditShareParams editShareParams = new EditShareParams();
        editShareParams.setShare_number(shareEntity.getShare_number());
        if (sharer_target_number != null) {
            editShareParams.setSharer_target_number(sharer_target_number);
        }
        editShareParams.getShare_constraint().setPassword(share_pwd);
        editShareParams.getShare_constraint().setDate(dateString);

        new OkHttpRequest.Builder().url(Config.SERVER + "/api/v2/share/edit").jsonContent(editShareParams)
                .post(new BaseNetCallBack(context) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        ToastUtil.showShortToast(EditShareDialog.this.context,"分享编辑已完成");
                        // The dialog closes only from this success callback, and the list is told.
                        EditShareDialog.this.dismiss();
                        if (selectUserGroupListener != null) {
                            selectUserGroupListener.onFinish();
                        }
                    }
                });
    }


    /**
     * Opens a year-month-day picker on the Activity's fragment manager. It starts at, and cannot
     * go below, now plus 24*60*60*1000 = 86,400,000 ms, so the earliest day offered is tomorrow.
     * The cast needs the dialog's context to be an Activity, and any exception here, the cast
     * included, is caught, leaving no picker shown.
     */
    private void showPlateDate() {
        //时间选择器
        try {
            TimePickerDialog timePickerDialog = new TimePickerDialog.Builder()
                    .setCallBack(this)
                    .setCancelStringId("取消")
                    .setSureStringId("确定")
                    .setTitleStringId("时间选择器")
                    .setYearText("年")
                    .setMonthText("月")
                    .setDayText("日")
                    .setCyclic(false)
                    .setCurrentMillseconds(System.currentTimeMillis() + 24 * 60 * 60 * 1000)
                    .setMinMillseconds(System.currentTimeMillis() + 24 * 60 * 60 * 1000)
                    .setThemeColor(context.getResources().getColor(R.color.colorButton))
                    .setType(Type.YEAR_MONTH_DAY)
                    .setWheelItemTextNormalColor(context.getResources().getColor(R.color.textHintColor))
                    .setWheelItemTextSelectorColor(context.getResources().getColor(R.color.colorButton))
                    .setWheelItemTextSize(16)
                    .build();
            timePickerDialog.show(((Activity) context).getFragmentManager(), "plate");
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
        // Formats the picked millis as yyyy-MM-dd in the default time zone. The label and
        // dateString get the same text, so confirm sends exactly what is shown.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(millseconds);
        String text = format.format(date);
        tvShareDate.setText(text);
        dateString = text;
    }

    /**
     * selectUserGroup receives shareType and the current data to start a recipient picker.
     * onFinish runs after a successful edit.
     */
    public interface SelectUserGroupListener {
        void selectUserGroup(int type, Object data);

        void onFinish();
    }

    /**
     * Body handed to jsonContent in editShare. sharer_target_number and share_constraint start
     * non-null, so editShare can set the password and date without a null check.
     */
    public class EditShareParams {
        private String share_number;
        private ArrayList<String> sharer_target_number = new ArrayList<>();
        private ShareConstraintEntity share_constraint = new ShareConstraintEntity();

        public String getShare_number() {
            return share_number;
        }

        public void setShare_number(String share_number) {
            this.share_number = share_number;
        }

        public ArrayList<String> getSharer_target_number() {
            return sharer_target_number;
        }

        public void setSharer_target_number(ArrayList<String> sharer_target_number) {
            this.sharer_target_number = sharer_target_number;
        }

        public ShareConstraintEntity getShare_constraint() {
            return share_constraint;
        }

        public void setShare_constraint(ShareConstraintEntity share_constraint) {
            this.share_constraint = share_constraint;
        }
    }

}
