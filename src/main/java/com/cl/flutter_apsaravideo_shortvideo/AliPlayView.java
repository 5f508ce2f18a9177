/*
 * Hosts an Aliyun AliPlayer in a SurfaceView as a Flutter platform view, driven over a per-view
 * method channel named AliPlayView_ plus the view id. The constructor reads the creation params to
 * set mute, autoplay, loop, cache and scale mode, then wires the surface callbacks and player
 * listeners. Flutter then sends prepare with a vid and playAuth, followed by start, pause, seekTo
 * and the other commands. Player events go back as channel calls posted to the UI thread through
 * the activity. The reply to a pending seekTo is held in seekResult between onMethodCall and the
 * seek-complete listener.
 */
package com.cl.flutter_apsaravideo_shortvideo;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.CacheConfig;
import com.aliyun.player.source.VidAuth;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.Map;

public class AliPlayView extends VideoRelateView implements PlatformView, MethodChannel.MethodCallHandler {
    private AliPlayer player;
    private SurfaceView surfaceView;
    /**
     * Reply of the last unanswered seekTo. It is set in onMethodCall and cleared by the
     * seek-complete listener.
     */
    private MethodChannel.Result seekResult;
    private MethodChannel methodChannel;
    private boolean cacheEnable;
    private String cachePath;
    /**
     * Despite its name, this value is converted to whole seconds for the cache config.
     */
    private long cacheMaxDurationMS;
    private int cacheMaxSizeMB;
    private boolean autoPlay;
    private boolean loop;
    private boolean mute;
    private String boxFit;
    private String vid;
    private String playAuth;


