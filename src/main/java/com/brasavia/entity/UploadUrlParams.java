/*
 * One key and value pair from upload_params. It has getters only, so the values come from a parser
 * that writes fields directly.
 */
package com.brasavia.entity;

import java.io.Serializable;

/**
 * upload_params 中的一项 {"key": ..., "value": ...}
 */
public class UploadUrlParams implements Serializable {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
