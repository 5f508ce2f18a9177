// Stand-in for the short-video SDK's CameraType: back and front camera, with the number that
// AliyunIRecorder.switchCamera() answers (0 back, 1 front).
package com.aliyun.svideo.sdk.external.struct.recorder;

public enum CameraType {
    BACK(0),
    FRONT(1);

    private final int type;

    CameraType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
