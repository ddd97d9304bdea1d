/*
 * Screen for the automatic picture backup setting. It has a switch image whose selected state
 * mirrors the preference stored through SharedPreferencesUtils, and an entry into the backup
 * detail screen. The switch is re-read from the preference in onResume. Turning it on also calls
 * CreateBackupFolder.init, while turning it off only stores the flag. The detail screen opens only
 * while the preference is enabled.
 */
package com.brasavia.clouddisk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.service.CreateBackupFolder;
import com.brasavia.utils.SharedPreferencesUtils;
import com.brasavia.utils.ToastUtil;

public class PicBackupActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout rlBack;
    private ImageView ivSwitchBackup;
    private LinearLayout llSelectBackup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_pic);
        rlBack = (RelativeLayout) findViewById(R.id.rlBack);
        ivSwitchBackup = (ImageView) findViewById(R.id.ivSwitchBackup);
        llSelectBackup = (LinearLayout) findViewById(R.id.llSelectBackup);
        rlBack.setOnClickListener(this);
        ivSwitchBackup.setOnClickListener(this);
        llSelectBackup.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resyncs on every resume, so a change made on another screen shows when the user comes
        // back.
        if (SharedPreferencesUtils.getPicBackupEnable()) {
            ivSwitchBackup.setSelected(true);
        } else {
            ivSwitchBackup.setSelected(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlBack:
                finish();
                break;
            case R.id.ivSwitchBackup:
                // The view's selected state decides which way the toggle goes. The view and the
                // preference are flipped together so the two stay equal.
                if (ivSwitchBackup.isSelected()) {
                    ivSwitchBackup.setSelected(false);
                    SharedPreferencesUtils.setPicBackupEnable(false);
                } else {
                    ivSwitchBackup.setSelected(true);
                    SharedPreferencesUtils.setPicBackupEnable(true);
                    CreateBackupFolder.init();
                }
                break;
            case R.id.llSelectBackup:
                // Checks the stored preference rather than the switch view; onResume and the
                // toggle keep the two in step.
                if (SharedPreferencesUtils.getPicBackupEnable()) {
                    Intent intent = new Intent(this, BackUpDetailAactivity.class);
                    intent.putExtra("mediaType", 0);
                    startActivity(intent);
                } else {
                    ToastUtil.showShortToast(this, "请先开启自动备份图片");
                }
                break;
        }
    }
}
