/*
 * Bridges a native player to a Flutter method channel, with one instance per string key. The
 * static factories keep instances in a shared map until release removes them. Construction creates
 * the key's channel, has the subclass build the player, then registers the channel handler and the
 * player listeners. Dart calls enter through methodCallHandler, which subclasses extend. Player
 * events go back through invokeFlutter. A pending seek result is held until the seek-complete
 * callback answers it, and the last reported position is cached for position queries.
 */
package com.cl.app.videoflutter.models;

import android.content.Context;
import android.view.Surface;

import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.cl.app.videoflutter.types.AliPlayerState;
import com.cl.app.videoflutter.types.CLVideoError;
import com.cl.app.videoflutter.types.CLVideoInfo;
import com.cl.app.videoflutter.utils.AudioFocus;
import com.cl.app.videoflutter.utils.ConvertUtil;
import com.cl.flutter.cl_native_ui_kit.util.ThreadUtil;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

abstract public class CLVideoPlayer extends AudioFocus {
    protected static final String CALLED_GET_CURRENT_POSITION = "getCurrentPosition";
    protected static final String CALLED_PAUSE = "pause";
    protected static final String CALLED_SEEK_TO = "seekTo";
    protected static final String CALLED_START = "start";
    protected static final String CALLED_STOP = "stop";
    protected static final String CALLED_GET_VIDEO_INFO = "getVideoInfo";
    protected static final String CALLED_REQUEST_AUDIO = "requestAudio";
    protected static final String CALLED_RELEASE_AUDIO = "releaseAudio";
    protected static final String CALL_ON_COMPLETION = "onCompletion";
    protected static final String CALL_ON_INFO = "onInfo";
    protected static final String CALL_ON_ERROR = "onError";
    protected static final String CALL_ON_PREPARED = "onPrepared";
    protected static final String CALL_ON_RENDERING_START = "onRenderingStart";
    protected static final String CALL_ON_STATE_CHANGED = "onStateChanged";
    protected static final String CALL_ON_LOOPING_START = "onLoopingStart";
    protected static final String CALL_ON_AUTO_PLAY_START = "onAutoPlayStart";
    protected static final String CALL_ON_AUDIO_STATE_CHANGED = "onAudioStateChanged";
    protected static final String PLAY_DEFINITION = "FD";
    // 播放器实例
    protected IPlayer mPlayer;
    /**
     * Updated only by CurrentPosition info events, so it holds the last reported position rather
     * than a live query, and is 0 until the first event.
     */
    public long currentPositionMS;
    /**
     * Written by the state listener and read when audio focus changes, to decide whether to pause.
     */
    protected AliPlayerState mState = AliPlayerState.unknown;
    // --- 静态
    private final static Map<String, CLVideoPlayer> mPlayers = new HashMap<>();
    /**
     * Returns whatever instance already holds the key, even a list player, and creates a single
     * player only when the key is absent.
     */
    public static CLVideoPlayer getPlayer(Context context,
                                           BinaryMessenger messenger,
                                           String key,
                                           boolean autoPlay,
                                           boolean isLoop) {
        // Unlike getPlayer, a key held by a player of another type yields null instead of that
        // player.
        if (mPlayers.containsKey(key)) {
            return mPlayers.get(key);
        }
        CLVideoSinglePlayer player = new CLVideoSinglePlayer(
                context, messenger,key,autoPlay, isLoop
        );
        mPlayers.put(key, player);
        return mPlayers.get(key);
    }
    public static CLVideoPlayer getListPlayer(Context context,
                                          BinaryMessenger messenger,
                                          String key,
                                          boolean autoPlay,
                                          boolean isLoop) {
        if (mPlayers.containsKey(key)) {
            CLVideoPlayer player = mPlayers.get(key);
            if (player instanceof CLVideoListPlayer) {
                return player;
            }
            return null;
        }
        CLVideoListPlayer player = new CLVideoListPlayer(
                context, messenger,key,autoPlay, isLoop
        );
        mPlayers.put(key, player);
        return player;
    }

    /**
     * Returns null for a key that was never created or has been released.
     */
    public static CLVideoPlayer getPlayerForKey(String key) {
        return mPlayers.get(key);
    }
    // -- 实例
    public final String key;
    // Flutter方法通道
    protected MethodChannel methodChannel;
    /**
     * Order matters: the channel must exist before any listener can call invokeFlutter, and
     * mPlayer must be set before the listeners are attached to it. Key "a1" gives channel
     * "cl_video_player_a1".
     */
    protected CLVideoPlayer(Context context, BinaryMessenger messenger,
                         String key, boolean autoPlay, boolean isLoop) {
        super(context);
        this.key = key;
        methodChannel = new MethodChannel(messenger, "cl_video_player_"+key);
        // Runs inside the base constructor, so subclass field initializers have not run yet when
        // initPlayer executes.
        mPlayer = initPlayer(context, autoPlay, isLoop);
        handleMethodChannel();
        setPlayerListener();
    }

