/*
 * Plays a recorded video in a loop on a SurfaceView sized for the chosen aspect ratio, and lets
 * the user discard it or submit it through EventBus events. onCreate reads the intent, finds the
 * views and builds the player with its listeners, in that order because the player's surface
 * callback needs the view. onStart asks the base class for audio focus and gives the source to the
 * player, which starts by itself once prepared. A state listener copies each player state into
 * mPlayerState, and onResume, onPause and the focus handler use it to pause or restart playback.
 * The player is released in onDestroy.
 */
package com.cl.app.videoflutter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;
import com.cl.app.videoflutter.R;
import com.cl.app.videoflutter.event.MediaClearEvent;
import com.cl.app.videoflutter.event.VideoSubmitEvent;
import com.cl.app.videoflutter.types.AliPlayerState;
import com.cl.app.videoflutter.types.CLMediaInfo;
import com.cl.app.videoflutter.types.RecordInputOptions;
import com.cl.app.videoflutter.utils.VideoSizeUtil;

import org.greenrobot.eventbus.EventBus;

public class VideoPreviewActivity extends AudioFocusActivity {
    public static final String KEY_PARAM_MEDIA_INFO = "key_param_media_info";
    public static final String KEY_PARAM_RATIO_MODE = "key_param_ratio_mode";
    public static final String KEY_PARAM_RESOLUTION_MODE = "key_param_resolution_mode";

    private static final String TAG = VideoPreviewActivity.class.getSimpleName();

    private SurfaceView mSurfaceView;
    private ImageView mPreviousButton;
    private ImageView mSubmitButton;
    private CLMediaInfo mMediaInfo;

    private UrlSource mUrlSource;
    private AliPlayer mPlayer;
    /**
     * Written only by initPlayer and the player's state listener, so it lags behind calls such as
     * pause() until the player reports the change.
     */
    private AliPlayerState mPlayerState = AliPlayerState.unknown;

    /**
     * Set when a focus loss pauses running playback, so that only playback this class paused is
     * resumed when focus returns.
     */
    private boolean mPlayAfterFocus = false;
    private int mRatioMode;
    private int mResolutionMode;

    private boolean isPlaying() {
        // Only the started state counts as playing. Preparing or buffering does not.
        return mPlayerState == AliPlayerState.started;
    }

    private boolean isPaused() {
        return mPlayerState == AliPlayerState.paused;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_preview_view);

