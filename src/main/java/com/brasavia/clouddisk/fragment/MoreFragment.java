/*
 * Builds the settings screen of the cloud disk app: the user's name, avatar and storage usage,
 * toggles and links for backup, recycle bin, Wi-Fi-only transfer, download folder, cache cleanup,
 * update checks and logout. The views are bound and wired in onCreateView, and onResume refreshes
 * the switch, cache size, version label and the user info request each time the fragment becomes
 * visible. Every row click goes through onClick, which dispatches to a helper that either opens an
 * activity or runs a confirmation dialog and network request. An update download is split across
 * two steps: the update dialog stores apkUrl and binds VersionUpdateService through the host
 * MainActivity, and the download only starts when connectedVersionUpdateService receives the
 * binder.
 */
package com.brasavia.clouddisk.fragment;

import com.brasavia.Config;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.brasavia.ActivityTaskManager;
import com.brasavia.MyApplication;
import com.brasavia.clouddisk.R;
import com.brasavia.clouddisk.activity.LoginActivity;
import com.brasavia.clouddisk.activity.MainActivity;
import com.brasavia.clouddisk.activity.MobileBackUpAactivity;
import com.brasavia.clouddisk.activity.RecycleActivity;
import com.brasavia.clouddisk.activity.SelectFolderActivity;
import com.brasavia.clouddisk.activity.UserInfoActivity;
import com.brasavia.clouddisk.service.VersionUpdateService;
import com.brasavia.entity.CurVersionInfoEntity;
import com.brasavia.entity.LastVersionInfoEntity;
import com.brasavia.entity.UserInfoEntity;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.ui.LoadingDialog;
import com.brasavia.utils.CacheManageUtil;
import com.brasavia.utils.CommonUtils;
import com.brasavia.utils.DialogUtils;
import com.brasavia.utils.SharedPreferencesUtils;
import com.brasavia.utils.ToastUtil;
import com.havik.base.BaseFragment;
import com.makeramen.roundedimageview.RoundedImageView;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.DecimalFormat;

import okhttp3.Call;

public class MoreFragment extends BaseFragment implements View.OnClickListener {
    private RelativeLayout rlUserInfo;
    private RoundedImageView ivPhoto;
    private TextView tvUserName;
    private ProgressBar pbDisk;
    private TextView tvDisk;
    private LinearLayout llBackupPhone;
    private LinearLayout llRecycle;
    private ImageView ivSwitchWifi;
    private LinearLayout llDownloadPostion;
    private LinearLayout llCache;
    private LinearLayout llCheckUpdate;
    private LinearLayout llCheckUpdateTest;

    private TextView tvVersion;
    private TextView tvLoginOut;
    /**
     * Filled by getUserInfo from the server response; stays null until that request succeeds, so
     * the user info row does nothing until then.
     */
    UserInfoEntity userInfoEntity;

    private TextView tvCache;

    /**
     * Last version answer from either update check, overwritten on each check.
     */
    LastVersionInfoEntity lastVersion;
    /**
     * Request code that onActivityResult matches to recognise the folder picker's reply.
     */
    private static final int PICK_FOLDER_REQUEST_CODE = 0x3001;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are inflated without attaching to the container, since the fragment framework
        // attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        rlUserInfo = view.findViewById(R.id.rlUserInfo);
        ivPhoto = view.findViewById(R.id.ivPhoto);
        tvUserName = view.findViewById(R.id.tvUserName);
        pbDisk = view.findViewById(R.id.pbDisk);
        tvDisk = view.findViewById(R.id.tvDisk);
        llBackupPhone = view.findViewById(R.id.llBackupPhone);
        llRecycle = view.findViewById(R.id.llRecycle);
        ivSwitchWifi = view.findViewById(R.id.ivSwitchWifi);
        llDownloadPostion = view.findViewById(R.id.llDownloadPostion);
        llCache = view.findViewById(R.id.llCache);
        tvCache = view.findViewById(R.id.tvCache);
        llCheckUpdate = view.findViewById(R.id.llCheckUpdate);
        tvVersion = view.findViewById(R.id.tvVersion);
        llCheckUpdateTest = view.findViewById(R.id.llCheckUpdateTest);
        tvLoginOut = view.findViewById(R.id.tvLoginOut);
        rlUserInfo.setOnClickListener(this);
        llBackupPhone.setOnClickListener(this);
        llRecycle.setOnClickListener(this);
        ivSwitchWifi.setOnClickListener(this);
        llDownloadPostion.setOnClickListener(this);
        llCache.setOnClickListener(this);
        llCheckUpdate.setOnClickListener(this);
        llCheckUpdateTest.setOnClickListener(this);
        tvLoginOut.setOnClickListener(this);

