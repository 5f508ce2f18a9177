package com.cl.app.videoflutter.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public abstract class AudioFocusActivity extends Activity {
    private boolean mIsAudioOccupied ;
    /**
     * The same listener instance is passed to both request and abandon, because the framework
     * matches the abandon call by listener.
     */
    final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            AudioFocusActivity.this.onAudioFocusChanged(focusChange);
        }
    };
    public boolean isAudioOccupied() {
        return mIsAudioOccupied;
    }

    /**
     * Asks for transient focus on the music stream and returns true only when it is granted at
     * once.
     */
    boolean requestAudioFocus() {
        AudioManager am =  (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(mAudioFocusListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request transient focus.
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonAudioFocus() {
        AudioManager am =  (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.abandonAudioFocus(mAudioFocusListener);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void startActivity(Intent intent) {
        // Focus is dropped before leaving so the next screen can take it. The result is not
        // checked.
        abandonAudioFocus();
        super.startActivity(intent);
    }

    @Override
    public void finish() {
        abandonAudioFocus();
        super.finish();
    }

    /**
     * Subclasses override this and call super first, so isAudioOccupied() already reflects the
     * change. Only full and transient loss mark audio as occupied. Ducking and every gain clear
     * it, and unlisted codes leave it unchanged.
     */
    void onAudioFocusChanged(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resume playback
                mIsAudioOccupied = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time
                mIsAudioOccupied = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                mIsAudioOccupied = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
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
