/*
 * Shows one share's details, fetched from the server by the share number passed in the launching
 * intent's "number" extra. The response is parsed with Gson into ShareDetail and written into the
 * views. The share type picks the icon and label, and decides whether the link and password rows
 * or the recipients row is visible. Tapping the link text copies the link together with the
 * password label through CommonUtils.copy and toasts when that returns true.
 */
package com.brasavia.clouddisk.activity;

import com.brasavia.Config;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.entity.ShareDetail;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.utils.CommonUtils;
import com.brasavia.utils.ToastUtil;

import okhttp3.Call;

public class MyShareDetailActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout llBack;
    private ImageView ivShareType;
    private TextView tvShareTitle;
    private TextView tvShareTime;
    private TextView tvCreater;
    private LinearLayout llShareType;
    private TextView tvShareType;
    private LinearLayout llShareLink;
    private TextView tvShareLink;
    private LinearLayout llSharePwd;
    private TextView tvSharePwd;
    private LinearLayout llShareTo;
    private TextView tvShareTo;
    private TextView tvShareDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_detail);

        llBack = findViewById(R.id.llBack);
        ivShareType = findViewById(R.id.ivShareType);
        tvShareTitle = findViewById(R.id.tvShareTitle);
        tvShareTime = findViewById(R.id.tvShareTime);
        tvCreater = findViewById(R.id.tvCreater);
        llShareType = findViewById(R.id.llShareType);
        tvShareType = findViewById(R.id.tvShareType);
        llShareLink = findViewById(R.id.llShareLink);
        tvShareLink = findViewById(R.id.tvShareLink);
        llSharePwd = findViewById(R.id.llSharePwd);
        tvSharePwd = findViewById(R.id.tvSharePwd);
        llShareTo = findViewById(R.id.llShareTo);
        tvShareTo = findViewById(R.id.tvShareTo);
        tvShareDate = findViewById(R.id.tvShareDate);

        // The type row is shown for every share; only the link, password and recipient rows change
        // with the type.
        llShareType.setVisibility(View.VISIBLE);

        llBack.setOnClickListener(this);
        tvShareLink.setOnClickListener(this);

        // getStringExtra returns null when the extra is absent.
        getShareDetail(getIntent().getStringExtra("number"));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llBack:
                finish();
                break;
            case R.id.tvShareLink:
                // Copies the shown link, four spaces, 密码： and the password label. For a link share
                // with no password the copied text therefore ends in 无密码.
                if (CommonUtils.copy(tvShareLink.getText().toString() + "    密码：" + tvSharePwd.getText().toString())) {
                    ToastUtil.showShortToast(this, "链接已经成功复制");
                }
                break;
        }
    }

    /**
     * Requests the share's info with share_number and fills the views from the parsed body on
     * success; the fields are read straight off the parsed object.
     */
    public void getShareDetail(String number) {
        new OkHttpRequest.Builder()
                .url(Config.SERVER + "/api/v2/share/info")
                .addRequestParams("share_number", number)
                .get(new BaseNetCallBack(this) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        Gson gson = new Gson();
                        ShareDetail shareDetail = gson.fromJson(response, ShareDetail.class);

                        tvShareTitle.setText(shareDetail.getShare_title());
                        tvShareTime.setText(shareDetail.getShare_created_date());
                        tvCreater.setText(shareDetail.getShare_creater_name());
                        tvShareTo.setText(shareDetail.getSharers());
                        tvShareLink.setText(shareDetail.getShare_url());

                        // Type strings other than user, group and link leave the icon, type label
                        // and row visibility as the layout and onCreate set them.
                        if(shareDetail.getShare_type().equals("user")){

                            ivShareType.setImageResource(R.mipmap.share_user_icon);
                            tvShareType.setText("用户分享");

                            llShareLink.setVisibility(View.GONE);
                            llSharePwd.setVisibility(View.GONE);
                            llShareTo.setVisibility(View.VISIBLE);
                        }else if(shareDetail.getShare_type().equals("group")){

                            ivShareType.setImageResource(R.mipmap.share_group_icon);
                            tvShareType.setText("群组分享");

                            llShareLink.setVisibility(View.GONE);
                            llSharePwd.setVisibility(View.GONE);
                            llShareTo.setVisibility(View.VISIBLE);
                        }else if(shareDetail.getShare_type().equals("link")){

                            ivShareType.setImageResource(R.mipmap.share_link_public_icon);
                            tvShareType.setText("链接分享");

                            llShareLink.setVisibility(View.VISIBLE);
                            llSharePwd.setVisibility(View.VISIBLE);
                            llShareTo.setVisibility(View.GONE);

                            // A null or empty password shows 无密码 in its place.
                            if(shareDetail.getShare_constraint().getPassword() == null || shareDetail.getShare_constraint().getPassword().equals("")){

                                tvSharePwd.setText("无密码");
                            }else{
                                tvSharePwd.setText(shareDetail.getShare_constraint().getPassword());
                            }
                        }

                        // The date constraint is shown for every share type: null or empty shows
                        // 不限制, otherwise the date string as the server sent it.
                        if(shareDetail.getShare_constraint().getDate() == null || shareDetail.getShare_constraint().getDate().equals("")){
                            tvShareDate.setText("不限制");
                        }else{
                            tvShareDate.setText(shareDetail.getShare_constraint().getDate());
                        }

                    }
                });
    }
}
