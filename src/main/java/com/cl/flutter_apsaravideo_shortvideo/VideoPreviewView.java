/*
 * Plays a local video file with Android MediaPlayer inside a SurfaceView platform view, controlled
 * over a channel named VideoPreviewView_ plus the view id. The player exists only while the
 * surface does: surfaceCreated builds and prepares it, and surfaceDestroyed releases it. Channel
 * calls are refused until the prepared listener sets isPrepared. A MediaMetadataRetriever opened
 * on the same file at construction serves frame grabs and lives until dispose.
 */
package com.cl.flutter_apsaravideo_shortvideo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VideoPreviewView extends VideoRelateView implements PlatformView, MethodChannel.MethodCallHandler, SurfaceHolder.Callback {
    /**
     * Set by the first getView, so visibility and keep-screen-on are applied only once.
     */
    boolean isVisible = false;
    /**
     * Gate for every channel call: it is cleared for each new player and on destroy, and set in
     * onPrepared.
     */
    boolean isPrepared = false;

    private String videoPath;
    private MediaPlayer player;
    private Surface surface;

    private Context context;
    private BinaryMessenger messenger;
    private int id;
    private MediaMetadataRetriever retriever;

    private MethodChannel methodChannel;
    private SurfaceView surfaceView;

    public VideoPreviewView(Activity activity, Context cxt, BinaryMessenger msg, int viewId,
                            Map<String, Object> args) {
        this.videoPath = (String) args.get("videoPath");
        // savePath is stored in the inherited VideoRelateView field.
        this.savePath = (String) args.get("savePath");
        this.activity = activity;
        this.context = cxt;
        this.messenger = msg;
        this.id = viewId;
        this.retriever = new MediaMetadataRetriever();
        // The retriever is bound to the file here, so the video must be readable when the view is
        // created.
        this.retriever.setDataSource(this.videoPath);
        this.methodChannel = new MethodChannel(this.messenger, "VideoPreviewView_" + viewId);
        this.methodChannel.setMethodCallHandler(this);

        initView();
        // Audio focus is requested at creation, before any playback.
        requestAudioFocus();
    }

    void initView() {
        this.surfaceView = new SurfaceView(this.context);
        this.surfaceView.getHolder().addCallback(this);
    }

    void initPlayer() {
        isPrepared = false;
        player = new MediaPlayer();
        try {
            player.setDataSource(videoPath);
            // Uses the surface that surfaceCreated stored just before calling this method.
            player.setSurface(surface);
            player.setLooping(false);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            methodChannel.invokeMethod("onCompletion", null);
                        }
                    });
                }
            });

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Set before Flutter is notified, so channel calls made in response to
                    // onPrepared are accepted.
                    isPrepared = true;
                    int duration = player.getDuration();

                    final Map<String, Object> p = new HashMap<>();
                    p.put("durationInMilliseconds", duration);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            methodChannel.invokeMethod("onPrepared", p);
                        }
                    });
                }
            });

            // prepare runs synchronously. An IOException here or from setDataSource is only
            // logged, which leaves isPrepared false so that channel calls keep failing.
            player.prepare();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surface = holder.getSurface();
        this.initPlayer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Losing the surface releases the player; the retriever is kept for the next surface.
        this.destroy();
    }

    @Override
    public View getView() {
        if (!this.isVisible) {
            this.isVisible = true;
            this.surfaceView.setVisibility(View.VISIBLE);
            this.surfaceView.setKeepScreenOn(true);
        }
        return this.surfaceView;
    }

    @Override
    public void dispose() {
        this.abandonAudioFocus();
        this.methodChannel.setMethodCallHandler(null);
        destroy();

        try {
            this.retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The player part is null-checked, so a second call skips it.
     */
    private void destroy() {
        this.surfaceView.setKeepScreenOn(false);
        this.isPrepared = false;
        this.surface = null;
        if (this.player != null) {
            this.player.stop();
            this.player.release();
            this.player = null;
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!isPrepared) {
            // Every method, including getDuration and getPicture, is refused until the player is
            // prepared. The message is used as the error code.
            result.error("player还没准备好", null, null);
            return;
        }

        if (call.method.equals("play")) {
            this.player.start();
        } else if (call.method.equals("pause")) {
            this.player.pause();
        } else if (call.method.equals("stop")) {
            this.player.stop();
            // A stopped player must be prepared again before it can start.
            try {
                this.player.prepare();
            } catch (IOException e) {
                // If preparing again fails, later calls are refused until a new surface builds a
                // new player.
                isPrepared = false;
            }
        } else if (call.method.equals("seekTo")) {
            Integer n = (Integer) call.arguments;
            this.player.seekTo(n);
        } else if (call.method.equals("getDuration")) {
            result.success(this.player.getDuration());
            return;
        } else if (call.method.equals("getCurrentPosition")) {
            result.success(this.player.getCurrentPosition());
            return;
        } else if (call.method.equals("getPicture")) {
            // The Integer argument is widened to long and read by getFrameAtTime as microseconds,
            // so 2000000 gives the frame near 2 seconds. Because it is an int, the largest value
            // is about 35 minutes.
            long time = (Integer) call.arguments;
            Bitmap bmp = this.retriever.getFrameAtTime(time);
            // The reply is left to saveBmp2Gallery, so nothing is answered here.
            this.saveBmp2Gallery(bmp, result);
            return;
        }

        // play, pause, stop and seekTo are answered true here, and so is any unknown method name.
        result.success(true);
    }

    @Override
    void start() {
    }

    // pause
    @Override
    void stop() {
        // The VideoRelateView stop hook pauses playback; while the surface is gone there is none.
        if (this.player != null) {
            this.player.pause();
        }
    }
}
