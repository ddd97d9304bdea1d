/*
 * Plain holder for two header strings, systemflag and channelId, with a getter and setter each and
 * no other logic.
 */
package com.brasavia.okhttp;

public class HeaderParam {
    private String systemflag;
    private String channelId;

    public String getSystemflag() {
        return systemflag;
    }

    public void setSystemflag(String systemflag) {
        this.systemflag = systemflag;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }
}
