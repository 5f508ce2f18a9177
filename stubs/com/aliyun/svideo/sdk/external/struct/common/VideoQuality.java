// Stand-in for the short-video SDK's VideoQuality: the quality the project names (hd).
package com.aliyun.svideo.sdk.external.struct.common;

public enum VideoQuality {
    HD
}
