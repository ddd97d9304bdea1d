/*
 * Describes one share received by the current user: its number, link, title, type, creator name
 * and creation date, plus a single receiver held in the inner ShareReceiver class. A selection
 * flag, false by default, sits beside the share data so a list entry can be marked as chosen.
 */
package com.brasavia.entity;

import java.io.Serializable;

public class ShareToMeEntity implements Serializable{
    private String share_number;
    private String share_url;
    private String share_title;
    private String share_type;
    private String share_creater_name;
    private String share_created_date;
    private boolean select = false;  // 是否选中

    /**
     * Holds one ShareReceiver object rather than a list, unlike the field of the same name in
     * ShareDetail.
     */
    private ShareReceiver share_sharers;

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

    public String getShare_title() {
        return share_title;
    }

    public void setShare_title(String share_title) {
        this.share_title = share_title;
    }

    public String getShare_type() {
        return share_type;
    }

    public void setShare_type(String share_type) {
        this.share_type = share_type;
    }

    public String getShare_creater_name() {
        return share_creater_name;
    }

    public void setShare_creater_name(String share_creater_name) {
        this.share_creater_name = share_creater_name;
    }

    public String getShare_created_date() {
        return share_created_date;
    }

    public void setShare_created_date(String share_created_date) {
        this.share_created_date = share_created_date;
    }

    public ShareReceiver getShare_sharers() {
        return share_sharers;
    }

    public void setShare_sharers(ShareReceiver share_sharers) {
        this.share_sharers = share_sharers;
    }

    public boolean isSelect() {
        return select;
    }

    /**
     * Changing this flag touches none of the share fields.
     */
    public void setSelect(boolean select) {
        this.select = select;
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing ShareToMeEntity. Like
     * ShareDetail's receiver class, it implements Serializable.
     */
    public class ShareReceiver implements Serializable{
        /**
         * Same three string fields as ShareDetail's receiver, yet the two inner classes are
         * distinct types, so an object of one cannot be assigned to the other. Because this class
         * is non-static, serializing a receiver also writes its enclosing ShareToMeEntity through
         * the hidden outer reference.
         */
        private String sharer_name;
        private String sharer_number;
        private String sharer_type;

        public String getSharer_type() {
            return sharer_type;
        }

        public void setSharer_type(String sharer_type) {
            this.sharer_type = sharer_type;
        }

        public String getSharer_number() {
            return sharer_number;
        }

        public void setSharer_number(String sharer_number) {
            this.sharer_number = sharer_number;
        }

        public String getSharer_name() {
            return sharer_name;
        }

        public void setSharer_name(String sharer_name) {
            this.sharer_name = sharer_name;
        }
    }

}
