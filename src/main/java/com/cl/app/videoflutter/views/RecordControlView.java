/*
 * Inflates a camera control bar and binds its close, record, camera-switch, flash, timer and
 * beauty buttons. Flash mode, beauty, timer, photo style and record state live in fields. Each
 * setter stores its value and calls updateViews, which redraws the icons and shows or hides the
 * side buttons. Each tap first passes a static time-based filter, then reports to the delegate
 * given to setDelegate. With no delegate set, the record button does nothing, while flash, timer
 * and beauty still toggle and redraw locally.
 */
package com.cl.app.videoflutter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cl.app.videoflutter.R;
import com.cl.app.videoflutter.types.FlashMode;
import com.cl.app.videoflutter.types.RecordState;

/**
 * 录制按钮
 */
public class RecordControlView extends RelativeLayout {

    private CircularProgressView mProgressView;
    private CLRecordButton mRecordButton;
    private ImageView mCloseButton;
    private ImageView mSwitchButton;
    private TextView mDurationLabel;
    private ImageView mFlashButton;
    private ImageView mTimerButton;
    private ImageView mBeautyButton;

    /**
     * Starts off; in the default non-photo style the flash button then cycles only between raw
     * values 0 and 1.
     */
    private FlashMode mFlashMode = FlashMode.off;
    /**
     * Beauty starts on, so the first updateViews from init draws the auto_fix_on icon.
     */
    private boolean mIsBeautyOn = true;
    private boolean mIsTimerOn = false;
    /**
     * Boxed and unboxed in several conditions, so setIsTakePhotoStyle must not receive null.
     */
    private Boolean isTakePhotoStyle = false;//拍照样式
    /**
     * Changed only through setRecordState, which leaves it untouched while photo style is on.
     */
    private RecordState mState = RecordState.STOP;
    /**
     * Null until setDelegate is called; every listener checks it before calling out.
     */
    private RecordControlViewDelegate mDelegate;

    public FlashMode getFlashMode() {
        return mFlashMode;
    }

    public void setFlashMode(FlashMode flashMode) {
        mFlashMode = flashMode;
        updateViews();
    }

    public boolean isBeautyOn() {
        return mIsBeautyOn;
    }

    public void setBeauty(boolean isOn) {
        mIsBeautyOn = isOn;
        updateViews();
    }

    public boolean isTimerOn() {
        return mIsTimerOn;
    }

    public void setTimer(boolean isOn) {
        mIsTimerOn = isOn;
        updateViews();
    }

    public void setIsTakePhotoStyle(Boolean takePhotoStyle) {
        isTakePhotoStyle = takePhotoStyle;
        if (!isTakePhotoStyle) {
            //非拍照样式没有自动闪光灯模式
            if (mFlashMode.raw > 1) {
                // Example: raw 2, reachable only in photo style, falls back to off here because
                // the video cycle stops at raw 1.
                mFlashMode = FlashMode.off;
            }
        }
        updateViews();
    }

    public boolean isRecording() {
        return mState == RecordState.RECORDING;
    }

    /**
     * Ignored in photo style, so mState keeps its last value and updateViews never shows the
     * recording look there.
     */
    public void setRecordState(RecordState state) {
        if (isTakePhotoStyle) {
            return;
        }
        mState = state;
        updateViews();
    }

    public RecordControlView(Context context) {
        this(context, null);
    }

