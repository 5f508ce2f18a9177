// Stand-in for the short-video SDK's FlashType: the camera light modes the project sets.
package com.aliyun.svideo.sdk.external.struct.recorder;

public enum FlashType {
    ON,
    OFF,
    AUTO,
    TORCH
}
