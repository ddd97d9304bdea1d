/*
 * Pairs a resource number with a resource type, both set together through the only constructor and
 * changeable later through setters.
 */
package com.brasavia.entity;

import java.io.Serializable;

/**
 * 分享文件实体
 */
public class ShareFileEntity implements Serializable{

    /**
     * The empty-string initializer is always replaced by the constructor argument, which may
     * itself be null.
     */
    private String resource_number = "";
    private String resource_type;

    public ShareFileEntity(String resource_number, String resource_type) {
        this.resource_number = resource_number;
        this.resource_type = resource_type;
    }

    public String getResource_number() {
        return resource_number;
    }

    public void setResource_number(String resource_number) {
        this.resource_number = resource_number;
    }

    public String getResource_type() {
        return resource_type;
    }

    public void setResource_type(String resource_type) {
        this.resource_type = resource_type;
    }
}
