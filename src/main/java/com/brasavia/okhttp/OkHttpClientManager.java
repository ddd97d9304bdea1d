/*
 * Holds one shared OkHttpClient behind a lazily created singleton and sends requests through it.
 * The constructor applies a 15 s connect timeout and 50 s read and write timeouts by rebuilding
 * the client, and binds a Handler to the main looper. enqueue sends asynchronously, reads the body
 * on OkHttp's thread, then posts to the main thread, where it sorts the response into HTTP
 * failure, the single-login code, envelope success or envelope error and drives a
 * NetResultCallback. Private helpers build trust and key managers from certificate and BKS
 * streams, a trust manager combining the platform store with a local one, and readers and writers
 * for app-private files.
 */
package com.brasavia.okhttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brasavia.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: OkHttpClient 管理单例类
 */
public class OkHttpClientManager {

    private static final String TAG = "OkHttpClientManager";
    /**
     * Every NetResultCallback call is posted through this main-looper handler, so callbacks may
     * touch UI directly.
     */
    private Handler mDelivery;
    /**
     * Values in milliseconds, e.g. 15 * 1000 = 15000 ms = 15 s. The constructor reads these fields
     * once; changing them afterwards has no effect, so use the setters instead.
     */
    protected int connectTimeOutMills = 15 * 1000;
    protected int readTimeOutMills = 50 * 1000;
    protected int writeTimeOutMills = 50 * 1000;

    /**
     * volatile is needed for the double-checked locking in getInstance, so a thread that sees a
     * non-null reference also sees a fully built instance.
     */
    private static volatile OkHttpClientManager mInstance;
    /**
     * Replaced, not changed, by each timeout setter; a client fetched earlier through
     * getOkHttpClient keeps the timeouts it had.
     */
    private OkHttpClient mOkHttpClient;


    private OkHttpClientManager() {
        mOkHttpClient = new OkHttpClient();
        setConnectTimeOutMills(connectTimeOutMills);
        setReadTimeOutMills(readTimeOutMills);
        setWriteTimeOutMills(writeTimeOutMills);
        mDelivery = new Handler(Looper.getMainLooper());
        mOkHttpClient.sslSocketFactory();
        mOkHttpClient.hostnameVerifier();

    }

