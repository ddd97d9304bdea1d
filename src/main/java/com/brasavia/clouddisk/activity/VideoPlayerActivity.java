/*
 * Plays the media file named by the "videoPath" extra in a full-screen VideoView, with a
 * MediaController kept permanently visible and back and rotate buttons overlaid. The playback
 * position lives in a static field shared across instances: onPause saves it and onStart seeks
 * back to it. In onDestroy, the destroy flag decides whether that position survives: leaving
 * through back clears it, while the rotate button keeps it. A loading overlay stays up until the
 * player is prepared or reports an error.
 */
package com.brasavia.clouddisk.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.okhttp.MyLog;

/**
 * 视频播放器
 */

public class VideoPlayerActivity extends BaseActivity implements View.OnClickListener {

    private VideoView videoPlayer;
    private MediaController mediaController;
    private String videoPath;//播放路径
    private String fileName;//播放文件名称
    /**
     * Only 0 gets the video loading text and any other value gets the music text; a value of 2
     * also shows the file name once the player is prepared.
     */
    private int type;//播放类型  0:视频  其它：音乐

    private RelativeLayout rlBack, rlZoom;
    private ImageView ivZoom;
    private TextView tvPlayName, tvProgressInfo;

    /**
     * Static, so it outlives this instance; completion and a back exit reset it to 0.
     */
    private static int progress = 0;

    private LinearLayout llProgres;

    private ImageView loadingImage;

    /**
     * True only when the user leaves through back; the rotate button leaves it false, so onDestroy
     * keeps progress.
     */
    private boolean destroy = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //隐藏状态栏
        Window window = getWindow();
        // Android requires window features to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_video_player);

        videoPlayer = (VideoView) findViewById(R.id.videoPlayer);
        tvPlayName = (TextView) findViewById(R.id.tvPlayName);
        rlBack = (RelativeLayout) findViewById(R.id.rlBack);
        rlBack.setOnClickListener(this);

        llProgres = (LinearLayout) findViewById(R.id.llProgres);
        tvProgressInfo = (TextView) findViewById(R.id.tvProgressInfo);
        loadingImage = (ImageView) findViewById(R.id.loadingImage);

        // The loading image's background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable animationDrawable = (AnimationDrawable) loadingImage.getBackground();
        animationDrawable.start();

        videoPath = getIntent().getStringExtra("videoPath");//播放路径
        fileName = getIntent().getStringExtra("fileName");//播放文件名称
        type = getIntent().getIntExtra("type", 0);

        rlZoom = (RelativeLayout) findViewById(R.id.rlZoom);
        ivZoom = (ImageView) findViewById(R.id.ivZoom);
        rlZoom.setOnClickListener(this);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
            ivZoom.setImageResource(R.mipmap.phone_landscape);
        } else {//横屏
            ivZoom.setImageResource(R.mipmap.phone_portrait);
        }

        videoPlayer.setVideoPath(videoPath);
        // show() without arguments passes a default timeout into show(int), so this override turns
        // every show into a permanent one.
        mediaController = new MediaController(this) {
            @Override
            public void setMediaPlayer(MediaController.MediaPlayerControl player) {
                super.setMediaPlayer(player);
                //关联播放器后立即显示控制条
                show();
            }

            @Override
            public void show(int timeout) {
                super.show(0);//timeout=0代表永久显示
            }

        };
        videoPlayer.setMediaController(mediaController);
        // Attaching the player triggers the overridden setMediaPlayer, which shows the bar at
        // once.
        mediaController.setMediaPlayer(videoPlayer);

        videoPlayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This check runs before the VideoView handles the touch, and returning false lets
                // that handling continue. If the bar is showing at touch time, the overlay buttons
                // are hidden; otherwise they are shown.
                if (mediaController.isShowing()) {
                    rlBack.setVisibility(View.GONE);
                    rlZoom.setVisibility(View.GONE);
                    MyLog.show("test", "显示");
                } else {
                    rlBack.setVisibility(View.VISIBLE);
                    rlZoom.setVisibility(View.VISIBLE);
                    MyLog.show("test", "隐藏");
                }
                return false;
            }
        });
        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                llProgres.setVisibility(View.GONE);
                if (type == 2) {
                    tvPlayName.setText("正在播放：" + fileName);
                }
            }
        });
        videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                llProgres.setVisibility(View.GONE);
                return false;
            }
        });
        videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                progress = 0;
            }
        });
        // Both branches show the loading overlay; only the label depends on type.
        if (type == 0) {
            llProgres.setVisibility(View.VISIBLE);
            tvProgressInfo.setText("视频加载中…");
        } else {
            llProgres.setVisibility(View.VISIBLE);
            tvProgressInfo.setText("音乐加载中…");
        }
        MyLog.show("VideoPlayer", "onCreate");


    }

    @Override
    protected void onResume() {
        super.onResume();
        videoPlayer.resume();
        Log.i("VideoPlayer", "onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (videoPlayer != null) {
            // Seeks to the saved position. For example, if onPause stored 42000 ms, playback
            // resumes there; after a back exit or a completion it is 0.
            videoPlayer.start();
            videoPlayer.seekTo(progress);
        }

        MyLog.show("VideoPlayer", "onStart");
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The position is read before pausing so that onStart can seek back to it.
        progress = videoPlayer.getCurrentPosition();
        videoPlayer.pause();
        MyLog.show("VideoPlayer", "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyLog.show("VideoPlayer", "onStop");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlBack:
                // Marks a deliberate exit, so onDestroy resets progress.
                destroy = true;
                finish();
                break;
            case R.id.rlZoom:
                // Requests the opposite orientation; destroy stays false, so the saved position is
                // kept if this instance is destroyed.
                destroy = false;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {//横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLog.show("VideoPlayer", "onDestroy");
        if (videoPlayer != null) {
            // Releases the player, then clears the field.
            videoPlayer.stopPlayback();
            videoPlayer = null;
        }
        // Only an exit through back clears the shared position.
        if (destroy) {
            progress = 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed already finishes the activity, but onDestroy runs later, so setting
        // the flag afterward still takes effect.
        destroy = true;
    }
}