        // Logs the stored video and picture backup disk and path settings, with the paths
        // serialised through Gson, each time the view is created.
        Log.e("Video", SharedPreferencesUtils.getVideoBackupDisk());
        Log.e("Video", new Gson().toJson(SharedPreferencesUtils.getVideoBackupPath()));
        Log.e("Pic", SharedPreferencesUtils.getPicBackupDisk());
        Log.e("Pic", new Gson().toJson(SharedPreferencesUtils.getPicBackupPath()));

        // The test update row is only shown for a test login, so checkUpdateTest can only be
        // reached in that state.
        if (SharedPreferencesUtils.isTestLogin()){
            llCheckUpdateTest.setVisibility(View.VISIBLE);
        }else{
            llCheckUpdateTest.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so values changed on other screens, such as cleared cache or a
        // new version, show without recreating the view.
        ivSwitchWifi.setSelected(SharedPreferencesUtils.isEnableWifi());
        tvCache.setText(CacheManageUtil.getTotalCacheSize(getActivity()));
        tvVersion.setText("V" + CommonUtils.getVersionName(getActivity()));
        // Starts a new user info request on every resume; the result overwrites userInfoEntity and
        // the header views.
        getUserInfo();
    }
    /**
     * Download address chosen in the update dialog; it must be set before the service binds,
     * because connectedVersionUpdateService reads it when the binder arrives.
     */
    String apkUrl;


