/*
 * Signs the user in using two requests: a GET for a temporary ticket, then a POST whose
 * credentials are AES-encrypted and signed with an MD5 of the ciphertext and the ticket. On
 * success the decrypted reply supplies the tokens, which are stored in SharedPreferences before
 * MainActivity starts and this screen closes. A hidden "test login" switch, revealed by a timed
 * sequence of taps on two labels, chooses the "account" or "nusoap" login type and mirrors that
 * choice into SharedPreferences.
 */
package com.brasavia.clouddisk.activity;

import com.brasavia.Config;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brasavia.base.BaseActivity;
import com.brasavia.clouddisk.R;
import com.brasavia.entity.LoginInfoEntity;
import com.brasavia.okhttp.BaseNetCallBack;
import com.brasavia.okhttp.OkHttpRequest;
import com.brasavia.ui.LoadingDialog;
import com.brasavia.utils.AESUtil;
import com.brasavia.utils.CommonUtils;
import com.brasavia.utils.MD5Util;
import com.brasavia.utils.SharedPreferencesUtils;
import com.brasavia.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 登录页面，往MainActivity页面跳转
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText etUserName;
    private ImageView ivClearUserName;
    private EditText etPwd;
    private ImageView ivClearPwd;
    private ImageView ivLookPwd;
    private Button btnLogin;
    private LinearLayout llLoginType;
    private ImageView ivLoginType;
    private TextView tvLeftLogin;
    private TextView tvRightLogin;

    private boolean showLogin = false;
    /**
     * Tap counters for the hidden sequence. They are reset by the third right tap or by the timer
     * started on the first right tap.
     */
    private int rightClickCount = 0;
    private int leftClickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The stored test-login flag is reset each time the screen is created, which matches the
        // switch starting out unselected.
        SharedPreferencesUtils.setTestLogin(false);
        initView();
    }

    private void initView() {
        tvLeftLogin = findViewById(R.id.tvLeftLogin);
        tvRightLogin = findViewById(R.id.tvRightLogin);
        etUserName = findViewById(R.id.etUserName);
        etUserName = findViewById(R.id.etUserName);
        ivClearUserName = findViewById(R.id.ivClearUserName);
        etPwd = findViewById(R.id.etPwd);
        ivClearPwd = findViewById(R.id.ivClearPwd);
        ivLookPwd = findViewById(R.id.ivLookPwd);
        btnLogin = findViewById(R.id.btnLogin);

        llLoginType = findViewById(R.id.llLoginType);
        ivLoginType = findViewById(R.id.ivLoginType);
        ivLoginType.setSelected(true);

        ivClearUserName.setOnClickListener(this);
        ivClearPwd.setOnClickListener(this);
        ivLookPwd.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        llLoginType.setOnClickListener(this);
        tvLeftLogin.setOnClickListener(this);
        tvRightLogin.setOnClickListener(this);

        // The switch row stays hidden until the tap sequence reveals it. Because the switch starts
        // unselected, login() sends "nusoap" unless the user turns it on.
        llLoginType.setVisibility(View.INVISIBLE); //设置隐藏
        ivLoginType.setSelected(false); //默认不选中测试登录

        etUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is visible only while the field has text.
                if (etUserName.getText().toString().length() > 0) {
                    ivClearUserName.setVisibility(View.VISIBLE);
                } else {
                    ivClearUserName.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etPwd.getText().toString().length() > 0) {
                    ivClearPwd.setVisibility(View.VISIBLE);
                } else {
                    ivClearPwd.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The saved name is filled in after the watcher is registered, so a non-empty saved name
        // also shows the clear icon.
        etUserName.setText(SharedPreferencesUtils.getUserName()); //填上之前保存的用户名
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            /**
             * 登录交互
             * */
            case R.id.btnLogin:
                getTempticket();
                break;
            case R.id.ivClearUserName:
                etUserName.setText(""); //设置用户名为空
                break;
            case R.id.ivClearPwd:
                etPwd.setText("");
                break;
            case R.id.ivLookPwd: { //切换密码输入或是明文输入
                // The icon's selected state records whether the password is currently shown as
                // plain text.
                if (ivLookPwd.isSelected()) {
                    ivLookPwd.setSelected(false);
                    etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    ivLookPwd.setSelected(true);
                    etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                break;
            }
            case R.id.llLoginType: //切换登录类型
                // The switch's selected state decides the type that login() sends, and the same
                // value is written to SharedPreferences.
                if (ivLoginType.isSelected()) {
                    ivLoginType.setSelected(false);
                    SharedPreferencesUtils.setTestLogin(false);//表示非测试登录
                } else {
                    ivLoginType.setSelected(true);
                    SharedPreferencesUtils.setTestLogin(true);//表示测试登录
                }
                break;
            // Example: tap tvRightLogin twice (rightClickCount becomes 2), then tvLeftLogin three
            // times (leftClickCount becomes 3), and the login-type row appears. A fourth
            // tvLeftLogin tap makes it 4 and no longer matches.
            case R.id.tvLeftLogin:
                leftClickCount++;
                if (leftClickCount == 3 && rightClickCount == 2) { //满足点击次数后显示登录类型选项
                    llLoginType.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tvRightLogin:
                // The first right tap starts a 5-second reset timer and the second raises the
                // count to 2. A third right tap zeroes both counters, so left taps must come while
                // the count is exactly 2. Left taps are counted at any time, and the row appears
                // only on the tap that makes the left count exactly 3.
                if (rightClickCount == 0) {
                    rightClickCount++;
                    resetClickCountsLater();
                } else if (rightClickCount == 1) {
                    rightClickCount++;
                } else if (rightClickCount >= 2) {
                    rightClickCount = 0;
                    leftClickCount = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 5秒后重置点击计数
     */
    protected void resetClickCountsLater() {
        // The task runs on the Timer's own thread after 5000 ms and zeroes both counters, so the
        // whole sequence must be finished within 5 seconds of the first right tap.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                rightClickCount = 0;
                leftClickCount = 0;
            }
        }, 5000);
    }


/**
 * 步骤1：获取临时身份凭证 tempticket
 */

    private void getTempticket() {
        // 获取用户名和密码
        final String userName = etUserName.getText().toString().trim();
        // The fields are trimmed, so input made only of spaces counts as empty, and the trimmed
        // password is the one sent.
        final String password = etPwd.getText().toString().trim();
        if (userName == null || "".equals(userName)) { //账号密码必须非空
            ToastUtil.showShortToast(this, "请输入帐号");
            return;
        }
        if (password == null || "".equals(password)) {
            ToastUtil.showShortToast(this, "请输入密码");
            return;
        }

        // 显示加载框
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        // The dialog is dismissed in onFinish, and only while this activity is not finishing.
        loadingDialog.show();

        // 访问接口，获取临时tempticket
        String url = Config.SERVER + "/api/v2/client/tempticket"; //获得临时身份证
        OkHttpRequest.Builder builder = new OkHttpRequest.Builder();
        // The reply must be JSON with a "tempticket" key. Otherwise getString throws, the
        // exception is caught, and login is never called.
        builder.url(url)
                .addRequestParams("clientid", "YOUR_CLIENT_ID")
                .get(new BaseNetCallBack(LoginActivity.this) {
                    @Override
                    public void onSuccess(Call call, String responseBody) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            //获取临时身份凭证
                            String tempticket = jsonObject.getString("tempticket");
                            // 登录操作
                            login(userName, password, tempticket);

                        } catch (Exception e) {
                            String msg = e.getMessage();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (loadingDialog != null && !isFinishing()) {
                            loadingDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * 请求body
     */
    private class LoginBody {
        // 加密内容
        private String msg_encrypt;

        public String getMsg_encrypt() {
            return msg_encrypt;
        }

        public void setMsg_encrypt(String msg_encrypt) {
            this.msg_encrypt = msg_encrypt;
        }
    }

    /**
     * 步骤2：根据 tempticket 进行登录操作，得到token
     */
    private void login(final String userName, String password, String tempticket) throws Exception { //进行登录操作
        // Username, password and login type form the plain JSON that is encrypted below.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("username", userName);
        jsonObject.put("password", password);
        if (ivLoginType.isSelected()) {
            jsonObject.put("type", "account"); //测试登录
        } else {
            jsonObject.put("type", "nusoap"); //真实登录
        }
        //生成实际信息，用AES加密
        String info = jsonObject.toString();
        // A 16-character random prefix is added before encryption. The reply is expected to carry
        // a 16-character prefix as well, which is cut off with substring(16) below.
        String random = CommonUtils.getRandom(16); //16位随机前缀
        info = random + info;
        String msg_encrypt = AESUtil.encrypt(info);//信息
        // The signature text is a fixed prefix followed by "msg_encrypt=", the ciphertext,
        // "&tempticket=" and the ticket. Its MD5 digest is sent as the sign parameter alongside
        // the same ticket.
        String md5 = "YOUR_SIGN_SECRET" + "msg_encrypt=" + msg_encrypt + "&tempticket=" + tempticket; //签名原文
        String sign = MD5Util.encodeByMD5(md5); //MD5

        LoginBody body = new LoginBody();
        body.setMsg_encrypt(msg_encrypt);
        // The ticket and signature go in the query string, while the ciphertext goes in the JSON
        // body.
        String url = Config.SERVER + "/api/v2/user/login?tempticket=" + tempticket + "&sign=" + sign; //Login 地址
        OkHttpRequest.Builder builder = new OkHttpRequest.Builder();
        builder.url(url)
                .jsonContent(body)//加密传输
                .post(new BaseNetCallBack(LoginActivity.this) {
                    @Override
                    public void onSuccess(Call call, String responseBody) {
                        Log.i("Login", "onSuccess");
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            String res = AESUtil.decrypt(jsonObject.getString("msg_encrypt")); //解密响应
                            res = res.substring(16);
                            // Example: the decrypted text "0123456789abcdef{"a":"b"}xy" becomes
                            // "{"a":"b"}xy" after the prefix is removed. Splitting on "}" and
                            // adding one back gives "{"a":"b"}". This only yields the whole object
                            // when it is flat and no value contains a "}".
                            res = res.split("[}]")[0] + "}"; //去掉16位随机前缀，截取JSON
                            LoginInfoEntity loginInfoEntity = new Gson().fromJson(res, LoginInfoEntity.class);
                            // The username, access token, refresh token, storage value and
                            // login-success flag are all saved before MainActivity starts.
                            // finish() then removes this screen from the back stack.
                            SharedPreferencesUtils.saveUserData(userName, loginInfoEntity.getX_auth_token(), loginInfoEntity.getRefresh_token());
                            SharedPreferencesUtils.setStorage(loginInfoEntity.getStorage());
                            SharedPreferencesUtils.saveLoginSuccess(true);
                            Log.i("Login","登录成功");
                            startActivity(new Intent(LoginActivity.this, MainActivity.class)); //跳转到MainActivity页面
                            finish();
                        } catch (Exception e) {
                            // Any failure to decrypt or parse the reply ends up here: it is logged
                            // and a toast is shown, and no data is saved.
                            String msg = e.getMessage();
                            Log.i("Login-Exception", String.valueOf(msg));
                            ToastUtil.showShortToast(LoginActivity.this, "登录失败，请稍后重试");
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
