/*
 * Holds the details of one share: its link, title, type, creator name and creation date as
 * strings, a list of receivers and a constraint object. Receivers are stored as objects of the
 * inner ShareReceiver class, and getSharers joins their names into one display string.
 */
package com.brasavia.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class ShareDetail implements Serializable{

    private String share_url;
    private String share_title;
    private String share_type;
    private String share_creater_name;
    private String share_created_date;
    /**
     * Not initialised here; getSharers reads its size directly, so this list must be set before
     * that call.
     */
    private ArrayList<ShareReceiver> share_sharers;
    private ShareConstraintEntity share_constraint;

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

    public ArrayList<ShareReceiver> getShare_sharers() {
        return share_sharers;
    }

    public void setShare_sharers(ArrayList<ShareReceiver> share_sharers) {
        this.share_sharers = share_sharers;
    }

    public ShareConstraintEntity getShare_constraint() {
        return share_constraint;
    }

    public void setShare_constraint(ShareConstraintEntity share_constraint) {
        this.share_constraint = share_constraint;
    }

    /**
     * Joins each receiver's name in list order, putting the separator 、 between names but not
     * after the last one; for names A, B, C the result is A、B、C, for one name just that name, and
     * for an empty list an empty string.
     */
    public String getSharers(){
        String content = "";
        for (int i=0; i<share_sharers.size(); i++){
            content = content + share_sharers.get(i).getSharer_name();
            if (i!=share_sharers.size()-1){
                content = content + "、";
            }
        }
        return content;
    }


    /**
     * Non-static inner class, so each receiver instance belongs to an enclosing ShareDetail; it
     * carries a receiver's name, number and type as strings.
     */
    public class ShareReceiver implements Serializable{
        private String sharer_name;
        private String sharer_number;
        private String sharer_type;

        public String getSharer_name() {
            return sharer_name;
        }

        public void setSharer_name(String sharer_name) {
            this.sharer_name = sharer_name;
        }

        public String getSharer_number() {
            return sharer_number;
        }

        public void setSharer_number(String sharer_number) {
            this.sharer_number = sharer_number;
        }

        public String getSharer_type() {
            return sharer_type;
        }

        public void setSharer_type(String sharer_type) {
            this.sharer_type = sharer_type;
        }
    }
}
