/*
 * Connects a Flutter method channel to an Alibaba VOD upload client for one video at a time. Calls
 * from Dart set the file and credentials, then start, pause, resume or stop the client. The inner
 * callback sends client events back to Dart over the same channel, posting each one to the UI
 * thread. The stored auth and address are read only when the client reports a start, so
 * setUploadVideo has to run before start.
 */
package com.cl.flutter_apsaravideo_shortvideo;

import android.app.Activity;

import com.alibaba.sdk.android.vod.upload.VODUploadCallback;
import com.alibaba.sdk.android.vod.upload.VODUploadClient;
import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class VideoUploader implements MethodChannel.MethodCallHandler {
    private final Activity activity;
    private final MethodChannel channel;
    private final VODUploadClient uploadClient;
    private final UploadClientCallback uploadCallback;
    /**
     * The method-channel handlers write these three fields and onUploadStarted reads them, so each
     * new auth has to be stored here before the next start.
     */
    private String currentUploadAuth;
    private String currentUploadAddress;
    private String currentFilePath;

    VideoUploader(PluginRegistry.Registrar registrar) {
        activity = registrar.activity();
        uploadCallback = new UploadClientCallback();
        uploadClient = new VODUploadClientImpl(registrar.activity().getApplicationContext());
        // The callback is registered before the channel handler is attached, so no Dart call can
        // reach a client that has not been initialised.
        uploadClient.init(uploadCallback);
        channel = new MethodChannel(registrar.messenger(), "flutter_apsaravideo_shortvideo_uploader");
        channel.setMethodCallHandler(this);

    }

    public void setUploadVideo(Map<String, Object> videoUploadInfo) {
        // The file list is cleared first, so calling this twice replaces the earlier file instead
        // of queueing a second one.
        uploadClient.clearFiles();
        // Each value is cast directly: a missing key gives null, and a value that is not a String
        // throws ClassCastException.
        currentFilePath = (String) videoUploadInfo.get("filePath");
        currentUploadAuth = (String) videoUploadInfo.get("uploadAuth");
        currentUploadAddress = (String) videoUploadInfo.get("uploadAddress");

        VodInfo info = new VodInfo();
        info.setTitle((String) videoUploadInfo.get("title"));
        uploadClient.addFile(currentFilePath, info);

    }

    /**
     * The new auth is also stored, so a later onUploadStarted passes the refreshed token instead
     * of the expired one.
     */
    public void resumeWithAuth(String auth) {
        currentUploadAuth = auth;
        uploadClient.resumeWithAuth(auth);
    }

    public void start() {
        uploadClient.start();
    }

    public void stop() {
        uploadClient.stop();
    }

    public void pause() {
        uploadClient.pause();
    }

    public void resume() {
        uploadClient.resume();
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Every handled branch replies true as soon as the client call returns, and the upload's
        // real outcome reaches Dart later through the callback events.
        if (call.method.equals("setUploadVideo")) {
            // The arguments must be a map with the keys filePath, uploadAuth, uploadAddress and
            // title.
            setUploadVideo((Map<String, Object>) call.arguments);
            result.success(true);
        } else if (call.method.equals("start")) {
            start();
            result.success(true);
        } else if (call.method.equals("stop")) {
            stop();
            result.success(true);
        } else if (call.method.equals("pause")) {
            pause();
            result.success(true);
        } else if (call.method.equals("resume")) {
            resume();
            result.success(true);
        } else if (call.method.equals("clearUpload")) {
            // Only the file list is cleared; the stored auth, address and path stay until the next
            // setUploadVideo.
            uploadClient.clearFiles();
            result.success(true);
        } else if (call.method.equals("resumeWithAuth")) {
            resumeWithAuth((String) call.arguments);
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Each event builds its payload on the thread that raised it, then posts invokeMethod to the
     * activity's UI thread for Dart.
     */
    private class UploadClientCallback extends VODUploadCallback {

        @Override
        public void onUploadSucceed(final UploadFileInfo info) {
            // The map is filled before posting, so the runnable only captures a finished, final
            // payload.
            final Map<String, String> rslt = new HashMap<>();
            rslt.put("filePath", info.getFilePath());


            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod("onUploadSucceed", rslt);
                }
            });
        }

        @Override
        public void onUploadFailed(final UploadFileInfo info, final String code, final String msg) {
            final Map<String, String> rslt = new HashMap<>();
            rslt.put("filePath", info.getFilePath());
            rslt.put("code", code);
            rslt.put("msg", msg);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod("onUploadFailed", rslt);
                }
            });
        }

        @Override
        public void onUploadProgress(final UploadFileInfo info, final long uploadedSize, final long totalSize) {
            final Map<String, Object> rslt = new HashMap<>();
            rslt.put("filePath", info.getFilePath());
            // Sizes are sent as raw longs, and Dart works out the progress itself: 512 uploaded of
            // 2048 total is 25%.
            rslt.put("uploadedSize", uploadedSize);
            rslt.put("totalSize", totalSize);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod("onUploadProgress", rslt);
                }
            });
        }

        @Override
        public void onUploadTokenExpired() {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod("onUploadTokenExpired", null);
                }
            });

        }

        @Override
        public void onUploadRetry(final String code, final String message) {


            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod("onUploadRetry", null);
                }
            });

        }

        @Override
        public void onUploadRetryResume() {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod("onUploadRetryResume", null);
                }
            });
        }

        @Override
        public void onUploadStarted(final UploadFileInfo info) {
            final Map<String, String> rslt = new HashMap<>();
            rslt.put("filePath", info.getFilePath());

            // Hand the stored upload credentials to the client for the file that is starting
            uploadClient.setUploadAuthAndAddress(info, currentUploadAuth, currentUploadAddress);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod("onUploadStarted", rslt);
                }
            });
        }
    }


}
