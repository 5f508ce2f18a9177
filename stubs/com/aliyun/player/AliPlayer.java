// Stand-in for the AliPlayer SDK's AliPlayer (a decoder and renderer). It draws nothing: a state
// machine with the SDK's state numbers (idle 0, initialized 1, prepared 2, started 3, paused 4,
// stopped 5, completion 6, error 7). prepare reads the media's size and duration from a file or
// url with Android's MediaMetadataRetriever, or takes the vid of a VidAuth as the video id; play
// time runs on the clock until the duration is reached, and while it runs the position is reported
// every 500 ms. Listeners are called on the main looper.
package com.aliyun.player;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.CacheConfig;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;

import java.util.HashMap;

public class AliPlayer implements IPlayer {
    private static final long TICK_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable end = this::onEnd;
    private final Runnable tick = this::onTick;
    private OnPreparedListener onPrepared;
    private OnRenderingStartListener onRenderingStart;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnStateChangedListener onStateChanged;
    private OnInfoListener onInfo;
    private OnSeekCompleteListener onSeekComplete;
    private PlayerConfig config = new PlayerConfig();
    private CacheConfig cacheConfig;
    private ScaleMode scaleMode = ScaleMode.SCALE_ASPECT_FIT;
    private RotateMode rotateMode = RotateMode.ROTATE_0;
    private boolean autoPlay;
    private boolean loop;
    private boolean mute;
    private Object source;
    private MediaInfo mediaInfo;
    private int state;
    private boolean rendered;
    private boolean released;
    private long position;
    private long startedAt;

    AliPlayer() {
    }

    public void setOnPreparedListener(OnPreparedListener l) { onPrepared = l; }

    public void setOnRenderingStartListener(OnRenderingStartListener l) { onRenderingStart = l; }

    public void setOnCompletionListener(OnCompletionListener l) { onCompletion = l; }

    public void setOnErrorListener(OnErrorListener l) { onError = l; }

    public void setOnStateChangedListener(OnStateChangedListener l) { onStateChanged = l; }

