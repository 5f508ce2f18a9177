/*
 * Shared base for the plugin's views, giving them a save directory, saving of bitmaps as JPEG
 * files added to the system gallery, and audio focus handling. Subclasses provide start and stop,
 * which the focus listener calls when focus is gained or lost, and must set activity before using
 * any of the helpers here.
 */
package com.cl.flutter_apsaravideo_shortvideo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Environment;
import android.provider.MediaStore;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;

public abstract class VideoRelateView {
    abstract void start();

    abstract void stop();

    String savePath;

    public static final String pictureError = "pictureError";
    Activity activity;

    /**
     * Returns savePath when one was given, otherwise the DCIM/Camera folder on external storage.
     */
    public String galleryPath() {
        if (savePath != null) {
            return savePath;
        }
        String pathDir = Environment.getExternalStorageDirectory() + File.separator + "DCIM" + File.separator + "Camera";
        return pathDir;
    }

    public void saveBmp2Gallery(final Bitmap bmp, final MethodChannel.Result result) {
        // The file is named by the current time, so two pictures in the same millisecond share a
        // name and the older file is deleted first.
        String picName = System.currentTimeMillis() + ".JPEG";
        String picPath = galleryPath() + File.separator + picName;

        File f = new File(picPath);

        if (f.exists()) {
            f.delete();
        }

        try (FileOutputStream out = new FileOutputStream(f)) {
            // JPEG quality is 90; the image is also added to MediaStore so gallery apps list it.
            if (bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                out.flush();
                out.close();

                String path = f.getAbsolutePath();
                MediaStore.Images.Media.insertImage(activity.getContentResolver(), path, picName, null);
                // The Flutter reply is always delivered on the UI thread, both for the saved path
                // and for either error path, with pictureError as its code.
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
                        result.error(pictureError, "保存封面失败", "compress失败");
                    }
                });
            }
        } catch (final Exception e) {
            final String msg = e.getLocalizedMessage();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    result.error(pictureError, "保存封面失败", msg);
                }
            });
        }
    }

    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            // Only a full gain calls start; every other change, including transient loss and
            // ducking, calls stop.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                //开始播放
                start();
            } else {
                //停止播放
                stop();
            }
        }
    };

    public boolean requestAudioFocus() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Requests transient focus on the music stream and reports whether it was granted right
        // away.
        int result = am.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonAudioFocus() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The same listener instance must be passed here as in requestAudioFocus for the request
        // to be released.
        int result = am.abandonAudioFocus(mOnAudioFocusChangeListener);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
}