    /**
     * Starts the APK download through the service binder using apkUrl; a null binder is ignored
     * and nothing starts.
     */
    public void connectedVersionUpdateService(VersionUpdateService.DownloadBinder myBinder) {

        if (null !=myBinder){
            myBinder.start(getActivity(),apkUrl);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlUserInfo://用户信息
                if (userInfoEntity != null) {
                    Intent infoIntent = new Intent(getActivity(), UserInfoActivity.class);
                    infoIntent.putExtra("name", userInfoEntity.getName());
                    infoIntent.putExtra("url", userInfoEntity.getAvatar());
                    startActivity(infoIntent);
                }
                break;
            case R.id.llBackupPhone://手机备份
                startActivity(new Intent(getActivity(), MobileBackUpAactivity.class));
                break;
            case R.id.llRecycle://回收站
                startActivity(new Intent(getActivity(), RecycleActivity.class));
                break;
            case R.id.ivSwitchWifi://切换wifi
                setWifi();
                break;
            case R.id.llDownloadPostion://下载路径
                // The picked folder comes back through onActivityResult under
                // PICK_FOLDER_REQUEST_CODE.
                startActivityForResult(new Intent(getActivity(), SelectFolderActivity.class),PICK_FOLDER_REQUEST_CODE);
                break;
            case R.id.llCache://清除缓存
                cleaCache();
                break;
            case R.id.llCheckUpdate://检查更新
                checkUpdate();
                break;
            case R.id.llCheckUpdateTest://检查更新
                checkUpdateTest();
                break;
            case R.id.tvLoginOut://退出登录
                getLogout();
                break;
            default:
                break;

        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Fetches the current user with a GET and fills the header: name, storage bar, usage text and
     * avatar.
     */
    private void getUserInfo() {
        OkHttpRequest.Builder build = new OkHttpRequest.Builder();
        build.url(Config.SERVER + "/api/v2/userinfo").get(new BaseNetCallBack(getActivity()) {
            @Override
            public void onSuccess(Call call, String response) {
                userInfoEntity = new Gson().fromJson(response, UserInfoEntity.class);
                tvUserName.setText(userInfoEntity.getName());
                // Used and total space arrive as strings and are parsed to long; a non-numeric
                // value throws NumberFormatException inside the callback.
                long used = Long.parseLong(userInfoEntity.getUsed_space());
                long total = Long.parseLong(userInfoEntity.getTotal_space());
                // The label percentage is computed in float with two decimals, while the bar works
                // in thousandths: used 250 of total 1000 gives rate "25.00" and progress 250 *
                // 1000 / 1000 = 250.
                String rate = new DecimalFormat("0.00").format(used * 100f / total);
                // The multiplication is done in long before dividing, so the integer division does
                // not drop everything below a whole percent; with used 5 of 1000, 5 * 1000 / 1000
                // = 5 instead of 0.
                pbDisk.setProgress((int) (used * 1000 / total));
                tvDisk.setText("容量：" + CacheManageUtil.getFormatSize(used) + "/" + CacheManageUtil.getFormatSize(total) + "  " + rate + "%");

                // The response can arrive after the fragment has left its activity, so the avatar,
                // which needs a Context for resources and Picasso, is only loaded while
                // getActivity() is non-null.
                if (getActivity()!=null){
                    // The avatar is drawn with a 3 dp border in colorCover and 30 dp corner
                    // radius, not as an oval.
                    Transformation transformation = new RoundedTransformationBuilder()
                            .borderColor(getActivity().getResources().getColor(R.color.colorCover))
                            .borderWidthDp(3)
                            .cornerRadiusDp(30)
                            .oval(false)
                            .build();

                    // fit() scales the image to ivPhoto's measured size, and the default head icon
                    // shows until loading finishes.
                    Picasso.with(getActivity())
                            .load(userInfoEntity.getAvatar())
                            .fit()
                            .placeholder(R.mipmap.default_head_icon)
                            .transform(transformation)
                            .into(ivPhoto);
                }
            }

        });
    }

    /**
     * The switch's selected state mirrors the stored Wi-Fi preference loaded in onResume. Turning
     * it off needs confirmation in a dialog warning of mobile data charges, while turning it on is
     * applied at once; both paths update the view and the preference together.
     */
    void setWifi() {
        if (ivSwitchWifi.isSelected()) {
            DialogUtils.showDialog(getActivity(), "关闭该功能可能会产生大量的流量费用，确定关闭吗？", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtils.closeCommonDialog();
                    ivSwitchWifi.setSelected(false);
                    SharedPreferencesUtils.saveEnableWifi(false);
                }
            });
        } else {
            ivSwitchWifi.setSelected(true);
            SharedPreferencesUtils.saveEnableWifi(true);
        }
    }

