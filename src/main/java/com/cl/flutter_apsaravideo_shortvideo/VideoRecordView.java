/*
 * Hosts an Aliyun short-video recorder as a Flutter platform view, pairing a SurfaceView preview
 * with a method channel whose name carries the view id. The constructor parses the creation params
 * into RecordOptions, then initSDK builds the recorder and pushes the options into it, and getView
 * starts the preview on its first call. Dart calls arrive in onMethodCall, which stores the new
 * value in RecordOptions and re-applies it through the matching setter, while recorder callbacks
 * go back to Dart on the UI thread over the same channel. dispose releases audio focus and the
 * recorder, and a null surfaceView marks it as done.
 */
package com.cl.flutter_apsaravideo_shortvideo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.aliyun.recorder.AliyunRecorderCreator;
import com.aliyun.recorder.supply.AliyunIClipManager;
import com.aliyun.recorder.supply.AliyunIRecorder;
import com.aliyun.recorder.supply.RecordCallback;
import com.aliyun.svideo.sdk.external.struct.common.VideoQuality;
import com.aliyun.svideo.sdk.external.struct.encoder.VideoCodecs;
import com.aliyun.svideo.sdk.external.struct.recorder.CameraType;
import com.aliyun.svideo.sdk.external.struct.recorder.FlashType;
import com.aliyun.svideo.sdk.external.struct.recorder.MediaInfo;
import com.qu.preview.callback.OnFrameCallBack;
import com.qu.preview.callback.OnTextureIdCallBack;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also a VideoRelateView, whose start and stop hooks are driven by audio focus changes and whose
 * galleryPath decides where recordings and pictures are written.
 */
public class VideoRecordView extends VideoRelateView implements PlatformView, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {


    private Context context;
    private BinaryMessenger messenger;
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    /**
     * Current settings; each setter below reads from here, so a Dart call updates this object
     * first and then re-applies it.
     */
    private RecordOptions options;

    private int id;

    private SurfaceView surfaceView;
    private AliyunIRecorder recorder;

    /**
     * Guards getView so the preview is started once even if the platform asks for the view
     * repeatedly.
     */
    private boolean isPreviewing = false;

    /**
     * Reply held open for a pending takePicture until the recorder hands back a bitmap; only one
     * is kept, so a second call before then replaces it.
     */
    private MethodChannel.Result takePictureResult;


    public VideoRecordView(Activity activity, Context context, BinaryMessenger messenger, int id, Map<String, Object> params) {
        this.options = new RecordOptions(params);
        // savePath must be set before initSDK runs, because the output path there is built from
        // galleryPath.
        if (params.containsKey("savePath")) {
            this.savePath = (String) params.get("savePath");
        }
        // activity is needed before initSDK, which reads the display size in setMediaInfo and
        // posts callbacks with runOnUiThread.
        this.activity = activity;
        this.context = context;
        this.messenger = messenger;
        this.id = id;

        // Channel names carry the platform view id, so the Dart side must open "VideoView_<id>"
        // and "VideoViewEvent_<id>" to reach this instance.
        methodChannel = new MethodChannel(messenger, "VideoView_" + id);
        methodChannel.setMethodCallHandler(this);

        eventChannel = new EventChannel(messenger, "VideoViewEvent_" + id);
        eventChannel.setStreamHandler(this);

        // The surface must exist first, because initSDK hands it to the recorder as its display
        // view.
        initView();
        initSDK();
    }

    void initView() {
        surfaceView = new SurfaceView(context);
    }

