// Stand-in for the recorder SDK's OnFrameCallBack: camera frame hooks the project implements.
// The stand-in camera makes no frames, so it never calls them.
package com.qu.preview.callback;

import android.hardware.Camera;

import java.util.List;

public interface OnFrameCallBack {
    Camera.Size onChoosePreviewSize(List<Camera.Size> sizes, Camera.Size preferred);

    void onFrameBack(byte[] bytes, int width, int height, Camera.CameraInfo info);

    void openFailed();
}
