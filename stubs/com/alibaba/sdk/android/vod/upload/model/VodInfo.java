// Stand-in for the VOD upload SDK's VodInfo: the video's title.
package com.alibaba.sdk.android.vod.upload.model;

public class VodInfo {
    private String title;

    public void setTitle(String title) {
        this.title = title;
    }
}