    /**
     * The first null check skips locking once the instance exists; the second, inside the lock,
     * stops two racing threads from each creating one.
     */
    public static OkHttpClientManager getInstance() {
        if (mInstance == null) {
            synchronized (OkHttpClientManager.class) {
                if (mInstance == null) {
                    mInstance = new OkHttpClientManager();
                }
            }
        }
        return mInstance;
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * newBuilder copies the current settings, and OkHttp shares the connection pool and dispatcher
     * with the new client, so only the read timeout changes.
     */
    public void setReadTimeOutMills(int timeoutMills) {
        mOkHttpClient = mOkHttpClient.newBuilder().readTimeout(timeoutMills, TimeUnit.MILLISECONDS).build();
    }

    public void setWriteTimeOutMills(int timeoutMills) {
        mOkHttpClient = mOkHttpClient.newBuilder().writeTimeout(timeoutMills, TimeUnit.MILLISECONDS).build();
    }

    public void setConnectTimeOutMills(int timeoutMills) {
        mOkHttpClient = mOkHttpClient.newBuilder().connectTimeout(timeoutMills, TimeUnit.MILLISECONDS).build();
    }

    /**
     * Blocks the calling thread until the response arrives, so it must not run on the main thread,
     * where Android rejects network I/O; the caller owns and must close the returned Response.
     */
    public Response excute(Request request) throws IOException {
        return mOkHttpClient.newCall(request).execute();
    }

    /**
     * Logs the headers and request, starts the call, and returns the Call at once so the caller
     * can cancel it; results arrive later on the main thread.
     */
    public Call enqueue(Request request, final NetResultCallback callback) {

        MyLog.showInfo(TAG, "header : " + request.headers());
        MyLog.showInfo(TAG, "urlString : " + request.toString());

        final Call okCall = mOkHttpClient.newCall(request);
        okCall.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                MyLog.showInfo(TAG, "failure : " + e.getMessage());
                // Posted so the caller sees onFailure and then onFinish on the main thread, in
                // that order.
                mDelivery.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(call, e);
                        callback.onFinish();
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                // The body is read here on OkHttp's worker thread because string() does I/O.
                // Reading it consumes and closes the body, so it is read exactly once. A read that
                // fails midway is reported like a failed call.
                final String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                MyLog.showInfo(TAG, "response : " + body);
                mDelivery.post(new Runnable() {
                    @Override
                    public void run() {

                        // A 2xx response with an empty body gets onResponse with that body and
                        // then onFinish, with no onSuccess or onError.
                        if (TextUtils.isEmpty(body) && response.isSuccessful()) {

                            callback.onResponse(call, body);
                            callback.onFinish();
                        } else if (!response.isSuccessful()) {
                            callback.onFailure(call, new Exception("Http Error Code:" + response.code()));
                            callback.onFinish();
                        } else {

                            // 检测 code,判断是否异地登陆
                            try {
                                // When the body's code field equals the fixed constant, only
                                // onSingleLogin and onFinish run. A body that is not JSON or has
                                // no code field throws here, and that exception is ignored so
                                // normal handling goes on.
                                JSONObject outerJsonObject = new JSONObject(body);
                                String code = outerJsonObject.getString("code");
                                if (code != null && "95000000".equals(code)) {
                                    callback.onSingleLogin();
                                    callback.onFinish();
                                    return;
                                }
                            } catch (Exception e) {
                            }

                            // onResponse gets the raw body before the envelope is checked, so it
                            // fires even when onError or onFailure follows.
                            callback.onResponse(call, body);
                            try {
                                JSONObject outerJsonObject = new JSONObject(body);
                                // Both status_code and message must be present, or getString
                                // throws and the call ends in onFailure; getString turns a number
                                // into text, so 200 and "200" both match.
                                String status_code = outerJsonObject.getString("status_code");
                                String message = outerJsonObject.getString("message");
                                if (status_code.equals("200")) {
                                    // A missing or JSON-null entity yields onSuccess with null;
                                    // otherwise the entity's JSON text is passed, e.g.
                                    // {"status_code":"200","message":"ok","entity":{"a":1}} gives
                                    // {"a":1}.
                                    if (!outerJsonObject.isNull("entity")) {
                                        String entityString = outerJsonObject.getString("entity");
                                        callback.onSuccess(call, entityString);
                                    } else {
                                        callback.onSuccess(call, null);
                                    }

                                } else {
                                    callback.onError(call, status_code, message);
                                }
                            } catch (JSONException e) {
                                callback.onFailure(call, e);
                            } finally {
                                // Runs after onSuccess, onError or the parse failure alike, so
                                // each envelope outcome ends with onFinish.
                                callback.onFinish();
                            }
                        }
                    }
                });
            }
        });

        return okCall;
    }

    /**
     * Returns null for a null or empty argument list and for any failure, which is only printed.
     * Otherwise it loads each stream as an X.509 certificate into an empty in-memory key store and
     * builds trust managers with the platform's default algorithm.
     */
    private TrustManager[] prepareTrustManager(InputStream... inputStreams) {
        if (inputStreams == null || inputStreams.length <= 0) {
            return null;
        }

        try {
            // Create a KeyStore containing our trusted CAs
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // initialize key store  初始化密钥管理
            keyStore.load(null);
            // Load the certificates into the key store
            int index = 0;
            for (InputStream inputStream : inputStreams) {
                // Aliases are the running index, so the first certificate is "0", the second "1",
                // and so on; each stream is closed once its certificate has been read.
                keyStore.setCertificateEntry(Integer.toString(index++), certificateFactory.generateCertificate(inputStream));
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            return trustManagerFactory.getTrustManagers();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setCertificates(InputStream[] certificates, InputStream bksFile, String password) {

    }

    /**
     * Returns null when either argument is null or on any failure. Otherwise it loads the stream
     * as a BKS key store and unlocks the keys with the same password that opened the store.
     */
    private KeyManager[] prepareKeyManager(InputStream bksFile, String password) {
        if (bksFile == null || password == null) {
            return null;
        }
        KeyStore clientKeyStore = null;
        try {
            clientKeyStore = KeyStore.getInstance("BKS");
            clientKeyStore.load(bksFile, password.toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(clientKeyStore, password.toCharArray());
            return keyManagerFactory.getKeyManagers();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first X509TrustManager in the array, or null when there is none.
     */
    private X509TrustManager chooseTrustManager(TrustManager[] trustManagers) {
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        return null;
    }

    // Tries the system trust store first, then falls back to the local one
    private class MyTrustManager implements X509TrustManager {
        private X509TrustManager defaultTrustManager;
        private X509TrustManager localTrustManager;

        /**
         * Initialising the factory with a null KeyStore makes it use the platform's installed CAs,
         * so defaultTrustManager checks against the system store.
         */
        public MyTrustManager(X509TrustManager localTrustManager) throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            defaultTrustManager = chooseTrustManager(trustManagerFactory.getTrustManagers());
            this.localTrustManager = localTrustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // When both managers reject the chain, the exception the caller sees is the local
            // manager's, not the default one's.
            try {
                defaultTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException ce) {
                localTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }


    /**
     * Returns false without writing when key or value is empty; otherwise it appends the value's
     * bytes, keeping earlier content because of MODE_APPEND, and returns true.
     */
    private boolean save2Local(String key, String value) throws Exception {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return false;
        String fileName = "";
        FileOutputStream outStream = MyApplication.getInstance().getApplicationContext().openFileOutput(fileName, Context.MODE_APPEND);
        outStream.write(value.getBytes());
        outStream.close();
        return true;
    }

    /**
     * Returns an empty string for an empty key without touching storage; otherwise it reads the
     * whole file in 1024-byte chunks until read returns -1 and decodes the bytes with the
     * platform's default charset.
     */
    private String readLocal(String key) throws Exception {
        if (TextUtils.isEmpty(key)) return "";
        String fileName = "";
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        FileInputStream inStream = MyApplication.getInstance().getApplicationContext().openFileInput(fileName);
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toString();
    }
}