    void initSDK() {
        recorder = AliyunRecorderCreator.getRecorderInstance(context);

        recorder.setDisplayView(surfaceView);
        recorder.setOnFrameCallback(new OnFrameCallBack() {
            @Override
            public Camera.Size onChoosePreviewSize(List<Camera.Size> list, Camera.Size size) {
                return null;
            }

            @Override
            public void onFrameBack(byte[] bytes, int width, int height, Camera.CameraInfo cameraInfo) {

            }

            @Override
            public void openFailed() {

            }
        });
        // Both texture callbacks return the incoming texture id unchanged, so frames pass through
        // without extra processing.
        recorder.setOnTextureIdCallback(new OnTextureIdCallBack() {
            @Override
            public int onTextureIdBack(int texture, int width, int height, float[] floats) {
                return texture;
            }

            @Override
            public int onScaledIdBack(int texture, int width, int height, float[] floats) {
                return texture;
            }

            @Override
            public void onTextureDestroyed() {

            }
        });


        // Duration limits come from the options in milliseconds, 5000 and 30000 by default,
        // narrowed to int.
        AliyunIClipManager clipManager = recorder.getClipManager();
        clipManager.setMinDuration((int) options.minDurationMS);
        clipManager.setMaxDuration((int) options.maxDurationMS);

        // The output file is named by the current time in milliseconds, e.g.
        // "<galleryPath>/1700000000000.mp4".
        String filePath = galleryPath() + File.separator + (System.currentTimeMillis()) + ".mp4";
        recorder.setOutputPath(filePath);
        setMediaInfo();
        setVideoQuality();
        recorder.setCamera(options.cameraType);
        setGop();

        setBeautyLevel();
        setBeautyStatus();
        setLight();
        setExposureCompensationRatio();
        // Focus mode is fixed at 0 here, and no method call changes it.
        recorder.setFocusMode(0);
        setVideoBitrate();
        setZoom();
        setMute();

        // Audio focus is requested as soon as the recorder is set up; a later loss of focus calls
        // stop, which stops recording.
        requestAudioFocus();

        recorder.setRecordCallBack(new RecordCallback() {
            @Override
            public void onFinish(final String filePath) {
                Log.d("FlutterApsaraVideo", "onFinish: " + filePath);
                // Channel messages must be sent from the platform main thread, so each callback
                // that talks to Dart hops there first.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> map = new HashMap<>();
                        map.put("filePath", filePath);
                        methodChannel.invokeMethod("onFinish", map);
                    }
                });
            }

            @Override
            public void onProgress(long duration) {

            }

