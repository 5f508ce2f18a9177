// Stand-in for the AliPlayer SDK's IPlayer: the player interface with its modes and listener
// types, as the project calls them. AliPlayer implements it.
package com.aliyun.player;

import android.view.Surface;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.nativeclass.MediaInfo;

public interface IPlayer {
    /**
     * Only two scale modes here; the SDK's ScaleMode also has SCALE_TO_FILL.
     */
    enum ScaleMode { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    enum RotateMode { ROTATE_0, ROTATE_90, ROTATE_180, ROTATE_270 }

    /**
     * Only Accurate here; the SDK's SeekMode also has Inaccurate.
     */
    enum SeekMode { Accurate }

    interface OnPreparedListener { void onPrepared(); }

    interface OnRenderingStartListener { void onRenderingStart(); }

    interface OnCompletionListener { void onCompletion(); }

    interface OnErrorListener { void onError(ErrorInfo errorInfo); }

    interface OnStateChangedListener { void onStateChanged(int newState); }

    interface OnInfoListener { void onInfo(InfoBean infoBean); }

    interface OnSeekCompleteListener { void onSeekComplete(); }

    void setOnPreparedListener(OnPreparedListener l);

    void setOnRenderingStartListener(OnRenderingStartListener l);

    void setOnCompletionListener(OnCompletionListener l);

    void setOnErrorListener(OnErrorListener l);

    void setOnStateChangedListener(OnStateChangedListener l);

    void setOnInfoListener(OnInfoListener l);

    void setOnSeekCompleteListener(OnSeekCompleteListener l);

    void setScaleMode(ScaleMode mode);

    MediaInfo getMediaInfo();

    void seekTo(long positionMs, SeekMode mode);

    void setSurface(Surface surface);

    void redraw();

    void start();

    void pause();

    void stop();

    void release();
}
