/*
 * Callbacks the control view fires on button taps; the flash, timer and beauty ones carry the
 * already-stored value.
 */
package com.cl.app.videoflutter.views;

import com.cl.app.videoflutter.types.FlashMode;

public interface RecordControlViewDelegate {
    void onCameraSwitch();
    void onStartRecord();
    void onStopRecordClick();
    void onFlashModeChanged(FlashMode mode);
    void onTimerStateChanged(boolean isOn);
    void onBeautyStateChanged(boolean isOn);
    void onBackClick();
    void onTakePhoto();
}