    /*
    抽象方法
     */
    abstract IPlayer initPlayer(Context context, boolean autoPlay, boolean isLoop);
    abstract void prepare();
   public void seekTo() {}
    /*
    方法
     */
    protected void setPlayerListener() {

        mPlayer.setOnPreparedListener(new IPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                // Track info is read here, after preparation, because it is available only once
                // the media is prepared.
                CLVideoInfo videoInfo = getVideoInfo();
                for (TrackInfo info: videoInfo.trackInfos) {
                    // Only the first video track sets the scale mode. With no such track, the
                    // mode stays as it was.
                    if (info.getType() != TrackInfo.Type.TYPE_VIDEO) continue;
                    // Float division: 720x1280 gives 0.5625, which is below 0.6 and so fills;
                    // 1920x1080 gives about 1.78 and fits. A height of 0 yields Infinity or NaN,
                    // and both fall to FIT.
                    float videoRatio = (float) info.getVideoWidth() / info.getVideoHeight();
                    // 填充，上下切头像
                    if (videoRatio < 0.6F) {
                        mPlayer.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FILL);
                    }
                    else {
                        mPlayer.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FIT);
                    }
                    break;
                }
                // Dart receives the prepared event only after the scale mode is chosen.
                Map<String, Object> map = ConvertUtil.convertMediaInfo(videoInfo);
                invokeFlutter(CALL_ON_PREPARED, map);
            } 
        });
        // 视频开始渲染
        mPlayer.setOnRenderingStartListener(new IPlayer.OnRenderingStartListener() {
            @Override
            public void onRenderingStart() {
                invokeFlutter(CALL_ON_RENDERING_START, null);
            }
        });
        /** 播放完成*/
        mPlayer.setOnCompletionListener(new IPlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                invokeFlutter(CALL_ON_COMPLETION,null );
            }
        });
        /** 播放出错*/
        mPlayer.setOnErrorListener(new IPlayer.OnErrorListener() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                invokeFlutter(CALL_ON_ERROR, createErrorArgs(errorInfo.getCode().getValue(), errorInfo.getMsg()));
            }
        });
        // 播放状态
        mPlayer.setOnStateChangedListener(new IPlayer.OnStateChangedListener() {
            @Override
            public void onStateChanged(int state) {
                // The raw int is kept as an enum for internal checks, but Flutter receives the int
                // unchanged.
                mState = AliPlayerState.get(state);
                invokeFlutter(CALL_ON_STATE_CHANGED, state);
            }
        });
        // 信息反馈
        mPlayer.setOnInfoListener(new IPlayer.OnInfoListener() {
            @Override
            public void onInfo(InfoBean infoBean) {
                InfoCode code = infoBean.getCode();
                if (code == InfoCode.CurrentPosition) {
                    currentPositionMS = infoBean.getExtraValue();
                }
                // Position events arrive often and are not forwarded; current position only
                // refreshes the cache, and buffered position is dropped entirely.
                if (code == InfoCode.BufferedPosition ||  code == InfoCode.CurrentPosition) {
                    return;
                }
                // 循环开始 / 自动开始
                if (code == InfoCode.LoopingStart) {
                    invokeFlutter(CALL_ON_LOOPING_START, null);
                } else if (code == InfoCode.AutoPlayStart) {
                    invokeFlutter(CALL_ON_AUTO_PLAY_START, null);
                }  else {
                    int intCode = infoBean.getCode().getValue();
                    long extraValue = infoBean.getExtraValue();
                    String msg = infoBean.getExtraMsg();
                    // A null extra message is sent as an empty string so the map always carries a
                    // string under "msg".
                    if (null == msg) msg = "";
                    invokeFlutter(CALL_ON_INFO, createInfoArgs(
                            intCode,
                            msg,
                            extraValue));
                }
            }
        });
        // Seek完成
        mPlayer.setOnSeekCompleteListener(new IPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete() {
                // Answers the Dart seekTo call that is still waiting, then clears it so a later
                // completion cannot answer the same result twice.
                if (onSeekCompleted != null) {
                    onSeekCompleted.success(null);
                    onSeekCompleted = null;
                }
                // Also sent as a generic info event; unlike other info events, its value is an
                // empty string rather than a long.
                invokeFlutter(CALL_ON_INFO, createInfoArgs(
                        6,
                        "",
                        ""));
            }
        });
    }

    private Map<String, Object> createErrorArgs(int code, String msg) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        return map;
    }
    /**
     * The map keys "code", "value" and "msg" are the shape the Dart side reads for onInfo.
     */
    private Map<String, Object> createInfoArgs(int code,
                                               String msg,
                                               Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("value", value);
        map.put("msg", msg);
        return map;
    }
    private void handleMethodChannel() {
        methodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                methodCallHandler(call,result);
            }
        });
    }

    protected MethodChannel.Result onSeekCompleted;
    /**
     * Audio focus calls are handled before the player null check, so they work even without a
     * player. Any other method returns ERR_PLAYER_NOT_PREPARED when mPlayer is null.
     */
    void methodCallHandler(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals(CALLED_RELEASE_AUDIO)) {
            if (abandonAudioFocus()) {
                result.success(null);
            } else {
                result.error(CLVideoError.ERR_RELEASE_AUDIO_FAILED, null, null);
            }
            return;
        } else if (call.method.equals(CALLED_REQUEST_AUDIO)) {
            if (requestAudioFocus()) {
                result.success(null);
            } else {
                result.error(CLVideoError.ERR_REQUEST_AUDIO_FAILED, null, null);
            }
            return;
        }
        if (mPlayer == null) {
            result.error(CLVideoError.ERR_PLAYER_NOT_PREPARED, null, null);
        } else {
            // 获取视频信息
            if (call.method.equals(CALLED_GET_VIDEO_INFO)) {
                // getVideoInfo returns non-null here because mPlayer was checked, so a null map
                // can only come from the conversion.
                Map<String, Object> map = ConvertUtil.convertMediaInfo(getVideoInfo());
                if (map == null) {
                    result.error(CLVideoError.ERR_VIDEO_INFO_NOT_FOUND, null, null);
                } else {
                    result.success(map);
                }
            } else if (call.method.equals(CALLED_GET_CURRENT_POSITION)) {
                result.success(currentPositionMS);
            } else if (call.method.equals(CALLED_START)) {
                // Start, pause and stop answer true at once, without waiting for the player's
                // state change.
                start();
                result.success(true);
            } else if (call.method.equals(CALLED_PAUSE)) {
                pause();
                result.success(true);
            } else if (call.method.equals(CALLED_STOP)) {
                stop();
                result.success(true);
            } else if (call.method.equals(CALLED_SEEK_TO)) {
                // Only one seek may wait at a time, so a newer seekTo fails the older Dart future
                // with ERR_VIDEO_SEEK_CANCELLED.
                if (onSeekCompleted != null) {
                    onSeekCompleted.error(CLVideoError.ERR_VIDEO_SEEK_CANCELLED, null, null);
                    onSeekCompleted = null;
                }
                // This result is not answered here; the seek-complete listener answers it later.
                onSeekCompleted = result;
                // The Dart argument must arrive as a boxed Integer; any other type throws
                // ClassCastException before the seek starts.
                int time = (int) call.arguments;
                mPlayer.seekTo(time, IPlayer.SeekMode.Accurate);
            }
            else
            {
                result.notImplemented();
            }
        }
    }

    /**
     * Flutter channels must be called on the platform main thread, and player callbacks use this
     * method, so the call is posted through ThreadUtil.runOnUiThread.
     */
    protected void invokeFlutter(final String method, final Object args) {
        if (methodChannel == null) return;
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                methodChannel.invokeMethod(method, args);
            }
        });
    }

    /*
        播放器控制
     */
    public void onAttachedView() {

    }
    public void onDetachedView() {

    }
    /**
     * Records which surface id is attached, and is null when none is attached.
     */
    public String mSurfaceID;
    public void setSurface(Surface surface, String id) {
        if (surface == null) {
            mSurfaceID = null;
        } else {
            mSurfaceID = id;
        }
        // A null surface is also passed on, which detaches rendering from the player.
        mPlayer.setSurface(surface);
    }

    /**
     * 重绘当前帧
     */
    public void redraw() {
        mPlayer.redraw();
    }

    /**
     * 释放资源
     */
    public void release() {
        // Removing the key lets the next getPlayer with the same key build a new instance.
        // Clearing the handler stops Dart calls from reaching this released player.
        mSurfaceID = null;
        mPlayers.remove(key);
        methodChannel.setMethodCallHandler(null);
        mPlayer.release();
    }
    /**
     - 获取视频信息
     */
    public CLVideoInfo getVideoInfo() {
        if (mPlayer == null) {
            return null;
        }
        MediaInfo mediaInfo = mPlayer.getMediaInfo();
        // MediaInfo is wrapped as returned, with no check for null.
        return new CLVideoInfo(mediaInfo);
    }
    public void start() {
        mPlayer.start();
    }
    public void stop() {
        mPlayer.stop();
    }
    public void pause() {
        mPlayer.pause();
    }

    /*

    音量焦点

     */
    @Override
    public void onAudioFocusChanged(final int focusChange) {
        // The superclass call comes first, so isAudioOccupied reflects this focus change.
        super.onAudioFocusChanged(focusChange);
        // 暂停播放
        if (isAudioOccupied()) {
            // Pauses only while playing, so a paused or stopped player is left alone. Flutter is
            // told the occupied flag either way.
            if (AliPlayerState.started == mState) {
                mPlayer.pause();
            }
        }
        invokeFlutter(CALL_ON_AUDIO_STATE_CHANGED, isAudioOccupied());
    }
}
