/*
 * Shows a backup menu whose photo and video rows each open their own settings screen, while the
 * back row finishes the activity. The on or off labels are set in onResume rather than onCreate,
 * so returning from PicBackupActivity or VideoBackupActivity shows the setting just saved there.
 */
package com.brasavia.clouddisk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.utils.SharedPreferencesUtils;

public class MobileBackUpAactivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout rlBack;
    private TextView tvContent;
    private LinearLayout llBackupPic;
    private TextView tvOpenPic;
    private LinearLayout llBackupVideo;
    private TextView tvOpenVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_mobile);

        rlBack = findViewById(R.id.rlBack);
        tvContent = findViewById(R.id.tvContent);

        llBackupPic = findViewById(R.id.llBackupPic);
        tvOpenPic = findViewById(R.id.tvOpenPic);
        llBackupVideo = findViewById(R.id.llBackupVideo);
        tvOpenVideo = findViewById(R.id.tvOpenVideo);

        rlBack.setOnClickListener(this);
        llBackupPic.setOnClickListener(this);
        llBackupVideo.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read fresh from preferences on every resume: 已开启 when enabled, 未开启 otherwise.
        if(SharedPreferencesUtils.getPicBackupEnable()){
            tvOpenPic.setText("已开启");
        }else {
            tvOpenPic.setText("未开启");
        }

        if(SharedPreferencesUtils.getVideoBackupEnable()){
            tvOpenVideo.setText("已开启");
        }else {
            tvOpenVideo.setText("未开启");
        }

    }

    /**
     * Listeners are set only on the back row and the two backup rows, so only these three ids
     * reach this switch.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rlBack:
                finish();
                break;
            case R.id.llBackupPic:
                startActivity(new Intent(this, PicBackupActivity.class));
                break;
            case R.id.llBackupVideo:
                startActivity(new Intent(this, VideoBackupActivity.class));
                break;
        }
    }
}
