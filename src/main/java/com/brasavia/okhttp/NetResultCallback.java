/*
 * Callbacks that OkHttpClientManager.enqueue invokes on the main thread, finishing every outcome
 * with onFinish.
 */
package com.brasavia.okhttp;

import okhttp3.Call;

public interface NetResultCallback {

    void onFailure(Call call, Exception e);

    void onSuccess(Call call, String entity);

    void onError(Call call, String code, String message);

    void onResponse(Call call, String response);

    void inProgress(float progress);

    void onFinish();

    void onSingleLogin();
}