            @Override
            public void onMaxDuration() {
                Log.d("FlutterApsaraVideo", "onMaxDuration");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        methodChannel.invokeMethod("onMaxDuration", null);
                    }
                });
            }

            @Override
            public void onError(final int errorCode) {
                Log.d("FlutterApsaraVideo", "onError" + errorCode);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        methodChannel.invokeMethod("onError", errorCode);
                    }
                });
            }

            @Override
            public void onInitReady() {
                Log.d("FlutterApsaraVideo", "onInitReady");
            }

            @Override
            public void onDrawReady() {
                Log.d("FlutterApsaraVideo", "onDrawReady");
            }

            @Override
            public void onPictureBack(Bitmap bitmap) {
                Log.d("FlutterApsaraVideo", "onPictureBack");
                // Saving and answering Dart happen in saveBmp2Gallery; the stored reply is then
                // cleared so it is answered only once.
                saveBmp2Gallery(bitmap, takePictureResult);
                takePictureResult = null;
            }

            @Override
            public void onPictureDataBack(byte[] bytes) {
                Log.d("FlutterApsaraVideo", "onPictureDataBack");
            }

            @Override
            public void onComplete(boolean validVideo, long clipDuration) {
                Log.d("FlutterApsaraVideo", "onComplete: " + validVideo + "," + clipDuration);
                // Uses the clip manager's total duration over all parts, not clipDuration of this
                // part, and compares it with the minimum.
                int duration = recorder.getClipManager().getDuration();
                int minDuration = recorder.getClipManager().getMinDuration();
                boolean durationIsOk = duration >= minDuration;

                final Map<String, Object> map = new HashMap<>();
                // Example: with the default 5000 ms minimum and a total of 3200 ms, validClip is
                // false even when the SDK reports the part as valid.
                map.put("validClip", validVideo && durationIsOk);
                map.put("duration", duration);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        methodChannel.invokeMethod("onComplete", map);
                    }
                });
            }
        });
    }

    @Override
    public View getView() {
        // The first call makes the surface visible, starts the preview and keeps the screen on;
        // later calls just return the same view.
        if (!isPreviewing) {
            isPreviewing = true;
            surfaceView.setVisibility(View.VISIBLE);
            recorder.startPreview();
            surfaceView.setKeepScreenOn(true);
        }
        return surfaceView;
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each setter branch casts the arguments to the type the Dart side must send; a different
        // type throws a ClassCastException.
        if (call.method.equals("setVideoSize")) {
            options.videoSize = (int) call.arguments;
            setMediaInfo();
        } else if (call.method.equals("setEncodeMode")) {
            options.encodeMode = (String) call.arguments;
            setMediaInfo();
        } else if (call.method.equals("setGop")) {
            options.gop = (int) call.arguments;
            setGop();
        } else if (call.method.equals("setVideoQuality")) {
            // Strings such as "hd" are upper-cased to match the VideoQuality constant name; an
            // unknown name throws IllegalArgumentException.
            options.quality = VideoQuality.valueOf(((String) call.arguments).toUpperCase());
            setVideoQuality();
        } else if (call.method.equals("setBeautyValue")) {
            options.beautyValue = (int) call.arguments;
            setBeautyLevel();
        } else if (call.method.equals("setBeautyEnable")) {
            options.beautyEnable = (boolean) call.arguments;
            setBeautyStatus();
        } else if (call.method.equals("switchCamera")) {
            switchCamera();
        } else if (call.method.equals("setMute")) {
            options.mute = (boolean) call.arguments;
            setMute();
        } else if (call.method.equals("setBitrate")) {
            options.bitrate = (int) call.arguments;
            setVideoBitrate();
        } else if (call.method.equals("setExposureValue")) {
            // Read as Number so both int and double values from Dart are accepted.
            options.exposureValue = ((Number) call.arguments).floatValue();
            setExposureCompensationRatio();
        } else if (call.method.equals("setFps")) {
            options.fps = (int) call.arguments;
            setMediaInfo();
        } else if (call.method.equals("setZoomFactor")) {
            options.zoomFactor = ((Number) call.arguments).floatValue();
            setZoom();
        } else if (call.method.equals("setLight")) {
            options.lightType = FlashType.valueOf(((String) call.arguments).toUpperCase());
            setLight();
        } else if (call.method.equals("startRecording")) {
            startRecording();
        } else if (call.method.equals("stopRecording")) {
            stopRecording();
        } else if (call.method.equals("finishRecording")) {
            finishRecording();
        } else if (call.method.equals("abandonAudioFocus")) {
            abandonAudioFocus();
        } else if (call.method.equals("requestAudioFocus")) {
            requestAudioFocus();
        }else if (call.method.equals("setFocus")) {
            setFocus(call);
        } else if (call.method.equals("getDuration")) {
            // Query methods answer with their value and return early, skipping the generic
            // success(true) at the end.
            result.success(getDuration());
            return;
        } else if (call.method.equals("getPartCount")) {
            result.success(getPartCount());
            return;
        } else if (call.method.equals("deletePart")) {
            deletePart(call);
        } else if (call.method.equals("deleteAllPart")) {
            deleteAllPart();
        } else if (call.method.equals("getVideoPathList")) {
            result.success(getVideoPathList());
            return;
        } else if (call.method.equals("takePicture")) {
            // The result is answered once the picture has been saved
            takePicture(result);
            return;
        } else if (call.method.equals("destroy")) {
            // After this, other calls would reach a destroyed recorder; dispose also detaches this
            // handler, so no further calls come in.
            dispose();
        }
        // Every other branch, and any method name not matched above, is answered with true.
        result.success(true);
    }

    /**
     * Nothing is sent on the event channel; all notifications to Dart go through
     * methodChannel.invokeMethod instead.
     */
    @Override
    public void onListen(Object o, EventChannel.EventSink eventSink) {

    }

    @Override
    public void onCancel(Object o) {

    }

    @Override
    public void dispose() {
        // Dart's destroy already tore the view down; the platform's dispose that follows does
        // nothing.
        if (surfaceView == null) {
            return;
        }
        abandonAudioFocus();

        surfaceView.setKeepScreenOn(false);
        methodChannel.setMethodCallHandler(null);

        recorder.stopPreview();
        recorder.destroy();
        recorder.setRecordCallBack(null);
        recorder.setDisplayView(null);
        recorder.setOnFrameCallback(null);
        recorder.setOnTextureIdCallback(null);

        surfaceView = null;
        context = null;
        messenger = null;
    }

    /**
     * Width is the configured size and height follows the screen's aspect ratio with integer
     * division, e.g. 720 on a 1080x2340 screen gives 720*2340/1080 = 1560.
     */
    void setMediaInfo() {
        int videoWidth = options.videoSize;
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        int videoHeight = videoWidth * point.y / point.x;

        // Only the exact string "hard" selects the hardware encoder; any other value falls back to
        // the software one.
        VideoCodecs videoCodecs = options.encodeMode.equals("hard") ? VideoCodecs.H264_HARDWARE : VideoCodecs.H264_SOFT_FFMPEG;
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.setVideoWidth(videoWidth);
        mediaInfo.setVideoHeight(videoHeight);
        mediaInfo.setVideoCodec(videoCodecs);
        mediaInfo.setCrf(25);
        // The default fps of -1 leaves the recorder's own frame rate untouched.
        if (options.fps > 0) {
            mediaInfo.setFps(options.fps);
        }
        recorder.setMediaInfo(mediaInfo);
    }

    void setVideoQuality() {
        if (options.quality != null) {
            recorder.setVideoQuality(options.quality);
        }
    }

    void setVideoBitrate() {
        // Values outside 200000 to 20000000 are ignored, so the default of -1 keeps the recorder's
        // own bitrate.
        if (options.bitrate >= 200000 && options.bitrate <= 20000000) {
            recorder.setVideoBitrate(options.bitrate);
        }
    }

    void setGop() {
        if (options.gop > 0) {
            recorder.setGop(options.gop);
        }
    }

    void switchCamera() {
        // A result of 0 is recorded as the back camera and anything else as the front, keeping
        // cameraType in step with the recorder.
        int switchResoult = recorder.switchCamera();
        if (switchResoult == 0) {
            options.cameraType = CameraType.BACK;
        } else {
            options.cameraType = CameraType.FRONT;
        }
    }

    void setLight() {
        recorder.setLight(options.lightType);
    }

    void setZoom() {
        // The factor in -1..1 is scaled to -100..100 before being passed on; the default -1
        // therefore sends -100.
        if (options.zoomFactor >= -1 && options.zoomFactor <= 1) {
            recorder.setZoom(options.zoomFactor * 100);
        }
    }

    void setExposureCompensationRatio() {
        // Only ratios from 0 to 1 are applied; the default 0.5 is inside that range.
        if (options.exposureValue >= 0 && options.exposureValue <= 1) {
            recorder.setExposureCompensationRatio(options.exposureValue);
        }
    }

    void setFocus(MethodCall call) {
        // Both ratios are read as Number so Dart ints and doubles work; a missing key throws
        // NullPointerException.
        float xRatio = ((Number) call.argument("xRatio")).floatValue();
        float yRatio = ((Number) call.argument("yRatio")).floatValue();
        recorder.setFocus(xRatio, yRatio);
    }

    void setMute() {
        recorder.setMute(options.mute);
    }

    int getDuration() {
        return recorder.getClipManager().getDuration();
    }

    int getPartCount() {
        return recorder.getClipManager().getPartCount();
    }

    void deletePart(MethodCall call) {
        // With no argument the clip manager's no-argument deletePart is used; otherwise the
        // argument is passed on as an Integer index.
        if (call.arguments == null) {
            recorder.getClipManager().deletePart();
        } else {
            recorder.getClipManager().deletePart((Integer) call.arguments);
        }
    }

    void deleteAllPart() {
        recorder.getClipManager().deleteAllPart();
    }

    List<String> getVideoPathList() {
        return recorder.getClipManager().getVideoPathList();
    }

    void setBeautyLevel() {
        // Values outside 0..100 are ignored; the default is 80.
        if (options.beautyValue >= 0 && options.beautyValue <= 100) {
            recorder.setBeautyLevel(options.beautyValue);
        }
    }

    void setBeautyStatus() {
        recorder.setBeautyStatus(options.beautyEnable);
    }

    void startRecording() {
        recorder.startRecording();
    }

    void stopRecording() {
        recorder.stopRecording();
    }

    void finishRecording() {
        recorder.finishRecording();
    }

    void takePicture(MethodChannel.Result result) {
        // The reply is not answered here; onPictureBack answers it after saving the bitmap.
        this.takePictureResult = result;
        recorder.takePicture(true);
    }

    @Override
    void start() {
    }

    @Override
    void stop() {
        recorder.stopRecording();
    }

    /**
     * Creation params with defaults, kept mutable so method calls can overwrite fields and
     * re-apply them.
     */
    static class RecordOptions {
        int videoSize;
        String encodeMode;
        int gop;
        VideoQuality quality;
        int beautyValue;
        boolean beautyEnable;
        long maxDurationMS;
        long minDurationMS;
        CameraType cameraType;
        int bitrate;
        float exposureValue;
        int fps;
        boolean mute;
        float zoomFactor;
        FlashType lightType;

        RecordOptions(Map<String, Object> params) {
            videoSize = getOption("videoSize", params, 720);
            encodeMode = getOption("encodeMode", params, "soft");
            gop = getOption("gop", params, 5);
            String videoQuality = getOption("videoQuality", params, "hd");
            // The quality and light strings must match enum names once upper-cased, otherwise
            // construction throws IllegalArgumentException.
            quality = VideoQuality.valueOf(videoQuality.toUpperCase());
            beautyValue = getOption("beautyValue", params, 80);
            beautyEnable = getOption("beautyEnable", params, false);
            maxDurationMS = getOption("maxDurationMs", params, 30 * 1000);
            minDurationMS = getOption("minDurationMs", params, 5 * 1000);
            String cameraTypeString = getOption("cameraType", params, "back");
            // Any camera string other than "back" selects the front camera.
            if (cameraTypeString.equals("back")) {
                cameraType = CameraType.BACK;
            } else {
                cameraType = CameraType.FRONT;
            }
            bitrate = getOption("bitrate", params, -1);
            // exposureValue and zoomFactor are read as Number and converted, so ints or doubles
            // from Dart both work.
            exposureValue = getOption("exposureValue", params, (Number) 0.5).floatValue();
            fps = getOption("fps", params, -1);
            mute = getOption("mute", params, false);
            zoomFactor = getOption("zoomFactor", params, (Number) (-1)).floatValue();
            String lightTypeString = getOption("lightType", params, "auto");
            lightType = FlashType.valueOf(lightTypeString.toUpperCase());
        }

        /**
         * The value is cast unchecked and not converted, so the fallback sets the type the caller
         * expects; a stored value of another boxed type fails when it is unboxed.
         */
        private <T> T getOption(String key, Map<String, Object> params, T fallback) {
            if (params.containsKey(key)) {
                T value = (T) params.get(key);
                return value;
            }
            return fallback;
        }
    }
}
