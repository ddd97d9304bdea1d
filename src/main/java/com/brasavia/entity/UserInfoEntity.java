/*
 * Read-only data for the current user. used_space and total_space are text and must be parsed
 * first; for example, "512" and "2048" give 512 / 2048 = 25% used.
 */
package com.brasavia.entity;

/**
 * 当前用户信息。used_space、total_space 为数字字符串。
 */
public class UserInfoEntity {
    private String name;
    private String avatar;
    private String used_space;
    private String total_space;

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getUsed_space() {
        return used_space;
    }

    public String getTotal_space() {
        return total_space;
    }
}
