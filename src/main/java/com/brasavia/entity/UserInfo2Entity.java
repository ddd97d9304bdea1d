/*
 * One result of a user search. It is Serializable, so results can be passed between screens.
 * user_number, name and select have setters, while email and avatar only have getters.
 */
package com.brasavia.entity;

import java.io.Serializable;

/**
 * 用户搜索结果，select 只在本地使用
 */
public class UserInfo2Entity implements Serializable {
    private String user_number;
    private String name;
    private String email;
    private String avatar;
    /**
     * Starts false; it is used only on this device and is not part of the search result.
     */
    private boolean select;

    public String getUser_number() {
        return user_number;
    }

    public void setUser_number(String user_number) {
        this.user_number = user_number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatar() {
        return avatar;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
