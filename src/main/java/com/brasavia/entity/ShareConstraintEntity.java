/*
 * Extraction password and expiry for a share. It is Serializable, so it can be passed between
 * screens in an Intent.
 */
package com.brasavia.entity;

import java.io.Serializable;

/**
 * 分享限制：提取密码、有效期（"yyyy-MM-dd" 或空）
 */
public class ShareConstraintEntity implements Serializable {
    private String password;
    /**
     * Either "yyyy-MM-dd" text or empty; nothing here parses or checks it.
     */
    private String date;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
