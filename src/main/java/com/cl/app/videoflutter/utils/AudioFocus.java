/*
 * Tracks whether another app has taken audio focus away from a music stream that was requested
 * with transient gain. The context is held weakly, so requestAudioFocus and abandonAudioFocus both
 * return false once it has been collected. Both calls pass the same listener instance, and the
 * system reports focus changes to it. The listener forwards each change to onAudioFocusChanged,
 * which sets the flag that isAudioOccupied reads.
 */
package com.cl.app.videoflutter.utils;

import android.content.Context;
import android.media.AudioManager;

import java.lang.ref.WeakReference;

public abstract class AudioFocus {

    final WeakReference<Context> mContext;

    private boolean mIsAudioOccupied;

    /**
     * One instance is kept for the object's lifetime because abandonAudioFocus must pass the same
     * listener that requestAudioFocus registered.
     */
    final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            onAudioFocusChanged(focusChange);
        }
    };

    public boolean isAudioOccupied() {
        return mIsAudioOccupied;
    }

    public AudioFocus(Context context) {
        mContext = new WeakReference<>(context);
    }

    public boolean requestAudioFocus() {
        if (mContext != null && mContext.get() != null) {
            AudioManager audioManager = (AudioManager) mContext.get().getSystemService(Context.AUDIO_SERVICE);
            // True only when the system grants focus at once; the occupied flag is not touched
            // here and changes only through later focus callbacks.
            return audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        return false;
    }


    public boolean abandonAudioFocus() {
        if (mContext != null && mContext.get() != null) {
            AudioManager audioManager = (AudioManager) mContext.get().getSystemService(Context.AUDIO_SERVICE);
            return audioManager.abandonAudioFocus(mAudioFocusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        return false;
    }

    /**
     * Full and transient loss mark audio as occupied, while a duckable loss and each gain clear
     * it; any other value leaves the flag as it was.
     */
    public void onAudioFocusChanged(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:

                mIsAudioOccupied = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                mIsAudioOccupied = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                mIsAudioOccupied = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                mIsAudioOccupied = false;
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:

                mIsAudioOccupied = false;
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                mIsAudioOccupied = false;
                break;
        }
    }
}