    public RecordControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Attaching to this layout must come before assignViews, since the listeners and
        // updateViews dereference the looked-up child fields.
        LayoutInflater.from(getContext()).inflate(R.layout.video_recorder_control_view, this, true);
        assignViews();
        setViewListener();
        updateViews();
    }

    void setDelegate(RecordControlViewDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Only pushes both caller-supplied values to the label and the progress ring; no state here
     * changes.
     */
    void setDurationDescription(String description, int progress) {
        mDurationLabel.setText(description);
        mProgressView.setProgress(progress);
    }

    private void assignViews() {
        mDurationLabel = findViewById(R.id.cl_record_duration);
        mCloseButton = findViewById(R.id.cl_close_record);
        mRecordButton = findViewById(R.id.cl_start_record);
        mProgressView = findViewById(R.id.cl_record_progress);
        mSwitchButton = findViewById(R.id.cl_switch_camera);
        mFlashButton = findViewById(R.id.cl_video_flash);
        mTimerButton = findViewById(R.id.cl_video_timer);
        mBeautyButton = findViewById(R.id.cl_video_beauty);
    }

    private void setViewListener() {
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FastClickUtil.isFastClick()) {
                    return;
                }
                if (mDelegate != null) {
                    mDelegate.onBackClick();
                }
            }
        });

        mRecordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //录制和停止录制过滤
                if (FastClickUtil.isRecordWithOtherClick()) {
                    // Rejected only when another button was tapped less than 500 ms ago; see
                    // isRecordWithOtherClick.
                    return;
                }
                // State only toggles when a delegate is set. A stop redraws the buttons at once; a
                // start leaves that to the delegate, which may refuse to record.
                if (mDelegate != null) {
                    // In photo style every accepted tap asks for a photo, and the record state is
                    // never changed.
                    if (isTakePhotoStyle) {
                        mDelegate.onTakePhoto();
                    } else {
                        if (isRecording()) {
                            mDelegate.onStopRecordClick();
                            setRecordState(RecordState.STOP);
                        } else {
                            mDelegate.onStartRecord();
                        }
                    }
                }
            }
        });

        mSwitchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FastClickUtil.isFastClick()) {
                    return;
                }
                if (mDelegate != null) {
                    mDelegate.onCameraSwitch();
                }
            }
        });

        mFlashButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FastClickUtil.isFastClick()) {
                    return;
                }
                // Flash cycles by raw value. Photo style wraps after 2, so three modes. Video
                // style wraps after 1, e.g. raw 1 becomes 2, which resets to 0.
                int flashModeNum = getFlashMode().raw + 1;

                if (isTakePhotoStyle) {//拍照样式才有自动闪光灯模式
                    if (flashModeNum > 2) {
                        flashModeNum = 0;
                    }
                } else {
                    if (flashModeNum > 1) {
                        flashModeNum = 0;
                    }
                }
                // The icon is redrawn before the delegate hears the new mode.
                setFlashMode(FlashMode.get(flashModeNum));

                if (mDelegate != null) {
                    mDelegate.onFlashModeChanged(getFlashMode());
                }
            }
        });

        mTimerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FastClickUtil.isFastClick()) {
                    return;
                }
                // Stores and redraws first, so the delegate gets the new value read back from the
                // field.
                setTimer(!isTimerOn());
                if (mDelegate != null) {
                    mDelegate.onTimerStateChanged(isTimerOn());
                }
            }
        });

        mBeautyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FastClickUtil.isFastClick()) {
                    return;
                }
                setBeauty(!isBeautyOn());
                if (mDelegate != null) {
                    mDelegate.onBeautyStateChanged(isBeautyOn());
                }
            }
        });
    }


    private void updateViews() {
        // Returns early for calls made before assignViews has bound the child views.
        if (mRecordButton == null) return;
        // Side buttons hide only while recording in video style; in photo style they always stay
        // visible.
        if (!isTakePhotoStyle && mState == RecordState.RECORDING) {
            //如果是录制,入场动画
            mRecordButton.setIsRecording(true, 125);
            //关闭隐藏
            mCloseButton.setVisibility(GONE);
            //摄像头隐藏
            mSwitchButton.setVisibility(GONE);
            //定时器和美颜按钮隐藏
            mTimerButton.setVisibility(GONE);
            mBeautyButton.setVisibility(GONE);
            //闪光灯隐藏
            mFlashButton.setVisibility(GONE);
        } else {
            //出场动画
            mRecordButton.setIsRecording(false, 125);
            //关闭显示
            mCloseButton.setVisibility(VISIBLE);
            //摄像头显示
            mSwitchButton.setVisibility(VISIBLE);
            mTimerButton.setVisibility(VISIBLE);
            mBeautyButton.setVisibility(VISIBLE);
            mFlashButton.setVisibility(VISIBLE);
        }


        //定时器状态
        if (mIsTimerOn) {
            mTimerButton.setImageResource(R.mipmap.camera_timer_on);
        } else {
            mTimerButton.setImageResource(R.mipmap.camera_timer);
        }
        //美颜是否开启
        if (mIsBeautyOn) {
            mBeautyButton.setImageResource(R.mipmap.auto_fix_on);
        } else {
            mBeautyButton.setImageResource(R.mipmap.auto_fix);
        }

        //闪光灯状态
        switch (mFlashMode) {
            case on:
                mFlashButton.setImageResource(R.mipmap.flash);
                break;
            case off:
                mFlashButton.setImageResource(R.mipmap.flash_off);
                break;
            // Any mode other than on and off, which is reachable only in photo style, gets the
            // auto icon.
            default:
                mFlashButton.setImageResource(R.mipmap.flash_auto);
                break;
        }

    }

    /**
     * The static timestamps are shared by every RecordControlView instance in the process, not
     * kept per view.
     */
    private static class FastClickUtil {
        private static long lastClickTime;
        private static long lastNoRecordClickTime;
        public static final int MIN_DELAY_TIME = 500;  // 两次点击间隔不能少于500ms

        /**
         * Returns true when any button was tapped under MIN_DELAY_TIME ms ago; the first tap
         * compares against 0 and passes. It also stamps the time the record filter checks.
         */
        public static boolean isFastClick() {
            boolean flag = true;
            long currentClickTime = System.currentTimeMillis();
            if ((currentClickTime - lastClickTime) >= MIN_DELAY_TIME) {
                flag = false;
            }
            lastClickTime = currentClickTime;
            lastNoRecordClickTime = currentClickTime;
            return flag;
        }

        //录制和停止录制过滤
        public static boolean isRecordWithOtherClick() {
            // Compares only with the last non-record tap. A flash tap at 0 ms blocks a record tap
            // at 300 ms but not one at 600 ms, and record taps never block each other here.
            boolean flag = true;
            long currentClickTime = System.currentTimeMillis();
            if ((currentClickTime - lastNoRecordClickTime) >= MIN_DELAY_TIME) {
                flag = false;
            }
            // Stamping only lastClickTime lets a record tap hold off the other buttons for 500 ms
            // without resetting its own window.
            lastClickTime = currentClickTime;
            return flag;
        }
    }
}
