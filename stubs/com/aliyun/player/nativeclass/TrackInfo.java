// Stand-in for the AliPlayer SDK's TrackInfo: one track of the media, its type and video size.
package com.aliyun.player.nativeclass;

public class TrackInfo {
    public enum Type { TYPE_VIDEO }

    private final int videoWidth;
    private final int videoHeight;

    public TrackInfo(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public Type getType() {
        return Type.TYPE_VIDEO;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /** The stand-in's tracks come from files and urls, which carry no VOD definition. */
    public String getVodDefinition() {
        return "";
    }
}
