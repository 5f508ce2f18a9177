// Stand-in for the recorder SDK's AliyunIRecorder (a camera and encoder). It keeps every setting;
// a part runs from startRecording to stopRecording, its length measured on the clock, and is
// written as a small file beside the output path then set ("<output>.<n>.part", a line naming
// its length, size and camera, and "muted" when muted); finishRecording joins the parts into the
// output file. Pictures are solid bitmaps of the picture size. Callbacks come on the main looper.
package com.aliyun.recorder.supply;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.aliyun.common.utils.Size;
import com.aliyun.svideo.sdk.external.struct.common.VideoQuality;
import com.aliyun.svideo.sdk.external.struct.recorder.CameraType;
import com.aliyun.svideo.sdk.external.struct.recorder.FlashType;
import com.aliyun.svideo.sdk.external.struct.recorder.MediaInfo;
import com.qu.preview.callback.OnFrameCallBack;
import com.qu.preview.callback.OnTextureIdCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AliyunIRecorder {
    /** Error codes of the stand-in: a part or the output could not be written; no part to join. */
    public static final int ERROR_WRITE = -1;
    public static final int ERROR_NO_PART = -2;
    private static final int PROGRESS_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AliyunIClipManager clipManager = new AliyunIClipManager();
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (callback != null) callback.onProgress(SystemClock.uptimeMillis() - partStart);
            handler.postDelayed(this, PROGRESS_MS);
        }
    };
    private final Runnable maxDuration = new Runnable() {
        @Override
        public void run() {
            if (callback != null) callback.onMaxDuration();
            stopRecording();
        }
    };
    private RecordCallback callback;
    private SurfaceView displayView;
    private OnFrameCallBack frameCallBack;
    private OnTextureIdCallBack textureIdCallBack;
    private String outputPath;
    private MediaInfo mediaInfo = new MediaInfo();
    private VideoQuality videoQuality;
    private CameraType camera = CameraType.BACK;
    private FlashType light = FlashType.OFF;
    private int gop;
    private int bitrate;
    private int beautyLevel;
    private boolean beautyStatus;
    private boolean mute;
    private float zoom;
    private float exposure;
    private float focusX;
    private float focusY;
    private int focusMode;
    private int previewWidth;
    private int previewHeight;
    private int pictureWidth;
    private int pictureHeight;
    private boolean previewing;
    private long partStart = -1;
    private int partNumber;

    public void setDisplayView(SurfaceView view) { displayView = view; }

    /**
     * Only stored and never called: no frames are captured here, unlike the SDK's recorder, which
     * passes camera frames to it.
     */
    public void setOnFrameCallback(OnFrameCallBack callBack) { frameCallBack = callBack; }

    public void setOnTextureIdCallback(OnTextureIdCallBack callBack) { textureIdCallBack = callBack; }

    public void setRecordCallBack(RecordCallback callback) { this.callback = callback; }

    public AliyunIClipManager getClipManager() { return clipManager; }

    public void setOutputPath(String path) { outputPath = path; }

    public void setMediaInfo(MediaInfo info) { mediaInfo = info; }

    public void setVideoQuality(VideoQuality quality) { videoQuality = quality; }

    public void setVideoBitrate(int bitrate) { this.bitrate = bitrate; }

    public void setGop(int gop) { this.gop = gop; }

    public void setCamera(CameraType type) { camera = type; }

    /**
     * Always 2 in this stub, whatever the device has; the SDK's recorder reports the device's
     * camera count.
     */
    public int getCameraCount() { return 2; }

    /** Flips between back and front; answers the new camera's type number. */
    public int switchCamera() {
        camera = camera == CameraType.BACK ? CameraType.FRONT : CameraType.BACK;
        return camera.getType();
    }

    /**
     * Only stored: no torch is lit, unlike the SDK's recorder, which sets the camera flash.
     */
    public void setLight(FlashType type) { light = type; }

    public void setZoom(float zoom) { this.zoom = zoom; }

    public void setExposureCompensationRatio(float ratio) { exposure = ratio; }

    public void setFocus(float x, float y) {
        focusX = x;
        focusY = y;
    }

    public void setFocusMode(int mode) { focusMode = mode; }

    public void setMute(boolean mute) { this.mute = mute; }

    public void setBeautyLevel(int level) { beautyLevel = level; }

    public void setBeautyStatus(boolean on) { beautyStatus = on; }

    public void resizePreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    /** The stand-in camera lists no picture sizes: callers fall back to a Size of their own. */
    public List<Camera.Size> getSupportedPictureSize() { return new ArrayList<>(); }

    public void setPictureSize(Camera.Size size) {
        pictureWidth = size.width;
        pictureHeight = size.height;
    }

    public void setPictureSize(Size size) {
        pictureWidth = size.width;
        pictureHeight = size.height;
    }

    /**
     * Only a flag: no camera is opened and nothing appears in the display view, unlike the SDK's
     * recorder, which starts the camera preview.
     */
    public void startPreview() { previewing = true; }

    public void stopPreview() { previewing = false; }

    public void startRecording() {
        if (partStart >= 0) {
            return;
        }
        partStart = SystemClock.uptimeMillis();
        handler.postDelayed(progress, PROGRESS_MS);
        if (clipManager.getMaxDuration() > 0) {
            handler.postDelayed(maxDuration, Math.max(0, clipManager.getMaxDuration() - clipManager.getDuration()));
        }
    }

    public void stopRecording() {
        if (partStart < 0) {
            return;
        }
        final long duration = SystemClock.uptimeMillis() - partStart;
        partStart = -1;
        handler.removeCallbacks(progress);
        handler.removeCallbacks(maxDuration);
        String path = outputPath + "." + (++partNumber) + ".part";
        String line = "part " + partNumber + ": " + duration + " ms, " + mediaInfo.getVideoWidth() + "x"
                + mediaInfo.getVideoHeight() + ", " + camera + " camera" + (mute ? ", muted" : "") + "\n";
        final boolean valid = duration > 0;
        try {
            if (valid) {
                Files.write(new File(path).toPath(), line.getBytes(StandardCharsets.UTF_8));
                clipManager.addPart(path, (int) duration);
            }
        } catch (IOException e) {
            post(() -> callback.onError(ERROR_WRITE));
            return;
        }
        post(() -> callback.onComplete(valid, duration));
    }

    /** Joins the parts into the output file; answers 0, or an error code (also told to onError). */
    public int finishRecording() {
        List<String> parts = clipManager.getVideoPathList();
        int code = parts.isEmpty() ? ERROR_NO_PART : 0;
        if (code == 0) {
            try (FileOutputStream out = new FileOutputStream(outputPath)) {
                for (String part : parts) {
                    Files.copy(new File(part).toPath(), out);
                }
            } catch (IOException e) {
                new File(outputPath).delete();
                code = ERROR_WRITE;
            }
        }
        final int result = code;
        post(() -> {
            if (result == 0) {
                callback.onFinish(outputPath);
            } else {
                callback.onError(result);
            }
        });
        return result;
    }

    public void takePicture(boolean needBitmap) {
        takePhoto(needBitmap);
    }

    /** Answers onPictureBack with a solid bitmap of the picture size (the video size if unset). */
    public void takePhoto(boolean needBitmap) {
        int width = pictureWidth > 0 ? pictureWidth : Math.max(1, mediaInfo.getVideoWidth());
        int height = pictureHeight > 0 ? pictureHeight : Math.max(1, mediaInfo.getVideoHeight());
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(camera == CameraType.BACK ? Color.DKGRAY : Color.LTGRAY);
        post(() -> callback.onPictureBack(bitmap));
    }

    public void destroy() {
        partStart = -1;
        previewing = false;
        handler.removeCallbacks(progress);
        handler.removeCallbacks(maxDuration);
    }

    private void post(final Runnable call) {
        handler.post(() -> {
            if (callback != null) call.run();
        });
    }
}
