/*
 * Read-only holder for the auth token, the refresh token and the storage backend name returned
 * after login or refresh; it has getters only.
 */
package com.brasavia.entity;

/**
 * 登录/刷新 token 解密后的结果
 */
public class LoginInfoEntity {
    private String x_auth_token;
    private String refresh_token;
    /**
     * "MOSS" 或 "OpenStack"
     */
    private String storage;

    public String getX_auth_token() {
        return x_auth_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getStorage() {
        return storage;
    }
}
