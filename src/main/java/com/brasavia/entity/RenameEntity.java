/*
 * Setter-only rename request; OkHttpRequest.Builder.jsonContent turns such an object into JSON
 * through Gson, which reads the private fields directly.
 */
package com.brasavia.entity;

/**
 * 重命名请求
 */
public class RenameEntity {
    private String name;
    private String number;
    private String type;

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setType(String type) {
        this.type = type;
    }
}
