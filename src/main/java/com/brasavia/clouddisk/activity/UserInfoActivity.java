/*
 * Shows the user's profile. The display name and avatar URL come from the launching intent's
 * "name" and "url" extras, while the account text is read from SharedPreferencesUtils. Picasso
 * loads the avatar into a rounded image view, and the back button simply closes the screen.
 */
package com.brasavia.clouddisk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.utils.SharedPreferencesUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

/**
 * 个人信息
 */

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout llBack;

    private RoundedImageView ivPhoto;
    private TextView tvName, tvAccount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        Intent intent = getIntent();
        String userName = intent.getStringExtra("name");
        String headUrl = intent.getStringExtra("url");
        llBack = (LinearLayout) findViewById(R.id.llBack);
        ivPhoto = (RoundedImageView) findViewById(R.id.ivPhoto);
        tvName = (TextView) findViewById(R.id.tvName);
        tvAccount = (TextView) findViewById(R.id.tvAccount);
        llBack.setOnClickListener(this);

        tvName.setText(userName);
        tvAccount.setText(SharedPreferencesUtils.getUserName());
        // Rounded corners of 30dp with a 3dp border in colorCover, rather than a full oval.
        Transformation transformation = new RoundedTransformationBuilder()
                .borderColor(getResources().getColor(R.color.colorCover))
                .borderWidthDp(3)
                .cornerRadiusDp(30)
                .oval(false)
                .build();
        // fit() scales the image to the view's measured size, and the default head icon shows
        // until the load finishes.
        Picasso.with(this)
                .load(headUrl)
                .fit()
                .placeholder(R.mipmap.default_head_icon)
                .transform(transformation)
                .into(ivPhoto);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBack:
                finish();
                break;
        }
    }
}