    public void setOnInfoListener(OnInfoListener l) { onInfo = l; }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) { onSeekComplete = l; }

    public PlayerConfig getConfig() { return config; }

    public void setConfig(PlayerConfig config) { this.config = config; }

    /**
     * Only stored: nothing is cached here, unlike the SDK's player, which caches played media when
     * the config enables it.
     */
    public void setCacheConfig(CacheConfig config) { cacheConfig = config; }

    public void setScaleMode(ScaleMode mode) { scaleMode = mode; }

    public void setRotateMode(RotateMode mode) { rotateMode = mode; }

    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    public void setLoop(boolean loop) { this.loop = loop; }

    /**
     * Only stored: the stub plays no sound, where the SDK's player mutes its audio output.
     */
    public void setMute(boolean mute) { this.mute = mute; }

    /** Nothing is drawn, so the display and surface are not used. */
    public void setDisplay(SurfaceHolder holder) { }

    public void setSurface(Surface surface) { }

    public void redraw() { }

    public void setDataSource(UrlSource source) { setSource(source); }

    public void setDataSource(VidAuth source) { setSource(source); }

    public MediaInfo getMediaInfo() { return mediaInfo; }

    public int getVideoWidth() { return track() == null ? 0 : track().getVideoWidth(); }

    public int getVideoHeight() { return track() == null ? 0 : track().getVideoHeight(); }

    private TrackInfo track() {
        return mediaInfo == null || mediaInfo.getTrackInfos().isEmpty() ? null : mediaInfo.getTrackInfos().get(0);
    }

    public void prepare() {
        final Object src = source;
        // read runs on the calling thread, so for a url this call blocks while the metadata is
        // fetched, unlike the SDK's prepare, which returns at once and loads in the background.
        final MediaInfo info = read(src);
        post(() -> {
            if (source != src) {
                return;
            }
            if (info == null) {
                setState(7);
                String msg = src instanceof VidAuth ? "vid or playAuth is empty" : "cannot read the source";
                if (onError != null) onError.onError(new ErrorInfo(src instanceof VidAuth
                        ? ErrorCode.ERROR_AUTH_EMPTY : ErrorCode.ERROR_SOURCE_UNREADABLE, msg));
                return;
            }
            mediaInfo = info;
            position = 0;
            rendered = false;
            setState(2);
            if (onPrepared != null) onPrepared.onPrepared();
            if (autoPlay) {
                start();
                info(InfoCode.AutoPlayStart, 0);
            }
        });
    }

    public void start() {
        if (state != 2 && state != 4 && state != 6) {
            return;
        }
        if (state == 6) {
            position = 0;
        }
        startedAt = SystemClock.uptimeMillis();
        setState(3);
        schedule();
        if (!rendered) {
            rendered = true;
            post(() -> { if (onRenderingStart != null) onRenderingStart.onRenderingStart(); });
        }
    }

    public void pause() {
        if (state == 3) {
            halt();
            setState(4);
        }
    }

    public void stop() {
        if (state >= 2 && state <= 6) {
            halt();
            position = 0;
            setState(5);
        }
    }

    public void seekTo(long positionMs) {
        seekTo(positionMs, SeekMode.Accurate);
    }

    public void seekTo(long positionMs, SeekMode mode) {
        int duration = mediaInfo == null ? 0 : mediaInfo.getDuration();
        position = Math.max(0, duration > 0 ? Math.min(positionMs, duration) : positionMs);
        startedAt = SystemClock.uptimeMillis();
        if (state == 3) {
            schedule();
        }
        final long at = position;
        post(() -> {
            if (onSeekComplete != null) onSeekComplete.onSeekComplete();
            info(InfoCode.CurrentPosition, at);
        });
    }

    public void reset() {
        halt();
        source = null;
        mediaInfo = null;
        setState(0);
    }

    public void release() {
        halt();
        released = true;
        source = null;
    }

    private void setSource(Object src) {
        halt();
        source = src;
        mediaInfo = null;
        setState(1);
    }

    /** The media's info read from the source, or null when it can't be read. */
    private static MediaInfo read(Object src) {
        if (src instanceof VidAuth) {
            VidAuth auth = (VidAuth) src;
            boolean empty = auth.getVid() == null || auth.getVid().isEmpty()
                    || auth.getPlayAuth() == null || auth.getPlayAuth().isEmpty();
            return empty ? null : new MediaInfo(auth.getVid(), null, 0, 0, 0);
        }
        if (!(src instanceof UrlSource) || ((UrlSource) src).getUri() == null) {
            return null;
        }
        String uri = ((UrlSource) src).getUri();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null) {
                return null;
            }
            return new MediaInfo(null, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    Integer.parseInt(duration),
                    number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                    number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static int number(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    private long now() {
        return state == 3 ? position + SystemClock.uptimeMillis() - startedAt : position;
    }

    private void halt() {
        position = now();
        handler.removeCallbacks(end);
        handler.removeCallbacks(tick);
    }

    private void schedule() {
        handler.removeCallbacks(end);
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
        if (mediaInfo != null && mediaInfo.getDuration() > 0) {
            handler.postDelayed(end, Math.max(0, mediaInfo.getDuration() - position));
        }
    }

    private void onEnd() {
        if (loop) {
            position = 0;
            startedAt = SystemClock.uptimeMillis();
            schedule();
            info(InfoCode.LoopingStart, 0);
            return;
        }
        handler.removeCallbacks(tick);
        position = mediaInfo.getDuration();
        setState(6);
        if (onCompletion != null) onCompletion.onCompletion();
    }

    private void onTick() {
        info(InfoCode.CurrentPosition, now());
        handler.postDelayed(tick, TICK_MS);
    }

    private void setState(final int newState) {
        state = newState;
        post(() -> { if (onStateChanged != null) onStateChanged.onStateChanged(newState); });
    }

    private void info(final InfoCode code, final long value) {
        post(() -> { if (onInfo != null) onInfo.onInfo(new InfoBean(code, value)); });
    }

    private void post(final Runnable callback) {
        handler.post(() -> {
            if (!released) callback.run();
        });
    }
}
