// Stand-in for the short-video SDK's recorder MediaInfo: the encoder settings of a recording.
package com.aliyun.svideo.sdk.external.struct.recorder;

import com.aliyun.svideo.sdk.external.struct.encoder.VideoCodecs;

public class MediaInfo {
    private int videoWidth;
    private int videoHeight;
    private VideoCodecs videoCodec;
    private int crf;
    private int fps;

    public void setVideoWidth(int videoWidth) { this.videoWidth = videoWidth; }

    public int getVideoWidth() { return videoWidth; }

    public void setVideoHeight(int videoHeight) { this.videoHeight = videoHeight; }

    public int getVideoHeight() { return videoHeight; }

    public void setVideoCodec(VideoCodecs videoCodec) { this.videoCodec = videoCodec; }

    public void setCrf(int crf) { this.crf = crf; }

    public void setFps(int fps) { this.fps = fps; }
}
