/*
 * Hosts an Aliyun short-video recorder inside a FrameLayout, stacking a camera preview surface, a
 * RecordControlView overlay and a FocusView, and delivers each recorded video or captured photo to
 * a VideoRecordViewDelegate as a CLMediaInfo. Callers set the configuration through the setters
 * and the activity through setActivity, then call setRecorder, which applies that configuration
 * once and builds the child views. Control-view taps drive startRecord, stopRecord and takePhoto.
 * Recorder callbacks are posted to the UI thread: a stopped clip goes through handleStopCallback,
 * which either prompts about the minimum length or starts FinishRecodingTask, and its onFinish
 * result goes to the delegate. The flags tmpIsComplete, isStopToCompleteDuration and isMaxDuration
 * are shared between the buttons and the callbacks.
 */
package com.cl.app.videoflutter.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.aliyun.common.utils.CommonUtil;
import com.aliyun.recorder.supply.AliyunIClipManager;
import com.aliyun.recorder.supply.AliyunIRecorder;
import com.aliyun.recorder.supply.RecordCallback;
import com.aliyun.svideo.sdk.external.struct.common.VideoQuality;
import com.aliyun.svideo.sdk.external.struct.encoder.VideoCodecs;
import com.aliyun.svideo.sdk.external.struct.recorder.CameraType;
import com.aliyun.svideo.sdk.external.struct.recorder.FlashType;
import com.aliyun.svideo.sdk.external.struct.recorder.MediaInfo;
import com.cl.app.videoflutter.R;
import com.cl.app.videoflutter.activities.VideoRecordActivity;
import com.cl.app.videoflutter.types.CLMediaInfo;
import com.cl.app.videoflutter.types.Constants;
import com.cl.app.videoflutter.types.FlashMode;
import com.cl.app.videoflutter.types.MediaType;
import com.cl.app.videoflutter.types.RecordState;
import com.cl.app.videoflutter.utils.FixedToastUtil;
import com.cl.app.videoflutter.utils.PermissionUtil;
import com.cl.flutter.cl_native_ui_kit.util.ThreadUtil;
import com.cl.app.videoflutter.utils.TimeUtil;
import com.cl.app.videoflutter.utils.ToastUtil;
import com.cl.app.videoflutter.utils.VideoSizeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

/**
 * Implements OnScaleGestureListener so that a pinch on the preview surface, routed here by
 * initRecordSurface, drives the recorder's zoom.
 */
