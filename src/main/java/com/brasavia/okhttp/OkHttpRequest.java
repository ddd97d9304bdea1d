/*
 * Builds API requests. Builder collects a URL plus either query parameters for get or a JSON body
 * for post. Both send methods add an X-auth-token header from the stored token and hand the
 * Request to OkHttpClientManager.enqueue, which reports the result to the callback. url must be
 * set before get or post is called.
 */
package com.brasavia.okhttp;

import com.brasavia.utils.SharedPreferencesUtils;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 接口请求：组装 Request（带 X-auth-token），交给 OkHttpClientManager.enqueue 发送。
 */
public class OkHttpRequest {

    /**
     * Sets the Content-Type header for every post body.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static class Builder {
        private String url;
        /**
         * GET 查询参数，按添加顺序；url 中已有的查询串保留
         */
        private Map<String, String> params = new LinkedHashMap<>();
        /**
         * POST 的 JSON 请求体
         */
        private String json = "{}";

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * A repeated key overwrites the earlier value, so each key is sent at most once; these
         * params are used only by get.
         */
        public Builder addRequestParams(String key, String value) {
            params.put(key, value);
            return this;
        }

        public Builder jsonContent(Object body) {
            // Gson turns a null body into the text "null"; the JSON is used only by post.
            json = new Gson().toJson(body);
            return this;
        }

        public void get(NetResultCallback callback) {
            // HttpUrl.parse returns null for a malformed or non-http(s) URL, and get then fails
            // with NullPointerException.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Values are percent-encoded, so key "q" with value "a b" is added as q=a%20b
                // after any query string already in url.
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            send(newRequest().url(urlBuilder.build()).get().build(), callback);
        }

        public void post(NetResultCallback callback) {
            // When jsonContent was never called, the body is the default "{}".
            send(newRequest().url(url).post(RequestBody.create(JSON, json)).build(), callback);
        }

        private Request.Builder newRequest() {
            String token = SharedPreferencesUtils.getToken();
            // A missing token sends an empty header value rather than leaving the header out.
            return new Request.Builder().addHeader("X-auth-token", token == null ? "" : token);
        }

        private void send(Request request, NetResultCallback callback) {
            OkHttpClientManager.getInstance().enqueue(request, callback);
        }
    }
}
