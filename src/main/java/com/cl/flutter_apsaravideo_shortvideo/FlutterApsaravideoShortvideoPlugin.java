/*
 * Registers the plugin's main method channel and three platform view factories, and answers two
 * queries about video files on that channel. getThumbnail takes the frame at time 0 of a local
 * video, writes it as a JPEG into a cache directory, adds it to the device's image store and
 * replies with the file path. getInfo replies with the video's duration. Any other method name is
 * answered notImplemented.
 */
package com.cl.flutter_apsaravideo_shortvideo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FlutterApsaravideoShortvideoPlugin implements MethodChannel.MethodCallHandler {
    private final PluginRegistry.Registrar registrar;

    private final VideoUploader uploader;

    /**
     * Registration uses the Registrar API: the plugin instance and each factory keep the
     * registrar, and the view type strings must match the ones requested from Dart.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "flutter_apsaravideo_shortvideo");
        channel.setMethodCallHandler(new FlutterApsaravideoShortvideoPlugin(registrar));

        registrar.platformViewRegistry().registerViewFactory("VideoRecordView", new VideoRecordViewFactory(registrar));
        registrar.platformViewRegistry().registerViewFactory("VideoPreviewView", new VideoPreviewViewFactory(registrar));
        registrar.platformViewRegistry().registerViewFactory("AliPlayView", new AliPlayViewFactory(registrar));
    }

    FlutterApsaravideoShortvideoPlugin(PluginRegistry.Registrar registrar) {
        this.registrar = registrar;
        // Each plugin instance gets one uploader, built from the same registrar.
        this.uploader = new VideoUploader(this.registrar);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getThumbnail")) {
            Map<String, Object> p = (Map<String, Object>) call.arguments;
            String videoPath = (String) p.get("videoPath");
            String cachePath = (String) p.get("cachePath");

            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(videoPath);
            // getFrameAtTime takes microseconds, so 0 means the start of the video.
            Bitmap bmp = mmr.getFrameAtTime(0);
            // A failed release is only logged. The bitmap has already been read, so saving still
            // goes ahead.
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            saveBmp2Cache(bmp, cachePath, result);
            return;
        } else if (call.method.equals("getInfo")) {
            Map<String, Object> p = (Map<String, Object>) call.arguments;

            final String videoPath = (String) p.get("videoPath");
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            retr.setDataSource(videoPath);
            String time = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);//时长,毫秒
            try {
                retr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The duration comes back as a string of milliseconds, and parseInt throws if it is
            // missing or not numeric.
            int durationTimeInMilliseconds = Integer.parseInt(time);

            Map<String, Object> rslt = new HashMap<>();
            rslt.put("durationMS", durationTimeInMilliseconds);
            result.success(rslt);
            return;
        }
        result.notImplemented();
    }

    private void saveBmp2Cache(Bitmap bmp, String cachePath, MethodChannel.Result result) {
        // The file name is the current time in milliseconds. A separator is added only when
        // cachePath lacks one, so both /tmp/c and /tmp/c/ give /tmp/c/123.JPEG at time 123.
        String fileName = System.currentTimeMillis() + ".JPEG";
        String filePath;
        if (cachePath.endsWith(File.separator)) {
            filePath = cachePath + fileName;
        } else {
            filePath = cachePath + File.separator + fileName;
        }

        File tFile = new File(filePath);
        if (tFile.exists()) {
            tFile.delete();
        }

        final Activity activity = this.registrar.activity();
        try (FileOutputStream fos = new FileOutputStream(tFile)) {
            // Encodes as JPEG at quality 90. When encoding fails, compress returns false and the
            // else branch runs.
            boolean success = bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            if (success) {
                fos.flush();
                fos.close();
                final String path = tFile.getAbsolutePath();

                // The saved file is also inserted into the MediaStore images, titled with the file
                // name. An exception here goes to the catch below and reports an error, even
                // though the file has already been written.
                MediaStore.Images.Media.insertImage(activity.getContentResolver(), path, fileName, null);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result.success(path);
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result.error("pictureError", "保存封面失败", "compress失败");
                    }
                });
            }
        } catch (Exception e) {
            // Any exception while opening, writing or inserting is reported as pictureError,
            // together with its localized message.
            final String msg = e.getLocalizedMessage();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    result.error("pictureError", "保存封面失败", msg);
                }
            });
        }
    }
}
