// Stand-in for the short-video SDK's VideoCodecs: the two encoders the project picks from.
package com.aliyun.svideo.sdk.external.struct.encoder;

public enum VideoCodecs {
    H264_HARDWARE,
    H264_SOFT_FFMPEG
}
