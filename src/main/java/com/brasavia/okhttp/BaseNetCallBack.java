/*
 * Supplies default handling for network callbacks: the success, progress, finish and response
 * hooks do nothing, while errors and failures end in showNotification. Failures map common network
 * exceptions to fixed messages; server errors pass their code, where 401 starts a token refresh,
 * 4013 shows a single-login dialog, other codes beginning with 401 log the user out, and the rest
 * show a toast. Nothing is shown unless the callback was built with an Activity context.
 */
package com.brasavia.okhttp;

import com.brasavia.Config;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.brasavia.ActivityTaskManager;
import com.brasavia.MyApplication;
import com.brasavia.clouddisk.activity.LoginActivity;
import com.brasavia.clouddisk.activity.MainActivity;
import com.brasavia.entity.LoginInfoEntity;
import com.brasavia.utils.AESUtil;
import com.brasavia.utils.DialogUtils;
import com.brasavia.utils.SharedPreferencesUtils;
import com.brasavia.utils.ToastUtil;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONObject;

public abstract class BaseNetCallBack implements NetResultCallback {

    /**
     * Null with the no-argument constructor, in which case errors and failures produce no visible
     * reaction.
     */
    private Context context;

    public BaseNetCallBack() {
    }

    public BaseNetCallBack(Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess(Call call, String result) {

    }

    @Override
    public void onError(Call call, String code, String message) {
        showNotification(code, message);
    }

    @Override
    public void onFailure(Call call, Exception error) {
        // The first matching type wins; each branch passes code 0, which matches no 401 check, so
        // every failure ends as a toast, with other exception types showing their own message.
        if (error instanceof NetworkErrorException) {
            showNotification("0", "请检查您的网络");
        } else if (error instanceof NoRouteToHostException) {
            showNotification("0", "服务器连接异常，请稍后重试");
        } else if (error instanceof SocketTimeoutException) {
            showNotification("0", "当前网络环境较差，请稍后重试");
        } else if (error instanceof ConnectException) {
            showNotification("0", "服务器连接失败！");
        } else {
            showNotification("0", error.getMessage());
        }
    }

    @Override
    public void inProgress(float progress) {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onResponse(Call call, String response) {

    }

    @Override
    public void onSingleLogin() {
        SharedPreferencesUtils.clear();
    }

    private void showNotification(String code, String message) {
        if (context == null || !(context instanceof Activity)) {
            return;
        }
        // Exact 401 is checked before the prefix test because startsWith would match it too, as it
        // would 4013; code must be non-null, since the prefix test calls a method on it.
        if ("401".equals(code)) {
            // token过期，刷新token
            refreshToken(context);
        } else if ("4013".equals(code)) {
            DialogUtils.showSingleLoginDialog(context, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.closeCommonDialog();
                    SharedPreferencesUtils.clear();
                    context.startActivity(new Intent(context, LoginActivity.class));
                    ((Activity) context).finish();
                }
            });
        } else if (code.startsWith("401")) {
            // Skips the redirect when no successful login is recorded, so a user who is not logged
            // in is left where they are.
            if (!SharedPreferencesUtils.isLoginSuccess()) {
                return;
            }
            SharedPreferencesUtils.clear();
            context.startActivity(new Intent(context, LoginActivity.class));
            ((Activity) context).finish();
        } else {
            ToastUtil.showShortToast(MyApplication.getInstance(), message);
        }
    }

    /**
     * 刷新token
     */
    private void refreshToken(Context context) {
        // The token-enable flag guards the refresh: it is cleared before the request and set again
        // in the inner onFinish, so a second 401 arriving meanwhile returns here instead of
        // sending another request.
        if (!SharedPreferencesUtils.getTokenEnable()) {
            return;
        }
        SharedPreferencesUtils.setTokenEnable(false);
        RefreshToken refreshToken = new RefreshToken();
        refreshToken.setRefresh_token(SharedPreferencesUtils.getRefreshToken());
        new OkHttpRequest.Builder()
                .url(Config.SERVER + "/api/v2/user/refresh/token?clientid=YOUR_CLIENT_ID")
                .jsonContent(refreshToken).post(new BaseNetCallBack(context) {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String msg_encrypt = jsonObject.getString("msg_encrypt");
                    String result = AESUtil.decrypt(msg_encrypt);
                    // 去掉前16个字符
                    result = result.substring(16);
                    // Splitting at every closing brace and re-adding one to the first piece keeps
                    // the text up to the first brace; for {"a":"1"}xyz the pieces are {"a":"1" and
                    // xyz, giving {"a":"1"}, so the object must contain no nested braces.
                    String[] resultSplit = result.split("[}]");
                    String json = resultSplit[0] + "}";
                    LoginInfoEntity login = new Gson().fromJson(json, LoginInfoEntity.class);
                    SharedPreferencesUtils.saveUserData(SharedPreferencesUtils.getUserName(), login.getX_auth_token(), login.getRefresh_token());
                    SharedPreferencesUtils.saveLoginSuccess(true);
                    Log.i("Login", "token刷新完成");
                    // 刷新token完成，刷新首页
                    ArrayList<Activity> mainActivityList = ActivityTaskManager.getInstance().getActivity("MainActivity");
                    // Only the first tracked MainActivity is refreshed; if none is tracked the new
                    // tokens are still saved.
                    if (mainActivityList != null && mainActivityList.size() > 0) {
                        ((MainActivity) mainActivityList.get(0)).refreshData2();
                    }
                } catch (Exception e) {
                    e.getMessage();
                    // A decrypt or parse error is only logged, leaving the stored tokens
                    // unchanged; the flag is still restored in onFinish.
                    Log.i("refreshToken-Exception", e.getMessage());
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                SharedPreferencesUtils.setTokenEnable(true);
            }
        });
    }

    private class RefreshToken {
        private String refresh_token;

        public String getRefresh_token() {
            return refresh_token;
        }

        public void setRefresh_token(String refresh_token) {
            this.refresh_token = refresh_token;
        }
    }
}
