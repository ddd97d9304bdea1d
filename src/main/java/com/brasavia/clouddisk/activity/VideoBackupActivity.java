/*
 * Screen that switches automatic video backup on and off, using the picture-backup layout.
 * onResume reloads the switch from the stored preference, so it matches changes made on other
 * screens. A tap on the switch flips both the view and the preference, and turning it on also
 * calls CreateBackupFolder.init. The select row opens BackUpDetailAactivity with mediaType 1 only
 * when backup is on, and shows a toast otherwise.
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

/**
 * 自动备份视频的开关，与PicBackupActivity相同，共用其布局
 */
public class VideoBackupActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout rlBack;
    private ImageView ivSwitchBackup;
    private LinearLayout llSelectBackup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ids looked up below must exist in activity_backup_pic, because this screen has no
        // layout of its own.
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
        // Read on every resume rather than once in onCreate, so coming back from another screen
        // shows the current value.
        ivSwitchBackup.setSelected(SharedPreferencesUtils.getVideoBackupEnable());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlBack:
                finish();
                break;
            case R.id.ivSwitchBackup:
                // The view's selected state decides which way the switch flips, and the preference
                // is written to match it.
                if (ivSwitchBackup.isSelected()) {
                    ivSwitchBackup.setSelected(false);
                    SharedPreferencesUtils.setVideoBackupEnable(false);
                } else {
                    ivSwitchBackup.setSelected(true);
                    SharedPreferencesUtils.setVideoBackupEnable(true);
                    // Called only when backup is switched on.
                    CreateBackupFolder.init();
                }
                break;
            case R.id.llSelectBackup:
                // Checks the stored preference rather than the view; the two agree after every
                // toggle.
                if (SharedPreferencesUtils.getVideoBackupEnable()) {
                    Intent intent = new Intent(this, BackUpDetailAactivity.class);
                    // Tells the detail screen which media type to show for this backup.
                    intent.putExtra("mediaType", 1);
                    startActivity(intent);
                } else {
                    ToastUtil.showShortToast(this, "请先开启自动备份视频");
                }
                break;
        }
    }
}
