/*
 * Full-screen portrait capture screen that records video or takes a photo, depending on how it was
 * started. startRecord or startTakePhoto pack the options into Intent extras, and getData rebuilds
 * them in onCreate. initRecorder then pushes them into VideoRecordView, either at once if all four
 * permissions are held or after the permission result. The activity stays registered on EventBus
 * from onCreate to onDestroy, so any VideoSubmitEvent closes it and any MediaClearEvent deletes
 * the recorded slice files.
 */
package com.cl.app.videoflutter.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.aliyun.recorder.AliyunRecorderCreator;
import com.aliyun.svideo.sdk.external.struct.common.VideoQuality;
import com.aliyun.svideo.sdk.external.struct.encoder.VideoCodecs;
import com.cl.app.videoflutter.R;
import com.cl.app.videoflutter.event.MediaClearEvent;
import com.cl.app.videoflutter.event.VideoSubmitEvent;
import com.cl.app.videoflutter.types.CLMediaInfo;
import com.cl.app.videoflutter.types.MediaType;
import com.cl.app.videoflutter.types.RecordInputOptions;
import com.cl.app.videoflutter.utils.FixedToastUtil;
import com.cl.app.videoflutter.utils.PermissionUtil;
import com.cl.app.videoflutter.views.VideoRecordView;
import com.cl.app.videoflutter.views.VideoRecordViewDelegate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoRecordActivity extends AudioFocusActivity {
    private static final String TAG = VideoRecordActivity.class.getSimpleName();
    /**
     * The request code is matched in onRequestPermissionsResult; results for any other code are
     * ignored.
     */
    public static final int PERMISSION_REQUEST_CODE = 1000;

    private VideoRecordView mVideoRecordView;
    /**
     * Checked as one group, so if any one of the four is missing, all four are requested again.
     */
    String[] permission = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Overwritten in getData from the "mediaType" extra, which defaults to video when the extra is
     * absent.
     */
    MediaType mMediaType = MediaType.video;
    /**
     * Built only by getData, and read by initRecorder and by the preview delegate for the ratio
     * and resolution extras.
     */
    RecordInputOptions mOptions;

    // use toast content to indicate audio occupy
    private Toast audioOccupiedToast;
    /**
     * Created on the first call to showPermissionDialog and reused afterwards, so repeated denials
     * show the same dialog rather than stacking new ones.
     */
    private AlertDialog appDialog = null;

    /**
     * Same extras as startTakePhoto plus "mBeautyValue", except "mediaType". The keys must match
     * the ones read back in getData.
     */
    public static void startRecord(Context context, RecordInputOptions options) {
        Intent intent = new Intent(context, VideoRecordActivity.class);
        intent.putExtra("mBeautyValue", options.getBeautyValue());
        intent.putExtra("mResolutionMode", options.getResolutionMode());
        intent.putExtra("mMaxDuration", options.getMaxDurationMS());
        intent.putExtra("mMinDuration", options.getMinDurationMS());
        intent.putExtra("mRatioMode", options.getRatioMode());
        intent.putExtra("mGop", options.getGop());
        intent.putExtra("mFrame", options.getFrame());
        intent.putExtra("mVideoQuality", options.getVideoQuality());
        intent.putExtra("mVideoCodec", options.getVideoCodec());
        intent.putExtra("outputPath", options.getOutputPath());
        intent.putExtra("mediaType", MediaType.video.raw);
        context.startActivity(intent);
    }

    /**
     * Puts the same keys as startRecord except "mBeautyValue", so getData falls back to
     * DEFAULT_BEAUTY_VALUE in photo mode, and it marks the media type as image.
     */
    public static void startTakePhoto(Context context, RecordInputOptions options) {
        Intent intent = new Intent(context, VideoRecordActivity.class);
        intent.putExtra("mResolutionMode", options.getResolutionMode());
        intent.putExtra("mMaxDuration", options.getMaxDurationMS());
        intent.putExtra("mMinDuration", options.getMinDurationMS());
        intent.putExtra("mRatioMode", options.getRatioMode());
        intent.putExtra("mGop", options.getGop());
        intent.putExtra("mFrame", options.getFrame());
        intent.putExtra("mVideoQuality", options.getVideoQuality());
        intent.putExtra("mVideoCodec", options.getVideoCodec());
        intent.putExtra("outputPath", options.getOutputPath());
        intent.putExtra("mediaType", MediaType.image.raw);
        context.startActivity(intent);
    }

    /**
     * Each missing int extra falls back to its RecordInputOptions default, for example resolution
     * to RESOLUTION_720P and ratio to RATIO_MODE_9_16.
     */
    private void getData() {
        Intent intent = getIntent();
        int mediaTypeVal = intent.getIntExtra("mediaType", MediaType.video.raw);
        mMediaType = MediaType.get(mediaTypeVal);
        int mBeautyValue = intent.getIntExtra("mBeautyValue", RecordInputOptions.DEFAULT_BEAUTY_VALUE);
        int mResolutionMode = intent.getIntExtra("mResolutionMode", RecordInputOptions.RESOLUTION_720P);
        int mMaxDuration = intent.getIntExtra("mMaxDuration", RecordInputOptions.DEFAULT_VALUE_MAX_DURATION);
        int mMinDuration = intent.getIntExtra("mMinDuration", RecordInputOptions.DEFAULT_VALUE_MIN_DURATION);
        int mRatioMode = intent.getIntExtra("mRatioMode", RecordInputOptions.RATIO_MODE_9_16);
        int mGop = intent.getIntExtra("mGop", RecordInputOptions.DEFAULT_VALUE_GOP);
        int mFrame = intent.getIntExtra("mFrame", RecordInputOptions.DEFAULT_VALUE_FRAME);
        // Quality and codec travel as Serializable extras, so a missing extra reads back as null
        // and is replaced with HD or H264_HARDWARE.
        VideoQuality mVideoQuality = (VideoQuality) intent.getSerializableExtra("mVideoQuality");
        if (mVideoQuality == null) {
            mVideoQuality = VideoQuality.HD;
        }
        VideoCodecs mVideoCodec = (VideoCodecs) intent.getSerializableExtra("mVideoCodec");
        if (mVideoCodec == null) {
            mVideoCodec = VideoCodecs.H264_HARDWARE;
        }
        // No default is given for the output path, so it stays null when the caller set none.
        String path = intent.getStringExtra("outputPath");

        mOptions = new RecordInputOptions.Builder()
                .setBeautyValue(mBeautyValue)
                .setResolutionMode(mResolutionMode)
                .setRatioMode(mRatioMode)
                .setMaxDuration(mMaxDuration)
                .setMinDuration(mMinDuration)
                .setGop(mGop)
                .setFrame(mFrame)
                .setVideoQuality(mVideoQuality)
                .setVideoCodec(mVideoCodec)
                .setOutputPath(path)
                .build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Android requires window features to be requested before content is added, which is why
        // this comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.video_recorder_activity_record);
        mVideoRecordView = findViewById(R.id.cl_video_record_view);
        // Must run before the permission branch, because initRecorder reads mMediaType and
        // mOptions.
        getData();
        if (!PermissionUtil.checkPermissionsGroup(this, permission)) {
            PermissionUtil.requestPermissions(this, permission, PERMISSION_REQUEST_CODE);
        } else {
            initRecorder();
        }

        // Paired with unregister in onDestroy; while registered, this activity receives the events
        // it posts itself.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Audio focus is taken on every start but released only in onDestroy, through the base
        // class.
        requestAudioFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoRecordView.onResume();
        mVideoRecordView.startPreview();
        // A fresh delegate is installed on every resume, replacing the previous one.
        mVideoRecordView.setDelegate(new VideoRecordViewDelegate() {
            @Override
            public void onBackClick() {
                // The finish here is followed by a bare VideoSubmitEvent, which this activity's
                // own subscriber also receives while it is still registered.
                VideoRecordActivity.this.finish();
                EventBus.getDefault().post(new VideoSubmitEvent());
            }

            @Override
            public void toPreview(CLMediaInfo mediaInfo) {
                Intent intent = new Intent();

                // The preview screen is chosen by class name. Images go to ImagePreviewActivity,
                // and everything else goes to VideoPreviewActivity, which also gets the ratio and
                // resolution modes.
                if (mediaInfo.mediaType == MediaType.image) {
                    intent.setClassName(VideoRecordActivity.this,
                            "com.cl.app.videoflutter.activities.ImagePreviewActivity");
                } else {
                    intent.setClassName(VideoRecordActivity.this,
                            "com.cl.app.videoflutter.activities.VideoPreviewActivity");
                    intent.putExtra("key_param_ratio_mode", mOptions.getRatioMode());
                    intent.putExtra("key_param_resolution_mode", mOptions.getResolutionMode());
                }
                intent.putExtra("key_param_media_info", mediaInfo);
                VideoRecordActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    protected void onPause() {
        // The view is paused and its preview stopped before the superclass pause runs.
        mVideoRecordView.onPause();
        mVideoRecordView.stopPreview();
        super.onPause();
        // Cancels the audio-occupied toast shown by onRestart, so it does not linger over other
        // screens.
        if (audioOccupiedToast != null) {
            audioOccupiedToast.cancel();
            audioOccupiedToast = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != mVideoRecordView) {
            mVideoRecordView.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        // The recorder is released before the superclass teardown and before audio focus and the
        // EventBus registration are dropped.
        mVideoRecordView.destroyRecorder();
        super.onDestroy();
        abandonAudioFocus();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // 重新进入录制页面，检查是否有音频占用，弹出提示
        if (isAudioOccupied()) {
            // The toast is kept in a field so that onPause can cancel it.
            audioOccupiedToast = FixedToastUtil.show(this, getResources().getString(R.string.cl_recorder_audio_occupied_tip));
        }
    }

    @Override
    public void onBackPressed() {

        // Subscribers receive an event with no file path set. With MAIN thread mode and a post
        // from the main thread, this activity's own onVideoSubmitEvent runs before
        // super.onBackPressed.
        EventBus.getDefault().post(new VideoSubmitEvent());
        super.onBackPressed();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers no results: a cancellation, not a grant.
        boolean isAllGranted = grantResults.length > 0;
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Any single non-granted entry fails the whole set. For example, the results [GRANTED,
            // DENIED, GRANTED, GRANTED] stop at the second entry and lead to the dialog, not to
            // initRecorder.
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                }
            }

            if (isAllGranted) {
                // 所有权限已经授权
                initRecorder();
            } else {
                // 提示用户应该去应用设置界面手动开启权限
                showPermissionDialog();
            }
        }
    }

    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The message is the app name joined directly to the reminder string, with no separator
        // added.
        String dialogMessage = getString(R.string.app_name) + getResources().getString(R.string.cl_recorder_dialog_permission_remind);
        builder.setMessage(dialogMessage);

        String dialogPositiveText = getResources().getString(R.string.cl_request_permission_positive_text);
        // The positive button opens this package's system app-details screen, using a "package:"
        // URI, as a new task that is kept out of history and recents.
        builder.setPositiveButton(dialogPositiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }
        });
        // The dialog cannot be dismissed by back or an outside tap, only by one of its two
        // buttons.
        builder.setCancelable(false);
        String dialogNegativeText = getResources().getString(R.string.cl_request_permission_negative_text);
        builder.setNegativeButton(dialogNegativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        if (appDialog == null)
            appDialog = builder.create();
        // The isShowing check prevents a second show() while the dialog is already visible.
        if (null != appDialog && !appDialog.isShowing()) {
            appDialog.show();
        }
    }

    /**
     * 初始化录制器
     */
    private void initRecorder() {

        // Runs either from onCreate when permissions are already held or from the permission
        // callback after a full grant. Until then, the view has no settings and no recorder.
        mVideoRecordView.setActivity(this);
        mVideoRecordView.setMediaType(mMediaType);
        if (mOptions != null) {
            mVideoRecordView.setBeautyValue(mOptions.getBeautyValue());
            mVideoRecordView.setResolutionMode(mOptions.getResolutionMode());
            mVideoRecordView.setVideoMaxDuration(mOptions.getMaxDurationMS());
            mVideoRecordView.setVideoMinDuration(mOptions.getMinDurationMS());

            mVideoRecordView.setRatioMode(mOptions.getRatioMode());
            mVideoRecordView.setGop(mOptions.getGop());
            mVideoRecordView.setFrame(mOptions.getFrame());
            mVideoRecordView.setVideoQuality(mOptions.getVideoQuality());
            mVideoRecordView.setVideoCodec(mOptions.getVideoCodec());
            mVideoRecordView.setOutputPath(mOptions.getOutputPath());

            // The recorder is handed over only after every option has been applied to the view.
            mVideoRecordView.setRecorder(AliyunRecorderCreator.getRecorderInstance(this));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoSubmitEvent(VideoSubmitEvent videoSubmitEvent) {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoRecordClearEvent(MediaClearEvent mediaClearEvent) {
        // Deleting the recorded slice files is delegated to the view when it exists.
        if (mVideoRecordView != null) {
            mVideoRecordView
                    .deleteSliceFile();
        }
    }

}