    public AliPlayView(Activity activity, BinaryMessenger messenger, int id, Map<String, Object> params) {
        this.activity = activity;
        this.methodChannel = new MethodChannel(messenger, "AliPlayView_" + id);
        this.methodChannel.setMethodCallHandler(this);
        surfaceView = new SurfaceView(this.activity);
        player = AliPlayerFactory.createAliPlayer(this.activity.getApplicationContext());
        // Each param is cast or unboxed directly, so every key must be present with the right
        // type. A missing Boolean or int throws during construction.
        cacheEnable = (Boolean) params.get("cacheEnable");
        cachePath = (String) params.get("cachePath");
        cacheMaxDurationMS = (int) params.get("cacheMaxMS");
        cacheMaxSizeMB = (int) params.get("cacheMaxMB");
        autoPlay = (Boolean) params.get("autoPlay");
        loop = (Boolean) params.get("loop");
        mute = (Boolean) params.get("mute");
        boxFit = (String) params.get("boxFit");

        player.setMute(mute);
        player.setAutoPlay(autoPlay);
        player.setLoop(loop);

        CacheConfig cacheConfig = new CacheConfig();
        cacheConfig.mEnable = cacheEnable;
        // Integer division truncates: a cacheMaxMS of 90500 gives a 90-second limit, and any value
        // under 1000 gives 0.
        cacheConfig.mMaxDurationS = cacheMaxDurationMS / 1000;
        cacheConfig.mDir = cachePath;
        cacheConfig.mMaxSizeMB = cacheMaxSizeMB;
        player.setCacheConfig(cacheConfig);

        // Only the exact string aspectFill selects fill. Any other boxFit value falls back to
        // aspect fit.
        if (boxFit.equals("aspectFill")) {
            player.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FILL);
        } else {
            player.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FIT);
        }

        // Surface and listener wiring happen last, after the player has been configured.
        setView();
        setListener();
    }

    @Override
    public View getView() {
        // Keeps the screen awake while the view is shown; dispose turns this off again.
        surfaceView.setKeepScreenOn(true);
        return surfaceView;
    }

    @Override
    public void dispose() {
        // Audio focus is handed back first, matching the request made by the start command.
        abandonAudioFocus();
        surfaceView.setKeepScreenOn(false);
        // The handler is removed before the player is cleared, so no later channel call reaches it.
        methodChannel.setMethodCallHandler(null);
        player.release();
        player = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("prepare")) {
            // Here prepare only stores vid and playAuth and starts preparing. The reply below is
            // sent at once, and readiness arrives later as the onPrepared event.
            Map<String, Object> p = (Map<String, Object>) call.arguments;
            vid = (String) p.get("vid");
            playAuth = (String) p.get("playAuth");

            prepare();
        } else if (call.method.equals("start")) {
            // Audio focus is requested just before playback begins.
            requestAudioFocus();
            player.start();
        } else if (call.method.equals("stop")) {
            player.stop();
        } else if (call.method.equals("pause")) {
            player.pause();
        } else if (call.method.equals("seekTo")) {
            Integer n = (Integer) call.arguments;
            // Held until the seek completes; a newer seekTo replaces it and answers the replaced one
            // false.
            if (seekResult != null) {
                seekResult.success(false);
            }
            seekResult = result;
            player.seekTo(n);
            // Returns without answering, so the Flutter call stays open until onSeekComplete
            // answers it.
            return;
        } else if (call.method.equals("reset")) {
            player.reset();
        } else if (call.method.equals("setRotateMode")) {
            Integer mode = (Integer) call.arguments;
            IPlayer.RotateMode modeM;
            // Degrees map to a rotate mode: 0, 90 and 180 match exactly, and every other value,
            // such as 45 or -90, becomes ROTATE_270.
            if (mode == 0) {
                modeM = IPlayer.RotateMode.ROTATE_0;
            } else if (mode == 90) {
                modeM = IPlayer.RotateMode.ROTATE_90;
            } else if (mode == 180) {
                modeM = IPlayer.RotateMode.ROTATE_180;
            } else {
                modeM = IPlayer.RotateMode.ROTATE_270;
            }
            player.setRotateMode(modeM);
        } else if (call.method.equals("setMute")) {
            mute = (Boolean) call.arguments;
            player.setMute(mute);
        }

        // Every handled method except seekTo is answered true here, and so is any unknown method
        // name.
        result.success(true);
    }

    /**
     * Builds a VidAuth source from the vid and playAuth stored by the latest prepare call.
     */
    private void prepare() {
        VidAuth vidAuth = new VidAuth();
        vidAuth.setVid(vid);
        vidAuth.setPlayAuth(playAuth);

        player.setDataSource(vidAuth);
        player.prepare();
    }

    private void setView() {
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The player has a display only once a surface exists.
                player.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // A change in size or format asks the player to redraw on the same surface.
                player.redraw();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The display is detached when the surface is destroyed and attached again in the
                // next surfaceCreated.
                player.setDisplay(null);
            }
        });
    }

    private void setListener() {

        // Method channel calls must be made on the main thread, so each listener posts its event
        // through activity.runOnUiThread.
        player.setOnCompletionListener(new IPlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        methodChannel.invokeMethod("onCompletion", null);
                    }
                });
            }
        });

        player.setOnErrorListener(new IPlayer.OnErrorListener() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> p = new HashMap<>();
                        p.put("code", errorInfo.getCode().getValue());
                        p.put("msg", errorInfo.getMsg());
                        methodChannel.invokeMethod("onError", p);
                    }
                });
            }
        });

        player.setOnPreparedListener(new IPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                // The video size is read inside the listener, before posting, and sent as width
                // and height with onPrepared.
                int width = player.getVideoWidth();
                int height = player.getVideoHeight();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, Integer> p = new HashMap<>();
                        p.put("width", width);
                        p.put("height", height);
                        methodChannel.invokeMethod("onPrepared", p);
                    }
                });
            }
        });

        player.setOnRenderingStartListener(new IPlayer.OnRenderingStartListener() {
            @Override
            public void onRenderingStart() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        methodChannel.invokeMethod("onRenderingStart", null);
                    }
                });
            }
        });

        player.setOnInfoListener(new IPlayer.OnInfoListener() {
            @Override
            public void onInfo(InfoBean infoBean) {
                InfoCode code = infoBean.getCode();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only autoplay start, looping start and current position are forwarded,
                        // and other info codes are dropped. The position's extra value is sent as
                        // positionMS.
                        if (code == InfoCode.AutoPlayStart) {
                            methodChannel.invokeMethod("onAutoPlayStart", null);
                        } else if (code == InfoCode.LoopingStart) {
                            methodChannel.invokeMethod("onLoopingStart", null);
                        } else if (code == InfoCode.CurrentPosition) {
                            long position = infoBean.getExtraValue();
                            Map<String, Object> p = new HashMap<>();
                            p.put("positionMS", position);
                            methodChannel.invokeMethod("onCurrentPosition", p);
                        }
                    }
                });
            }
        });


        player.setOnSeekCompleteListener(new IPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete() {
                // Only a held seekTo reply is answered; a seek that completes with nothing held
                // sends nothing.
                if (seekResult != null) {
                    // The reply is moved to a local and the field is cleared before posting. A
                    // seekTo that arrives meanwhile is then kept as a new pending reply instead of
                    // being answered by this completion.
                    MethodChannel.Result rslt = seekResult;
                    seekResult = null;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rslt.success(true);
                        }
                    });

                }
            }
        });


        player.setOnStateChangedListener(new IPlayer.OnStateChangedListener() {
            @Override
            public void onStateChanged(int newState) {
                // Only states numbered 3 or higher are forwarded to Flutter; lower values produce
                // no event.
                if (newState >= 3) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            methodChannel.invokeMethod("onStateChanged", newState);
                        }
                    });
                }
            }
        });
    }

    @Override
    void start() {

    }

    @Override
    void stop() {
        // The VideoRelateView stop hook pauses the player rather than stopping it.
        player.pause();
    }

}