public class VideoRecordView extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    private static final String TAG = VideoRecordView.class.getSimpleName();
    /**
     * Receives previews and back clicks; it stays null until setDelegate, and because setDelegate
     * ignores null it cannot be cleared afterwards.
     */
    private VideoRecordViewDelegate mDelegate;
    /**
     * Held weakly and used for permission requests, dialogs and preview sizing; setActivity must
     * run before setRecorder, because initRecordSurface dereferences this field.
     */
    private WeakReference<Activity> mActivity;
    private AliyunIRecorder mRecorder;
    /**
     * Chooses between photo and video behaviour: the button style, the flash mapping and whether
     * onPictureBack saves a file.
     */
    private MediaType mMediaType = MediaType.video;
    private RecordControlView mControlView;
    private SurfaceView mRecorderSurfaceView;
    private FocusView mFocusView;
    /**
     * Starts as FRONT; initRecorder switches it to BACK when the recorder reports exactly one
     * camera, and onCameraSwitch keeps it in step with the recorder.
     */
    private CameraType mCameraType = CameraType.FRONT;

    /**
     * Set by onPause and cleared by onResume; while true, startRecord and takePhoto return without
     * touching the recorder.
     */
    private boolean mIsBackground;


    private int mGop;                                           //gop
    private int mFrame;                                         //帧率
    /**
     * Maximum total duration in milliseconds, handed to the clip manager and used as the 100% mark
     * in onProgress.
     */
    private int mMaxDurationMS;                                 //录制最长的时间
    /**
     * Minimum total duration in milliseconds; stopping below it opens the continue-or-re-record
     * dialog in handleStopCallback.
     */
    private int mMinDurationMS;

    /**
     * Passed to VideoSizeUtil both for the preview layout size and for the output video height.
     */
    private int mRatioMode;                                     //视频画面比例
    private VideoQuality mVideoQuality;                         //视频质量
    private int mResolutionMode;                                //视频分辨率
    private VideoCodecs mVideoCodec;                            //编码方式
    private int mBeautyValue;                                   //美颜
    private String mOutputPath;                                 //路径


    /**
     * Built in setMediaInfo; takePhoto also uses its size as the fallback picture size.
     */
    private MediaInfo mOutputInfo;

    /**
     * Taken from the recorder in initRecorder; its getDuration is the summed length of the clips
     * already completed.
     */
    private AliyunIClipManager mClipManager;

    public VideoRecordView(Context context) {
        super(context);
    }

    public VideoRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoRecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Can be called before or after setRecorder: if the control view already exists its style is
     * updated now, otherwise initControlView reads mMediaType when it is built.
     */
    public void setMediaType(MediaType mediaType) {
        mMediaType = mediaType;
        if (mControlView != null) {
            mControlView.setIsTakePhotoStyle(mediaType == MediaType.image);
        }
    }

    public void setDelegate(VideoRecordViewDelegate delegate) {
        if (delegate != null) {
            mDelegate = delegate;
        }
    }

    public void setActivity(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }


    /**
     * These setters only store values; initRecorder and setMediaInfo read them once inside
     * setRecorder, so a change made after that call never reaches the recorder.
     */
    public void setGop(int gop) {
        mGop = gop;
    }
    public int getGop() {
        return mGop;
    }

    public void setFrame(int frame) {
        mFrame = frame;
    }

    public void setVideoMaxDuration(int videoMaxDuration) {
        mMaxDurationMS = videoMaxDuration;
    }

    public void setVideoMinDuration(int videoMinDuration) {
        mMinDurationMS = videoMinDuration;
    }


    public void setRatioMode(int ratioMode) {
        mRatioMode = ratioMode;
    }

    public void setVideoQuality(VideoQuality videoQuality) {
        mVideoQuality = videoQuality;
    }

    public void setResolutionMode(int resolutionMode) { mResolutionMode = resolutionMode; }

    public void setVideoCodec(VideoCodecs videoCodecs) {
        mVideoCodec = videoCodecs;
    }

    public void setBeautyValue(int beautyValue) { mBeautyValue = beautyValue; }

    public void setOutputPath(String outputPath) { mOutputPath = outputPath; }

    /**
     * Applies the stored configuration and then builds the overlays; because initRecorder adds the
     * surface view first, the control and focus views added afterwards are drawn above it.
     */
    public void setRecorder(AliyunIRecorder recorder) {
        mRecorder = recorder;
        initRecorder();
        initVideoView();
    }

    /**
     * Only flips mIsBackground; the recorder preview itself is started and stopped through
     * startPreview and stopPreview.
     */
    public void onPause() {
        mIsBackground = true;
    }

    public void onResume() {
        mIsBackground = false;
    }

    public void onStop() {
        if (mFocusView != null) {
            mFocusView.activityStop();
        }
    }


    /**
     * Pushes the stored settings into the recorder and clip manager, picks the camera, creates the
     * preview surface and output media info, and registers the callback that drives the rest of
     * the flow.
     */
    private void initRecorder() {
        mRecorder.setGop(mGop);
        mRecorder.setVideoQuality(mVideoQuality);
        // Beauty is switched on exactly when the value is positive: 0 turns it off, while 3 turns
        // it on at level 3.
        mRecorder.setBeautyStatus(mBeautyValue > 0);
        mRecorder.setBeautyLevel(mBeautyValue);
        mRecorder.setOutputPath(mOutputPath);

        mClipManager = mRecorder.getClipManager();
        mClipManager.setMaxDuration(mMaxDurationMS);
        mClipManager.setMinDuration(mMinDurationMS);

        mRecorder.setFocusMode(0);
        // With a single camera the back camera is forced; otherwise the current choice (FRONT by
        // default) is kept.
        mCameraType = mRecorder.getCameraCount() == 1 ?
                CameraType.BACK :
                mCameraType;
        mRecorder.setCamera(mCameraType);

        initRecordSurface();
        setMediaInfo();

        // The callbacks may arrive off the UI thread, so every one that touches views or the
        // delegate posts its work through ThreadUtil.runOnUiThread.
        mRecorder.setRecordCallBack(new RecordCallback() {
            @Override
            public void onComplete(final boolean validClip, final long clipDuration) {
                int currentDuration = mClipManager.getDuration();
                Log.i(TAG, "on complete duration : " + clipDuration + ", clipManager.getDuration() = " + currentDuration);
                tmpIsComplete = true;
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mRecorder == null) return;
                        isStopToCompleteDuration = false;
                        handleStopCallback(validClip, clipDuration);
                    }
                });
            }

            @Override
            public void onFinish(final String outputPath) {
                Log.i(TAG, "on finish: " + outputPath);
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDelegate != null) {
                            CLMediaInfo mediaInfo = new CLMediaInfo();
                            mediaInfo.mediaType = MediaType.video;
                            mediaInfo.filePath = outputPath;
                            mediaInfo.duration = mClipManager.getDuration();
                            mediaInfo.width = mRecorderSurfaceView.getWidth();
                            mediaInfo.height = mRecorderSurfaceView.getHeight();
                            mDelegate.toPreview(mediaInfo);
                        }
                    }
                });
            }

            @Override
            public void onProgress(final long duration) {
                final int recordTime = (int) duration + mClipManager.getDuration();
                final int max = mClipManager.getMaxDuration();
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mControlView != null) {
                            int progress = max > 0 ? (recordTime * 100) / max : 0;
                            mControlView.setDurationDescription(TimeUtil.formatTime(recordTime), progress);
                        }
                    }
                });
            }

            @Override
            public void onMaxDuration() {
                Log.i(TAG, "on max duration");
                isMaxDuration = true;
            }

            @Override
            public void onError(int errorCode) {
                Log.e(TAG, "on error:" + errorCode);
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tmpIsComplete = true;
                        mControlView.setRecordState(RecordState.STOP);
                    }
                });
            }

            @Override
            public void onInitReady() {
                Log.i(TAG, "on init ready");
            }

            @Override
            public void onPictureDataBack(byte[] bytes) {

            }

            // Saves the bitmap only in image mode: it is written as a JPEG at quality 100 under
            // mOutputPath with a random UUID name, on the UI thread, before the delegate gets a
            // preview.
            @Override
            public void onPictureBack(final Bitmap bitmap) {
                Log.d("aaaa", "++++++++++++++++++++++");
                Log.d("aaaa", "=====" + bitmap.getWidth() + "," + bitmap.getHeight());
                Log.d("aaaa", "-----" + mOutputInfo.getVideoWidth() + "," + mOutputInfo.getVideoHeight());
                Log.d("aaaa", "-----" + mRecorderSurfaceView.getWidth() + "," + mRecorderSurfaceView.getHeight());
                if (mMediaType == MediaType.image) {
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mDelegate != null) {
                                String fileName = UUID.randomUUID().toString() + ".jpg";
                                String path;
                                // Adds a separator only when one is missing, so "/sdcard/out" and
                                // "/sdcard/out/" both give "/sdcard/out/<uuid>.jpg".
                                if (mOutputPath.endsWith("/")) {
                                    path = mOutputPath + fileName;
                                } else {
                                    path = mOutputPath + "/" + fileName;
                                }
                                try {
                                    File file = new File(path);
                                    FileOutputStream fos = new FileOutputStream(file);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Activity activity = mActivity.get();
                                    if (activity != null) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setMessage("照片保存失败,请重新拍摄");
                                        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        builder.show();
                                    }
                                    // On a write failure the dialog asks the user to shoot again
                                    // and the delegate is not called.
                                    return;
                                }
                                CLMediaInfo mediaInfo = new CLMediaInfo();
                                mediaInfo.mediaType = MediaType.image;
                                mediaInfo.filePath = path;
                                // The duration comes from the clip manager, not from the photo, so
                                // it reflects whatever clips are currently stored.
                                mediaInfo.duration = mClipManager.getDuration();
                                mediaInfo.width = mRecorderSurfaceView.getWidth();
                                mediaInfo.height = mRecorderSurfaceView.getHeight();
                                mDelegate.toPreview(mediaInfo);
                            }
                        }
                    });
                }
            }

            @Override
            public void onDrawReady() {
            }
        });

    }

    /**
     * Creates the preview surface: two or more pointers feed the scale detector for zoom, one
     * pointer feeds the tap detector for focus, and every event is consumed so the detectors
     * receive the full gesture sequence.
     */
    private void initRecordSurface() {
        mRecorderSurfaceView = new SurfaceView(getContext());
        final ScaleGestureDetector scale = new ScaleGestureDetector(getContext(), this);
        final GestureDetector gesture = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mRecorder == null) {
                    return true;
                }
                // Focus is given as a fraction of the view, e.g. a tap at (540, 960) on a
                // 1080x1920 surface sends (0.5, 0.5).
                float x = e.getX() / mRecorderSurfaceView.getWidth();
                float y = e.getY() / mRecorderSurfaceView.getHeight();
                mRecorder.setFocus(x, y);
                return true;
            }
        });

        mRecorderSurfaceView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getPointerCount() >= 2) {
                    scale.onTouchEvent(event);
                } else if (event.getPointerCount() == 1) {
                    gesture.onTouchEvent(event);
                }
                return true;
            }
        });

        mRecorder.setDisplayView(mRecorderSurfaceView);

        addSubView(mRecorderSurfaceView);

        // The same width and height go to the recorder's preview size and to the view, so the
        // camera frame matches the on-screen area; these params replace the full-size params set
        // by addSubView just above.
        FrameLayout.LayoutParams layoutParams = VideoSizeUtil.getRecorderLayoutParams(mActivity.get(), mRatioMode);
        mRecorder.resizePreviewSize(layoutParams.width, layoutParams.height);
        mRecorderSurfaceView.setLayoutParams(layoutParams);
    }

    private void setMediaInfo() {
        mOutputInfo = new MediaInfo();
        // Frame rate comes from the options' frame.
        mOutputInfo.setFps(mFrame);
        mOutputInfo.setVideoWidth(VideoSizeUtil.getVideoWidth(mResolutionMode));
        mOutputInfo.setVideoHeight(VideoSizeUtil.getVideoHeight(mRatioMode, mResolutionMode));
        mOutputInfo.setVideoCodec(mVideoCodec);
        mRecorder.setMediaInfo(mOutputInfo);
    }

    private void initVideoView() {
        initControlView();
        initFocusView();
    }

    /**
     * Each control action is wired here; photo, start and stop proceed only while tmpIsComplete is
     * true.
     */
    private void initControlView() {
        mControlView = new RecordControlView(getContext());
        mControlView.setIsTakePhotoStyle(MediaType.image == mMediaType);
        mControlView.setBeauty(mBeautyValue > 0);
        mControlView.setFlashMode(FlashMode.off);
        mControlView.setDelegate(new RecordControlViewDelegate() {
            @Override
            public void onBackClick() {
                if (mDelegate != null) {
                    mDelegate.onBackClick();
                }
            }

            @Override
            public void onTakePhoto() {
                if (!tmpIsComplete) return;

                takePhoto();
            }

            @Override
            public void onStartRecord() {
                if (!tmpIsComplete) return;

                startRecord();
            }

            @Override
            public void onStopRecordClick() {
                if (!tmpIsComplete) return;
                stopRecord();
            }

            // The int returned by switchCamera is matched against each CameraType's getType; if
            // none matches, mCameraType keeps its old value. On the front camera the flash is
            // forced off in both the UI and the recorder.
            @Override
            public void onCameraSwitch() {
                if (mRecorder != null) {
                    int type = mRecorder.switchCamera();
                    for (CameraType cameraType : CameraType.values()) {
                        if (cameraType.getType() == type) {
                            mCameraType = cameraType;
                        }
                    }
                    if (CameraType.FRONT == mCameraType) {
                        if (mControlView != null) {
                            mControlView.setFlashMode(FlashMode.off);
                            mRecorder.setLight(FlashType.OFF);
                        }
                    }
                }
            }

            @Override
            public void onFlashModeChanged(FlashMode flashMode) {
                FlashType flashType = FlashType.AUTO;
                switch (flashMode) {
                    case off:
                        flashType = FlashType.OFF;
                        break;
                    case on:
                        flashType = MediaType.video == mMediaType
                                ? FlashType.TORCH
                                : FlashType.ON;
                        break;
                    default:
                        flashType = FlashType.AUTO;
                        break;
                }
                if (mCameraType == CameraType.FRONT &&
                        flashType != FlashType.OFF) {
                    mControlView.setFlashMode(FlashMode.off);
                    return;
                }
                mRecorder.setLight(flashType);
            }

            @Override
            public void onBeautyStateChanged(boolean state) {
                mRecorder.setBeautyStatus(state);
            }

            @Override
            public void onTimerStateChanged(boolean state) {
            }
        });
        addSubView(mControlView);
    }

    private void initFocusView() {
        mFocusView = new FocusView(getContext());
        mFocusView.setPadding(10, 10, 10, 10);
        addSubView(mFocusView);
    }

    /**
     * Every child is added at MATCH_PARENT size; initRecordSurface then overrides the surface's
     * size.
     */
    private void addSubView(View view) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addView(view, params);
    }

    /**
     * Accumulated zoom kept in the range 0 to 1 and carried over between pinches; lastScaleFactor
     * holds the detector's factor from the previous event.
     */
    private float scaleFactor;
    private float lastScaleFactor;

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        lastScaleFactor = detector.getScaleFactor();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float addition = detector.getScaleFactor() - lastScaleFactor;
        scaleFactor += addition;
        lastScaleFactor = detector.getScaleFactor();
        if (scaleFactor < 0) {
            scaleFactor = 0;
        }
        if (scaleFactor > 1) {
            scaleFactor = 1;
        }
        mRecorder.setZoom(scaleFactor);
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    /**
     * tmpIsComplete gates the photo, start and stop buttons; isStopToCompleteDuration is true from
     * stopRecord until onComplete and blocks repeated stops and deleteSliceFile; isMaxDuration is
     * set by onMaxDuration and cleared only in deleteSliceFile.
     */
    private boolean tmpIsComplete = true;
    private boolean isStopToCompleteDuration = false;
    private boolean isMaxDuration = false;

    /**
     * A valid clip at the limit is finished at once; otherwise a total below the minimum prompts,
     * e.g. a 3000 ms minimum with 2000 ms recorded asks for at least 3 seconds (integer division,
     * so 2500 ms would show 2). Continuing adds another clip, re-recording deletes the parts
     * first, and with no activity nothing happens.
     */
    private void handleStopCallback(boolean clipValid, long duration) {
        if (mControlView != null) {
            mControlView.setRecordState(RecordState.STOP);
        }
        if (isMaxDuration && clipValid) {
            finishRecording();
        } else if (mClipManager.getDuration() < mMinDurationMS) {
            final Activity activity = mActivity.get();
            if (activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("至少需要录制" + (mMinDurationMS / 1000) + "秒, 是否继续录制?");
                builder.setPositiveButton("继续录制", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startRecord();
                    }
                });
                builder.setNegativeButton("重新录制", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSliceFile();
                        startRecord();
                    }
                });
                builder.show();
            }
        } else {
            finishRecording();
        }
    }

    /**
     * Does nothing until setRecorder has supplied a recorder, or after destroyRecorder has cleared
     * it.
     */
    public void startPreview() {
        if (mRecorder == null) return;
        mRecorder.startPreview();
    }

    public void stopPreview() {
        if (mRecorder != null) {
            mRecorder.stopPreview();
        }
    }

    /**
     * Shared by takePhoto and startRecord: if any of these is missing, all are requested and the
     * action is dropped, so the user has to tap again after granting.
     */
    String[] permission = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * After the activity, permission and free-space checks, it picks the first size the recorder
     * reports, in whatever order the list comes, and calls takePicture; with an empty list it
     * falls back to the output video size and takePhoto.
     */
    private void takePhoto() {
        Activity activity = mActivity.get();
        if (activity == null) return;
        //check permissions
        if (!PermissionUtil.checkPermissionsGroup(getContext(), permission)
                && mActivity != null) {
            PermissionUtil.requestPermissions(activity, permission, VideoRecordActivity.PERMISSION_REQUEST_CODE);
            return;
        }

        //check space
        if (CommonUtil.SDFreeSize() < 50 * 1000 * 1000) {
            FixedToastUtil.show(getContext(), getResources().getString(R.string.cl_no_free_memory));
            return;
        }

        if (mRecorder != null && !mIsBackground) {
            List<Camera.Size> supportedPictureSize = mRecorder.getSupportedPictureSize();
            if (!supportedPictureSize.isEmpty()) {
                mRecorder.setPictureSize(supportedPictureSize.get(0));
                mRecorder.takePicture(true);
            } else {
                mRecorder.setPictureSize(new com.aliyun.common.utils.Size(mOutputInfo.getVideoWidth(), mOutputInfo.getVideoHeight()));
                mRecorder.takePhoto(true);
            }
        }
    }

    /**
     * Runs the same checks as takePhoto, then refuses a new clip once the maximum was reached;
     * each clip gets its own "<millis>-record.mp4" path under the Constants directory, replacing
     * the path set in initRecorder, while photos still use mOutputPath.
     */
    private void startRecord() {
        Activity activity = mActivity.get();
        if (activity == null) return;
        //check permissions
        if (!PermissionUtil.checkPermissionsGroup(getContext(), permission)
                && mActivity != null) {
            PermissionUtil.requestPermissions(activity, permission, VideoRecordActivity.PERMISSION_REQUEST_CODE);
            return;
        }

        //check space
        if (CommonUtil.SDFreeSize() < 50 * 1000 * 1000) {
            FixedToastUtil.show(getContext(), getResources().getString(R.string.cl_no_free_memory));
            return;
        }

        if (isMaxDuration) {
            mControlView.setRecordState(RecordState.STOP);
            return;
        }

        if (mRecorder != null && !mIsBackground) {
            mControlView.setRecordState(RecordState.RECORDING);

            String path = Constants.SDCardConstants.getDir(getContext().getApplicationContext())
                    + File.separator
                    + System.currentTimeMillis()
                    + "-record.mp4";

            mRecorder.setOutputPath(path);

            mRecorder.startRecording();
            Log.d(TAG, "start recording");
        }
    }

    /**
     * Stops only while the control view shows recording and no stop is pending; the flag is set
     * before stopRecording so a second tap is ignored until onComplete clears it.
     */
    private void stopRecord() {
        Log.d(TAG, "stop recording");
        if (mRecorder != null) {
            if (!isStopToCompleteDuration) {
                if (mControlView.isRecording()) {
                    isStopToCompleteDuration = true;
                    mRecorder.stopRecording();
                }
            }
        }
    }

    /**
     * Static and holding the view weakly so a running merge does not keep the view alive; a result
     * of -1 means the view was gone, and any nonzero result shows the compose-failure toast, while
     * success is reported through onFinish.
     */
    public static class FinishRecodingTask extends AsyncTask<Void, Integer, Integer> {

        WeakReference<VideoRecordView> weakReference = null;

        FinishRecodingTask(VideoRecordView recordView) {
            weakReference = new WeakReference<VideoRecordView>(recordView);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (weakReference == null) {
                return -1;
            }
            VideoRecordView recordView = weakReference.get();
            if (null != recordView) {
                Log.i(TAG, "finishRecording");
                return recordView.mRecorder.finishRecording();
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (weakReference == null) return;
            if (result != 0) {
                Log.e(TAG, "合成失败 错误码 : " + result);
                VideoRecordView recordView = weakReference.get();
                if (recordView != null) {
                    ToastUtil.show(recordView.getContext(), R.string.cl_record_mix_compose_failure);
                }
            }
        }
    }

    private AsyncTask<Void, Integer, Integer> finishRecodingTask;

    /**
     * Runs on the thread-pool executor so the merge stays off the UI thread; the handle is kept so
     * destroyRecorder can cancel it.
     */
    private void finishRecording() {
        finishRecodingTask = new FinishRecodingTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears the recorded parts first, while mRecorder still exists (deleteSliceFile needs it),
     * then cancels any pending merge and destroys and nulls the recorder, which the onComplete
     * runnable checks.
     */
    public void destroyRecorder() {
        deleteSliceFile();

        if (finishRecodingTask != null) {
            finishRecodingTask.cancel(true);
            finishRecodingTask = null;
        }

        if (mRecorder != null) {
            mRecorder.destroy();
            mRecorder = null;
            Log.i(TAG, "recorder destroy");
        }
    }

    /**
     * Skipped while a stop is waiting for onComplete; otherwise it removes all parts, clears
     * isMaxDuration so recording can start again, and blanks the duration label.
     */
    public void deleteSliceFile() {
        if (isStopToCompleteDuration) return;
        if (mRecorder != null) {
            isMaxDuration = false;
            mRecorder.getClipManager().deleteAllPart();
            if (mControlView != null) {
                mControlView.setDurationDescription("", 0);
            }
        }
    }
}
