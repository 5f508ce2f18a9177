// Stand-in for the short-video SDK's VideoQuality: the qualities Dart may name.
package com.aliyun.svideo.sdk.external.struct.common;

public enum VideoQuality {
    SSD, HD, SD, LD, PD, EPD
}
