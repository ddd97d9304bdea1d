/*
 * Carries only an upload token, as a single settable string with no other state.
 */
package com.brasavia.entity;

import java.io.Serializable;

public class UploadFinishParams implements Serializable{

    private String upload_token;

    public String getUpload_token() {
        return upload_token;
    }

    public void setUpload_token(String upload_token) {
        this.upload_token = upload_token;
    }
}