        initData();
        initViews();
        initPlayer();
    }

    private void initData() {
        final Intent intent = getIntent();
        mMediaInfo = intent.getParcelableExtra(KEY_PARAM_MEDIA_INFO);
        // Without extras, the ratio defaults to 9:16 and the resolution to 720p.
        mRatioMode = intent.getIntExtra(KEY_PARAM_RATIO_MODE, RecordInputOptions.RATIO_MODE_9_16) ;
        mResolutionMode = intent.getIntExtra(KEY_PARAM_RESOLUTION_MODE, RecordInputOptions.RESOLUTION_720P);
        // With no media info or path, mUrlSource stays null and onStart never prepares the player,
        // so nothing plays.
        if (mMediaInfo != null && mMediaInfo.filePath != null) {
            mUrlSource = new UrlSource();
            mUrlSource.setUri(mMediaInfo.filePath);
        }
    }

    private void initViews() {
        mSurfaceView = findViewById(R.id.cl_video_preview_view);
        mPreviousButton = findViewById(R.id.cl_previous);
        mSubmitButton = findViewById(R.id.cl_ok);

        mPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoPreviewActivity.this.finish();
                final MediaClearEvent event = new MediaClearEvent();
                EventBus.getDefault().post(event);
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoPreviewActivity.this.finish();
                final VideoSubmitEvent event = mMediaInfo.toSubmitEvent();
                EventBus.getDefault().post(event);
            }
        });

        // The surface is sized from the ratio mode, not from the video, and the player's scale
        // mode fits the picture inside it.
        final FrameLayout.LayoutParams surfaceViewLayoutParams = VideoSizeUtil.getRecorderLayoutParams(this, mRatioMode);
        mSurfaceView.setLayoutParams(surfaceViewLayoutParams);
    }

    private void initPlayer() {
        mPlayerState = AliPlayerState.unknown;
        mPlayer = AliPlayerFactory.createAliPlayer(getApplicationContext());

        // With auto play, prepare() alone starts playback, and looping replays the clip, so the
        // completion listener has nothing to do.
        mPlayer.setAutoPlay(true);
        mPlayer.setLoop(true);
        // Fit is only the starting mode. onPrepared may switch it once the track size is known.
        mPlayer.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FIT);

        mPlayer.setOnPreparedListener(new IPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                setPlayerScalingMode();
            }
        });
        mPlayer.setOnCompletionListener(new IPlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {

            }
        });
        mPlayer.setOnErrorListener(new IPlayer.OnErrorListener() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                Log.e(TAG, errorInfo.getMsg());
            }
        });
        mPlayer.setOnInfoListener(new IPlayer.OnInfoListener() {
            @Override
            public void onInfo(InfoBean infoBean) {

            }
        });
        mPlayer.setOnSeekCompleteListener(new IPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete() {

            }
        });
        mPlayer.setOnStateChangedListener(new IPlayer.OnStateChangedListener() {
            @Override
            public void onStateChanged(int stateCode) {
                mPlayerState = AliPlayerState.get(stateCode);
            }
        });

        // The player draws only while a surface exists. It is attached on creation and detached on
        // destruction, so after onStop it does not render to a dead surface.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                mPlayer.setDisplay(surfaceHolder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                mPlayer.redraw();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                mPlayer.setDisplay(null);
            }
        });
    }

    // Portrait videos fill the view, others fit inside it
    private void setPlayerScalingMode() {
        MediaInfo mediaInfo = mPlayer.getMediaInfo();

        // Only the first video track decides. For example, 720x1280 is taller than wide and fills
        // the view, while 1920x1080 and a square 1080x1080 fit. With no video track, the mode
        // stays fit.
        for(TrackInfo trackInfo : mediaInfo.getTrackInfos()) {
            if (trackInfo.getType() != TrackInfo.Type.TYPE_VIDEO) {
                continue;
            }
            final int width = trackInfo.getVideoWidth();
            final int height = trackInfo.getVideoHeight();
            if (width < height) {
                mPlayer.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FILL);
            } else {
                mPlayer.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FIT);
            }
            break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The base class asks for transient focus on the music stream. Its result is not checked
        // here, and focus is given back in finish() or when another activity starts.
        requestAudioFocus();

        // Prepares only from an early state. When coming back from a stop while paused or started,
        // the player keeps its source, and onResume restarts it instead.
        if (mUrlSource != null && (mPlayerState == AliPlayerState.unknown || mPlayerState == AliPlayerState.idle || mPlayerState == AliPlayerState.initialized)) {
            mPlayer.setDataSource(mUrlSource);
            mPlayer.prepare();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts only a paused player, so a player that auto play has already started is not
        // started twice.
        if (mPlayer != null && isPaused()) {
            mPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mPlayer != null && isPlaying()) {
            mPlayer.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            // Frees the player. It is not used after this point.
            mPlayer.release();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        final MediaClearEvent event = new MediaClearEvent();
        EventBus.getDefault().post(event);
        super.onBackPressed();
    }

    @Override
    void onAudioFocusChanged(int focusChange) {
        // super updates the occupied flag first, so the check below sees this change. Trace: while
        // playing, a transient loss pauses the player and sets mPlayAfterFocus. The next gain
        // clears the flag and starts the player. A duck counts as free, so playback goes on.
        super.onAudioFocusChanged(focusChange);

        if (isAudioOccupied()) {
            if (isPlaying()) {
                mPlayAfterFocus = true;
                mPlayer.pause();
            } else {
                // A loss while not playing clears the flag, so a later gain does not start a video
                // the user left paused.
                mPlayAfterFocus = false;
            }
        } else {
            if (mPlayAfterFocus) {
                mPlayAfterFocus = false;
                mPlayer.start();
            }
        }
    }
}
