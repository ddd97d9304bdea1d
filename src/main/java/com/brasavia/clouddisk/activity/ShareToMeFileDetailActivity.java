/*
 * Shows the details of one share the user has received. onCreate binds the views, reads the
 * "number" extra from the launching Intent and passes it to getShareDetail, which posts it as JSON
 * to the share info endpoint. Gson parses the reply into ShareDetail, whose fields fill the title,
 * creation time, sharer name and availability date views. ShareDetailParams carries the request
 * values. The views must be bound before the request is sent, because the callback writes straight
 * into them.
 */
package com.brasavia.clouddisk.activity;

import com.brasavia.Config;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.OkHttpRequest;

import java.util.ArrayList;

import okhttp3.Call;

/**
 * Only the back row gets a click listener, so onClick handles just that id. The link, password and
 * receiver rows are never clicked here; they are only hidden or left shown depending on the reply.
 */
public class ShareToMeFileDetailActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout llBack;
    private ImageView ivShareType;
    private TextView tvShareTitle;//文件名
    private TextView tvShareTime;//分享时间
    private TextView tvCreater;//分享人
    /**
     * Shows the share's constraint date, or 不限制 when the reply has no date or an empty one.
     */
    private TextView tvShareDate;//可用时间
    private LinearLayout llShareLink;//保存外链
    private LinearLayout llSharePwd;//验证密码
    /**
     * Hidden together with the link and password rows when the share type is "user"; for any other
     * type the row keeps the visibility set in the layout.
     */
    private LinearLayout llShareTo;//接收人
    private TextView tvShareTo;//接收人

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_detail);
        llBack=(LinearLayout)findViewById(R.id.llBack);
        ivShareType=(ImageView) findViewById(R.id.ivShareType);
        tvShareTitle=(TextView)findViewById(R.id.tvShareTitle);
        tvShareTime=(TextView)findViewById(R.id.tvShareTime);
        tvCreater=(TextView)findViewById(R.id.tvCreater);
        tvShareDate=(TextView)findViewById(R.id.tvShareDate);
        llShareLink=(LinearLayout)findViewById(R.id.llShareLink);
        llSharePwd=(LinearLayout)findViewById(R.id.llSharePwd);
        llShareTo=(LinearLayout)findViewById(R.id.llShareTo);
        tvShareTo=(TextView)findViewById(R.id.tvShareTo);
        llBack.setOnClickListener(this);
        Intent intent=getIntent();
        // If the extra is missing, number is null and is passed on unchanged into the request
        // values.
        String number=intent.getStringExtra("number");
        getShareDetail(number);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.llBack:
                finish();
                break;
        }
    }

    /**
     * Builds the request values from the share number and posts them. The views are filled only
     * inside onSuccess, so until a reply arrives they keep their layout defaults.
     */
    public void getShareDetail(String number){
        ShareDetailParams params=new ShareDetailParams();
        // Only the number is set; share_constraint stays the empty Constraint made by its field
        // initializer, with no password set here.
        params.setShare_number(number);

        new OkHttpRequest.Builder()
                .url(Config.SERVER + "/api/v2/share/target/info")
                .jsonContent(params)
                .post(new BaseNetCallBack(this) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        Gson gson = new Gson();
                        // Gson fills ShareDetail by matching JSON keys to field names, so the
                        // snake_case field names must stay as they are or the values stop mapping
                        // and the getters return null.
                        ShareDetail shareDetail=gson.fromJson(response,ShareDetail.class);
                        tvShareTitle.setText(shareDetail.getShare_title());
                        tvShareTime.setText(shareDetail.getShare_created_date());
                        tvCreater.setText(shareDetail.getShare_creater_name());
                        // The comparison is exact and case-sensitive. Only "user" sets the user
                        // icon and hides the three rows; "User" or any other type keeps the
                        // layout's icon and rows.
                        if(shareDetail.getShare_type().equals("user")){
                            ivShareType.setImageResource(R.mipmap.share_user_icon);
                            llShareLink.setVisibility(View.GONE);
                            llSharePwd.setVisibility(View.GONE);
                            llShareTo.setVisibility(View.GONE);
                        }

                        // A null date and an empty date both count as no time limit. For example,
                        // a reply whose constraint has no date key leaves date null, and one with
                        // "date": "" is empty; both show 不限制. Any other text is shown as sent.
                        if(shareDetail.getShare_constraint().getDate()==null||shareDetail.getShare_constraint().getDate().equals("")){
                            tvShareDate.setText("不限制");
                        }else {
                            tvShareDate.setText(shareDetail.getShare_constraint().getDate());
                        }


                    }

                });
    }

    /**
     * Holds the values for the getShareDetail request: the share number and a nested Constraint
     * that carries only a password.
     */
    private class ShareDetailParams{
        private String share_number;
        private Constraint share_constraint=new Constraint();

        public String getShare_number() {
            return share_number;
        }

        public void setShare_number(String share_number) {
            this.share_number = share_number;
        }

        public Constraint getShare_constraint() {
            return share_constraint;
        }

        public void setShare_constraint(Constraint share_constraint) {
            this.share_constraint = share_constraint;
        }

        private class Constraint {
            private String password;

            public String getPassword() {
                return password;
            }

            public void setPassword(String password) {
                this.password = password;
            }
        }
    }

    /**
     * Reply model that Gson fills in onSuccess. This activity reads only the title, creation date,
     * creator name, type and constraint date; the other fields are parsed but not displayed here.
     */
    public class ShareDetail{
        private String share_number;
        private String share_url;
        private String share_title;
        private String share_description;
        private String share_view_count;
        private String share_type;
        private String share_created_date;
        private String share_creater_number;
        private String share_creater_name;
        private String share_creater_avatar;
        /**
         * Nested object holding the date that onSuccess reads. It stays null if the reply has no
         * share_constraint key.
         */
        private Constraint share_constraint;
        /**
         * Receivers of the share, each given as a tag name and a tag number.
         */
        private ArrayList<ShareReceiver> share_tags_list;

        public String getShare_number() {
            return share_number;
        }

        public void setShare_number(String share_number) {
            this.share_number = share_number;
        }

        public String getShare_url() {
            return share_url;
        }

        public void setShare_url(String share_url) {
            this.share_url = share_url;
        }

        public String getShare_title() {
            return share_title;
        }

        public void setShare_title(String share_title) {
            this.share_title = share_title;
        }

        public String getShare_description() {
            return share_description;
        }

        public void setShare_description(String share_description) {
            this.share_description = share_description;
        }

        public String getShare_view_count() {
            return share_view_count;
        }

        public void setShare_view_count(String share_view_count) {
            this.share_view_count = share_view_count;
        }

        public String getShare_type() {
            return share_type;
        }

        public void setShare_type(String share_type) {
            this.share_type = share_type;
        }

        public String getShare_created_date() {
            return share_created_date;
        }

        public void setShare_created_date(String share_created_date) {
            this.share_created_date = share_created_date;
        }

        public String getShare_creater_number() {
            return share_creater_number;
        }

        public void setShare_creater_number(String share_creater_number) {
            this.share_creater_number = share_creater_number;
        }

        public String getShare_creater_name() {
            return share_creater_name;
        }

        public void setShare_creater_name(String share_creater_name) {
            this.share_creater_name = share_creater_name;
        }

        public String getShare_creater_avatar() {
            return share_creater_avatar;
        }

        public void setShare_creater_avatar(String share_creater_avatar) {
            this.share_creater_avatar = share_creater_avatar;
        }

        public Constraint getShare_constraint() {
            return share_constraint;
        }

        public void setShare_constraint(Constraint share_constraint) {
            this.share_constraint = share_constraint;
        }

        public ArrayList<ShareReceiver> getShare_tags_list() {
            return share_tags_list;
        }

        public void setShare_tags_list(ArrayList<ShareReceiver> share_tags_list) {
            this.share_tags_list = share_tags_list;
        }

        /**
         * Separate from ShareDetailParams.Constraint: besides the password, this one also carries
         * the date and the ip and host lists from the reply.
         */
        private class Constraint {
            private String password;
            private String date;
            private ArrayList<String> ip;
            private ArrayList<String> host;

            public String getPassword() {
                return password;
            }

            public void setPassword(String password) {
                this.password = password;
            }

            public String getDate() {
                return date;
            }

            public void setDate(String date) {
                this.date = date;
            }

            public ArrayList<String> getIp() {
                return ip;
            }

            public void setIp(ArrayList<String> ip) {
                this.ip = ip;
            }

            public ArrayList<String> getHost() {
                return host;
            }

            public void setHost(ArrayList<String> host) {
                this.host = host;
            }
        }

        /**
         * One entry of share_tags_list, holding a tag name and a tag number as sent by the server.
         */
        public class ShareReceiver {
            private String tag_name;
            private String tag_number;

            public String getTag_name() {
                return tag_name;
            }

            public void setTag_name(String tag_name) {
                this.tag_name = tag_name;
            }

            public String getTag_number() {
                return tag_number;
            }

            public void setTag_number(String tag_number) {
                this.tag_number = tag_number;
            }
        }
    }

}
