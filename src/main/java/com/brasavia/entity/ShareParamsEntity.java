/*
 * Collects the inputs for creating a share: a title, a type, a list of resource identifiers, a
 * list of target receiver numbers and a constraint object. The no-argument constructor fills both
 * lists and the constraint with empty objects, so callers can add to them through the getters
 * without null checks.
 */
package com.brasavia.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class ShareParamsEntity implements Serializable{

    private String share_title;
    private ArrayList<String> resource_list;
    private String share_type;
    private ArrayList<String> sharer_target_number;
    private ShareConstraintEntity share_constraint;

    /**
     * Title and type stay null until set; the list getters return the lists held here, so adding
     * to them changes this object.
     */
    public ShareParamsEntity(){
        resource_list = new ArrayList<>();
        sharer_target_number = new ArrayList<>();
        share_constraint = new ShareConstraintEntity();
    }

    public String getShare_title() {
        return share_title;
    }

    public void setShare_title(String share_title) {
        this.share_title = share_title;
    }

    public ArrayList<String> getResource_list() {
        return resource_list;
    }

    public void setResource_list(ArrayList<String> resource_list) {
        this.resource_list = resource_list;
    }

    public String getShare_type() {
        return share_type;
    }

    public void setShare_type(String share_type) {
        this.share_type = share_type;
    }

    public ArrayList<String> getSharer_target_number() {
        return sharer_target_number;
    }

    public void setSharer_target_number(ArrayList<String> sharer_target_number) {
        this.sharer_target_number = sharer_target_number;
    }

    public ShareConstraintEntity getShare_constraint() {
        return share_constraint;
    }

    public void setShare_constraint(ShareConstraintEntity share_constraint) {
        this.share_constraint = share_constraint;
    }
}
