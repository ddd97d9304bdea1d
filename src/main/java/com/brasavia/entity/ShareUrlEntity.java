/*
 * Pairs a share number with the share's link; the number starts as an empty string and the link as
 * null until set.
 */
package com.brasavia.entity;

import java.io.Serializable;

/**
 * 分享链接实体
 */
public class ShareUrlEntity implements Serializable{

    private String share_number = "";
    private String share_url;

    public String getShare_number() {
        return share_number;
    }

    public void setShare_number(String share_number) {
        this.share_number = share_number;
    }

    public String getShare_url() {
        return share_url;
    }

    public void setShare_url(String share_url) {
        this.share_url = share_url;
    }
}