    /**
     * Clears the cache only after the user confirms, then recomputes the size label so it shows
     * what is left.
     */
    void cleaCache() {
        DialogUtils.showDialog(getActivity(), "确定要清除缓存？", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CacheManageUtil.clearAllCache(getActivity());
                tvCache.setText(CacheManageUtil.getTotalCacheSize(getActivity()));
                DialogUtils.closeCommonDialog();
            }
        });
    }

    /**
     * Posts the current version, "android" followed by the version name, to the client info
     * endpoint, and decides from the answer whether to offer an update.
     */
    void checkUpdate() {
        CurVersionInfoEntity curVersionInfoEntity = new CurVersionInfoEntity();
        curVersionInfoEntity.setClient_version("android" + CommonUtils.getVersionName(MyApplication.getInstance()));
        OkHttpRequest.Builder build = new OkHttpRequest.Builder();
        build.url(Config.SERVER + "/api/v2/client/info")
                .jsonContent(curVersionInfoEntity)
                .post(new BaseNetCallBack(getActivity()) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        // The server's current version is compared with the same "android" +
                        // versionName string that was sent: equal strings mean up to date, and any
                        // other value, newer or not, opens the update dialog.
                        lastVersion = new Gson().fromJson(response, LastVersionInfoEntity.class);
                        if (lastVersion.getCurrent_version().equals("android" + CommonUtils.getVersionName(MyApplication.getInstance()))) {
                            ToastUtil.showShortToast(MyApplication.getInstance(), "当前已是最新版本！");
                        } else {
                            DialogUtils.showUpdateDialog(getActivity(), lastVersion, new DialogUtils.OnUpdateListenner() {
                                @Override
                                public void onUpdate(String url) {
                                    // apkUrl is stored before binding because the download starts
                                    // later in connectedVersionUpdateService, not here.
                                    apkUrl=url;
                                    Intent intent = new Intent(getActivity(), VersionUpdateService.class);
                                    // Starting and then binding keeps the service alive as a
                                    // started service even after unbinding; BIND_AUTO_CREATE
                                    // creates it if needed. The cast requires the host activity to
                                    // be MainActivity, whose serviceConnection receives the
                                    // binder.
                                    getActivity().startService(intent);
                                    getActivity().bindService(intent, ((MainActivity) getActivity()).serviceConnection, Service.BIND_AUTO_CREATE);


                                }

                                @Override
                                public void onCancel() {

                                }
                            });

                        }

                    }

                    @Override
                    public void onError(Call call, String code, String errorMessage) {
                        // Only delegates to the base callback's error handling.
                        super.onError(call, code, errorMessage);
                    }
                });
    }

    /**
     * Same flow as checkUpdate, but against the test client info endpoint, and reachable only from
     * the row shown for test logins.
     */
    void checkUpdateTest() {
        CurVersionInfoEntity curVersionInfoEntity = new CurVersionInfoEntity();
        curVersionInfoEntity.setClient_version("android" + CommonUtils.getVersionName(MyApplication.getInstance()));
        OkHttpRequest.Builder build = new OkHttpRequest.Builder();
        build.url(Config.SERVER + "/api/v2/test/client/info")
                .jsonContent(curVersionInfoEntity)
                .post(new BaseNetCallBack(getActivity()) {
                    @Override
                    public void onSuccess(Call call, String response) {
                        lastVersion = new Gson().fromJson(response, LastVersionInfoEntity.class);
                        if (lastVersion.getCurrent_version().equals("android" + CommonUtils.getVersionName(MyApplication.getInstance()))) {
                            ToastUtil.showShortToast(MyApplication.getInstance(), "当前已是最新版本！");
                        } else {
                            DialogUtils.showUpdateDialog(getActivity(), lastVersion, new DialogUtils.OnUpdateListenner() {
                                @Override
                                public void onUpdate(String url) {
                                    apkUrl=url;
                                    Intent intent = new Intent(getActivity(), VersionUpdateService.class);
                                    getActivity().startService(intent);
                                    getActivity().bindService(intent, ((MainActivity) getActivity()).serviceConnection, Service.BIND_AUTO_CREATE);

                                }

                                @Override
                                public void onCancel() {

                                }
                            });

                        }

                    }

                    @Override
                    public void onError(Call call, String code, String errorMessage) {
                        super.onError(call, code, errorMessage);
                    }
                });
    }

    /**
     * Logout runs in three steps: confirm in a dialog, show a loading dialog, then send a GET to
     * the logout endpoint.
     */
    private void getLogout() {
        DialogUtils.showDialog(getActivity(), "确定要退出吗？", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.closeCommonDialog();
                final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
                loadingDialog.show();

                OkHttpRequest.Builder builder = new OkHttpRequest.Builder();
                builder.url(Config.SERVER + "/api/v2/logout")
                        .get(new BaseNetCallBack(getActivity()) {
                            @Override
                            public void onSuccess(Call call, String response) {
                                // The login flag is cleared before LoginActivity opens, so the app
                                // no longer treats the user as logged in; then every other
                                // activity in the task manager, except the one named
                                // LoginActivity, is closed.
                                SharedPreferencesUtils.saveLoginSuccess(false);
                                startActivity(new Intent(getActivity(), LoginActivity.class));
                                ActivityTaskManager.getInstance().closeAllActivityExceptOne("LoginActivity");

                            }

                            @Override
                            public void onFinish() {
                                super.onFinish();
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                            }

                        });
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the folder picker is handled; the chosen path is read from
        // the "path" extra and saved as the download location.
        if (resultCode == Activity.RESULT_OK && requestCode == PICK_FOLDER_REQUEST_CODE) {
            String path = data.getStringExtra("path");
            SharedPreferencesUtils.setSavePosition(path);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // System.gc() only asks the runtime for a collection; it does not force one.
        System.gc();
    }
}
