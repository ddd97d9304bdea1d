/*
 * Builds OkHttpClient instances that report upload progress. Each call derives a new client from
 * the shared one held by OkHttpClientManager and adds a network interceptor. That interceptor
 * wraps every request body in a ProgressRequestBody tied to the given listener.
 */
package com.brasavia.okhttp;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 生成能报告上传进度的 OkHttpClient
 */
public class OkHttpClientHelper {

    /**
     * 返回的客户端会把每个请求体包装成 ProgressRequestBody；
     * 与 OkHttpClientManager 的客户端共用连接池和超时设置。
     */
    public static OkHttpClient addProgressRequestListener(final ProgressRequestListener listener) {
        // newBuilder keeps the base client's connection pool, dispatcher and timeouts, so each
        // call is cheap but returns a new client with its own listener.
        return OkHttpClientManager.getInstance().getOkHttpClient().newBuilder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        // Requests without a body, such as GET, pass through unwrapped and report
                        // no progress.
                        if (original.body() == null) {
                            return chain.proceed(original);
                        }
                        // As a network interceptor, this runs once per network attempt, so a
                        // retried or redirected upload gets a fresh wrapper and its progress
                        // starts again from 0.
                        Request request = original.newBuilder()
                                .method(original.method(), new ProgressRequestBody(original.body(), listener))
                                .build();
                        // Only a RuntimeException, the kind a listener may throw, triggers the
                        // socket close; an IOException propagates without it.
                        try {
                            return chain.proceed(request);
                        } catch (RuntimeException e) {
                            // 监听器中断了请求体：关掉这条写了半截的连接，否则连接池会把它交给下一个请求
                            chain.connection().socket().close();
                            throw e;
                        }
                    }
                })
                .build();
    }
}
