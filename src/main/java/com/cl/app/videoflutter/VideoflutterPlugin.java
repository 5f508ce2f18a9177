/*
 * Bridges a Flutter method channel named "videoflutter" to native photo capture, video recording,
 * media inspection, face detection, frame saving and video player control. onMethodCall dispatches
 * on the method name. Photo and record calls launch VideoRecordActivity and park their Result in
 * onRecordResult, which is completed later when a VideoSubmitEvent reaches onVideoSubmitEvent
 * through EventBus. Cover, info, face-detect and stream-save calls each start an AsyncTask on the
 * thread pool and hand it the Result, keeping the task so the next call of the same kind can
 * cancel it. onAttachedToEngine supplies the channel, subscription and messenger, and activity
 * attachment adds the Activity and an AliUpload built on that messenger.
 */
package com.cl.app.videoflutter;

import android.app.Activity;
import android.os.AsyncTask;

import com.aliyun.svideo.sdk.external.struct.common.VideoQuality;
import com.cl.app.videoflutter.activities.VideoRecordActivity;
import com.cl.app.videoflutter.event.VideoSubmitEvent;
import com.cl.app.videoflutter.flutterviews.VideoPlayView;
import com.cl.app.videoflutter.models.AliUpload;
import com.cl.app.videoflutter.models.CLVideoPlayer;
import com.cl.app.videoflutter.types.CLVideoError;
import com.cl.app.videoflutter.types.RecordInputOptions;
import com.cl.app.videoflutter.utils.CaptureStreamSaveHelper;
import com.cl.app.videoflutter.utils.FaceDetectHelper;
import com.cl.app.videoflutter.utils.PathUtil;
import com.cl.app.videoflutter.utils.VideoCoverHelper;
import com.cl.app.videoflutter.utils.VideoInfoHelper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoflutterPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
  /**
   * These are the method names the Dart side invokes. onMethodCall compares call.method against
   * each with equals, and any other name is answered with notImplemented.
   */
  private static final String CALLED_TAKE_PHOTO = "takePhoto";
  private static final String CALLED_RECORD = "record";
  private static final String CALLED_RELEASE_PLAYER = "releasePlayer";
  private static final String CALLED_GET_LOCAL_VIDEO_COVER = "getLocalVideoCover";
  private static final String CALLED_GET_LOCAL_VIDEO_INFO = "getLocalVideoInfo";
  private static final String CALLED_FACE_DETECT = "faceDetect";
  private static final String CALLED_SAVE_STREAM = "saveStream";
  private static final String CALLED_CREATE_PLAYER = "createPlayer";
  private static final String CALLED_CREATE_LIST_PLAYER = "createListPlayer";

  /**
   * This is the pending Result for takePhoto or record, answered and cleared by
   * onVideoSubmitEvent. A newer takePhoto or record call overwrites it, so only the latest call
   * gets the reply.
   */
  private MethodChannel.Result onRecordResult;
  private MethodChannel mChannel;
  private Activity mActivity;
  private BinaryMessenger mBinaryMessenger;
  /**
   * These hold the most recently started helper task of each kind, kept only so that a later call
   * of the same kind can cancel it.
   */
  private AsyncTask curVideoCoverHelper, curVideoInfoHelper, curFaceDetectHelper;
  private AsyncTask curCaptureStreamSaveHelper;
  private AliUpload mUploader;

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {

    if (call.method.equals(CALLED_TAKE_PHOTO)) {
      if (mActivity != null) {
        this.onRecordResult = result;
        // ratioType must be present as an integer, because the cast unboxes it.
        int ratioType = (int)call.argument("ratioType");
        RecordInputOptions options = new RecordInputOptions.Builder()
                .setRatioMode(ratioType)
                .setOutputPath(PathUtil.getRecordDirectoryPath())
                .build();
        // The photo is written under the default record directory; the reply arrives later through
        // onVideoSubmitEvent, not here.
        VideoRecordActivity.startTakePhoto(mActivity, options);
      }
      else {
        result.error(CLVideoError.ERR_NO_ACTIVITY, null, null);
      }
    }
    else if (call.method.equals(CALLED_RECORD)) {
      if (mActivity != null) {
        this.onRecordResult = result;
        // Each numeric argument is unboxed, so each must be present as an int. videoQuality must
        // be the exact name of a VideoQuality constant, or Enum.valueOf throws.
        RecordInputOptions.Builder builder = new RecordInputOptions.Builder()
                .setBeautyValue((int)call.argument("beautyValue"))
                .setResolutionMode((int)call.argument("resolutionMode"))
                .setMaxDuration((int)call.argument("maxDurationMS"))
                .setMinDuration((int)call.argument("minDurationMS"))
                .setRatioMode((int)call.argument("ratioType"))
                .setGop((int)call.argument("gop"))
                .setFrame((int)call.argument("frame"))
                .setVideoQuality(VideoQuality.valueOf(call.argument("videoQuality")));
        // An explicit outputPath overrides the default record directory.
        if (call.hasArgument("outputPath")) {
          builder.setOutputPath(call.argument("outputPath"));
        }
        else {
          builder.setOutputPath(PathUtil.getRecordDirectoryPath());
        }
        RecordInputOptions options = builder.build();

        VideoRecordActivity.startRecord(mActivity, options);
      }
      else {
        result.error(CLVideoError.ERR_NO_ACTIVITY, null, null);
      }
    }
    else if (call.method.equals(CALLED_GET_LOCAL_VIDEO_COVER)) {
      // The argument must be the video path passed as a bare String. Anything else, a map
      // included, is reported as ERR_MEDIA_NOT_FIND.
      if (call.arguments instanceof String) {
        String videoPath = (String)call.arguments;
        String coverDirPath = PathUtil.getRecordDirectoryPath();
        // An earlier cover task is cancelled with interruption whatever its status. Cancelling a
        // finished task simply returns false.
        if (curVideoCoverHelper != null) {
          curVideoCoverHelper.cancel(true);
          curVideoCoverHelper = null;
        }
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        curVideoCoverHelper = new VideoCoverHelper(videoPath, result, coverDirPath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
      else {
        result.error(CLVideoError.ERR_MEDIA_NOT_FIND, null, null);
      }
    }
    else if (call.method.equals(CALLED_GET_LOCAL_VIDEO_INFO)) {
      if (call.arguments instanceof String) {
        String videoPath = (String)call.arguments;
        if (curVideoInfoHelper != null) {
          curVideoInfoHelper.cancel(true);
          curVideoInfoHelper = null;
        }
        curVideoInfoHelper = new VideoInfoHelper(videoPath, result).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
      else {
        result.error(CLVideoError.ERR_MEDIA_NOT_FIND, null, null);
      }
    }
    else if (call.method.equals(CALLED_FACE_DETECT)) {
      // Unlike the cover and info branches, a previous face-detect task is cancelled only while it
      // is unfinished and not already cancelled.
      if (curFaceDetectHelper != null && curFaceDetectHelper.getStatus() != AsyncTask.Status.FINISHED && !curFaceDetectHelper.isCancelled()) {
        curFaceDetectHelper.cancel(true);
        curFaceDetectHelper = null;
      }
      // Arguments must be a map. savePath is optional and stays null when absent.
      Map map = (Map)call.arguments;
      String outputPath = null;
      if (map.containsKey("savePath")) {
        outputPath = (String)map.get("savePath");
      }
      FaceDetectHelper.Parameter parameter;
      // There are two input forms: an image file at imagePath, or raw frame planes with their
      // size. For example, {"planes":[{"bytes":a},{"bytes":b}],"imageWidth":640,"imageHeight":480}
      // yields buffers [a, b] in plane order.
      if (map.containsKey("imagePath")) {
        String imagePath = (String)map.get("imagePath");
        parameter = new FaceDetectHelper.Parameter(mActivity.getApplicationContext(), imagePath, outputPath);
      }
      else {
        List<Map> imageList = (List<Map>)map.get("planes");
        List<byte[]> buffers = new ArrayList<>();
        // Only each plane's bytes are kept, in list order; any other plane fields are dropped.
        for (Map planesItem : imageList) {
          buffers.add((byte[]) planesItem.get("bytes"));
        }

        int imageWidth = (int) map.get("imageWidth");
        int imageHeight = (int) map.get("imageHeight");
        parameter = new FaceDetectHelper.Parameter(
                mActivity.getApplicationContext(), buffers, imageWidth, imageHeight, outputPath);
      }
      // The Parameter travels through the execute varargs, while the Result goes to the
      // constructor.
      curFaceDetectHelper = new FaceDetectHelper(result).executeOnExecutor(
              AsyncTask.THREAD_POOL_EXECUTOR, parameter);
    }
    else if (call.method.equals(CALLED_SAVE_STREAM)) {
      // A previous task is cancelled under the same rule as faceDetect.
      if (curCaptureStreamSaveHelper != null && curCaptureStreamSaveHelper.getStatus() != AsyncTask.Status.FINISHED && !curCaptureStreamSaveHelper.isCancelled()) {
        curCaptureStreamSaveHelper.cancel(true);
        curCaptureStreamSaveHelper =null;
      }
      Map map = (Map)call.arguments;
      // Unlike faceDetect, this branch accepts only the planes form and reads savePath without
      // checking for the key.
      String savePath = (String)map.get("savePath");
      List<Map> imageList = (List<Map>)map.get("planes");
      List<byte[]> buffers = new ArrayList<>();
      for (Map planesItem : imageList) {
        buffers.add((byte[]) planesItem.get("bytes"));
      }

      int imageWidth = (int) map.get("imageWidth");
      int imageHeight = (int) map.get("imageHeight");
      CaptureStreamSaveHelper.Parameter parameter =
              new CaptureStreamSaveHelper.Parameter(
              mActivity.getApplicationContext(), buffers, imageWidth, imageHeight, savePath);
      curCaptureStreamSaveHelper = new CaptureStreamSaveHelper(result).executeOnExecutor(
              AsyncTask.THREAD_POOL_EXECUTOR, parameter);
    }
    else if (call.method.equals(CALLED_CREATE_PLAYER)) {
      // The arguments must be a map. autoPlay and loop are unboxed, so both must be present
      // booleans.
      if (call.arguments instanceof Map) {
        String key = call.argument("key");
        boolean autoPlay = (boolean)call.argument("autoPlay");
        boolean loop = (boolean)call.argument("loop");
        // Dart receives only true and refers to the player afterwards by its key. A null return
        // from getPlayer becomes ERR_PLAYER_CREATE_FAILED.
        CLVideoPlayer player = CLVideoPlayer.getPlayer(mActivity, mBinaryMessenger, key, autoPlay, loop);
        if (player != null) {
          result.success(true);
        }
        else {
          result.error(CLVideoError.ERR_PLAYER_CREATE_FAILED, null, null);
        }
      }
      else {
        result.error(CLVideoError.ERR_PLAYER_CREATE_FAILED, "create player must pass 'key' property", null);
      }
    }
    else if (call.method.equals(CALLED_CREATE_LIST_PLAYER)) {
      if (call.arguments instanceof Map) {
        String key = call.argument("key");
        boolean autoPlay = (boolean)call.argument("autoPlay");
        boolean loop = (boolean)call.argument("loop");
        // This branch is identical to createPlayer except that the player comes from
        // getListPlayer.
        CLVideoPlayer player = CLVideoPlayer.getListPlayer(mActivity, mBinaryMessenger, key, autoPlay, loop);
        if (player != null) {
          result.success(true);
        }
        else {
          result.error(CLVideoError.ERR_PLAYER_CREATE_FAILED, null, null);
        }
      }
      else {
        result.error(CLVideoError.ERR_PLAYER_CREATE_FAILED, "create list player must pass 'key' property", null);
      }
    }
    else if (call.method.equals(CALLED_RELEASE_PLAYER)) {
      // releasePlayer answers true in every case, even when the argument is not a String or no
      // player is registered under the key.
      if (call.arguments instanceof String) {
        String key = (String)call.arguments;
        CLVideoPlayer player = CLVideoPlayer.getPlayerForKey(key);
        if (player != null) {
          player.release();
        }
      }
      result.success(true);
    }
    else {
      result.notImplemented();
    }
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    // The channel name must match the one the Dart side opens.
    mChannel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "videoflutter");
    mChannel.setMethodCallHandler(this);

    // Registering here is what lets onVideoSubmitEvent receive events; onDetachedFromEngine
    // unregisters the same instance.
    EventBus.getDefault().register(this);

    mBinaryMessenger = flutterPluginBinding.getBinaryMessenger();
    // Flutter platform views of viewType "VideoPlayView" are built by this factory, which decodes
    // creation parameters with StandardMessageCodec.
    flutterPluginBinding.getPlatformViewRegistry()
            .registerViewFactory("VideoPlayView", new VideoPlayView.Factory(mBinaryMessenger, StandardMessageCodec.INSTANCE));
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Clearing the handler stops further channel calls from reaching this instance once the engine
    // detaches.
    mChannel.setMethodCallHandler(null);
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    // The Activity and uploader are replaced on every attach and reattach. The uploader uses the
    // messenger stored in onAttachedToEngine, so that callback must have run first.
    mActivity = binding.getActivity();
    mUploader = new AliUpload(mActivity.getApplicationContext(), mBinaryMessenger);
  }

  /**
   * Left empty, so mActivity keeps the old Activity until onReattachedToActivityForConfigChanges
   * replaces it.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    mActivity = binding.getActivity();
    mUploader = new AliUpload(mActivity.getApplicationContext(), mBinaryMessenger);
  }

  /**
   * Left empty, so mActivity and mUploader keep their last values after detachment.
   */
  @Override
  public void onDetachedFromActivity() {

  }

  /**
   * MAIN mode delivers the event on the UI thread, where the channel Result is answered. The
   * pending call gets the event's map, or null when the event is missing or invalid. Clearing the
   * field afterwards means one event answers one call, and events with no pending call are
   * ignored.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onVideoSubmitEvent(VideoSubmitEvent event) {
    if (onRecordResult != null) {
      if (event == null || !event.isValid()) {
        onRecordResult.success(null);
      }
      else {
        onRecordResult.success(event.getMap());
      }
      onRecordResult = null;
    }
  }

  /**
   * Empty registration hook for the older Registrar API; all setup happens in the FlutterPlugin
   * callbacks above.
   */
  public static void registerWith(PluginRegistry.Registrar registrar) {

  }
}
