/*
 * Drives the video record screen the way the Flutter side would: each test sends record or
 * takePhoto on the channel, builds the activity the plugin starts, and works its controls by
 * clicks and synthetic touches. Results are checked through the recorder's private fields, read by
 * reflection, and through the reply to Dart. That reply stays pending until the screen submits, is
 * backed out of or is closed. Recording time is advanced with idle, so durations in the checks
 * follow from those calls.
 */
package com.cl.app.videoflutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aliyun.recorder.supply.AliyunIClipManager;
import com.aliyun.recorder.supply.AliyunIRecorder;
import com.aliyun.svideo.sdk.external.struct.recorder.CameraType;
import com.aliyun.svideo.sdk.external.struct.recorder.FlashType;
import com.aliyun.svideo.sdk.external.struct.recorder.MediaInfo;
import com.cl.app.renrenyue.MainActivity;
import com.cl.app.videoflutter.activities.ImagePreviewActivity;
import com.cl.app.videoflutter.activities.VideoPreviewActivity;
import com.cl.app.videoflutter.activities.VideoRecordActivity;
import com.cl.app.videoflutter.utils.PathUtil;
import com.cl.app.videoflutter.views.RecordControlView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordScreenTest {
    /**
     * The same channel MainActivityTest calls releasePlayer on.
     */
    private static final String CHANNEL = "videoflutter";
    /**
     * The four permissions the record screen asks for, in the order its request must list them.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * A fresh folder for each test, removed afterwards, receives the recorded output.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ShadowApplication app;
    private DartExecutor dart;
    private File out;

    @Before
    public void start() throws Exception {
        app = shadowOf(RuntimeEnvironment.getApplication());
        // Granted before launch so the screen sets up its recorder at once; the permissions test
        // denies them again first.
        app.grantPermissions(PERMISSIONS);
        // Launching the app activity registers the plugins, so the channel answers.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = main.getFlutterEngine().getDartExecutor();
        out = tmp.newFolder("out");
    }

    /**
     * Builds a map from alternating keys and values: map("a", 1, "b", 2) gives {a=1, b=2}, a later
     * duplicate key overwrites, and an odd count throws.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Object field(Object owner, String name) throws Exception {
        // Only fields declared on the runtime class itself are found, not inherited ones; a wrong
        // name throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Runs the main looper for ms of its clock. */
    private static void idle(long ms) {
        // With 0 this runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private DartExecutor.Reply record() {
        // The first test reads these back from the recorder; resolutionMode 1 with ratioType 0
        // must give 480 by 640.
        return dart.call(CHANNEL, "record", map("beautyValue", 0, "resolutionMode", 1, "maxDurationMS", 3000,
                "minDurationMS", 2000, "ratioType", 0, "gop", 30, "frame", 25, "videoQuality", "HD",
                "outputPath", out.getPath()));
    }

    /** Builds the activity the app started last (waiting, bounded, for one started off the main thread). */
    private <T extends Activity> ActivityController<T> started(Class<T> type) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, about 5 s in all, running due main-loop tasks each
        // round, because the activity may be started from another thread.
        for (int i = 0; i < 500 && app.peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            idle(0);
        }
        // If nothing started in time the intent is null and the next check fails with a
        // NullPointerException.
        Intent intent = app.getNextStartedActivity();
        // Cleared so that the next call sees only a later start.
        app.clearNextStartedActivities();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built with the intent the plugin sent, then created, started and resumed.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void click(Activity activity, int id) throws Exception {
        // A user's taps come more than 500 ms apart; the control's guard reads the wall clock.
        for (String name : new String[]{"lastClickTime", "lastNoRecordClickTime"}) {
            // FastClickUtil is a nested class of RecordControlView; both timestamps are static, so
            // the owner passed to set is null.
            Field field = Class.forName(RecordControlView.class.getName() + "$FastClickUtil").getDeclaredField(name);
            field.setAccessible(true);
            // Zero makes the last click look long past, so the guard lets this one through.
            field.set(null, 0L);
        }
        assertTrue(activity.findViewById(id).performClick());
        idle(0);
    }

    private static AliyunIRecorder recorder(Activity activity) throws Exception {
        // Null until the permissions are granted, as the permissions test checks.
        return (AliyunIRecorder) field(activity.findViewById(R.id.cl_video_record_view), "mRecorder");
    }

    private static int image(Activity activity, int id) {
        // The resource id the shown drawable came from, so icons compare by their R.mipmap ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** record opens the screen set up from the options; parts, the minimum dialog, preview, submit. */
    @Test
    public void recordAnswersSubmittedVideo() throws Exception {
        // The reply stays pending until the preview submits.
        DartExecutor.Reply reply = record();
        Activity screen = started(VideoRecordActivity.class).get();
        AliyunIRecorder recorder = recorder(screen);
        AliyunIClipManager clips = recorder.getClipManager();
        MediaInfo info = (MediaInfo) field(recorder, "mediaInfo");
        // Both sides are maps, so a failure shows every field at once.
        assertEquals(map("gop", 30, "fps", 25, "beauty", false, "max", 3000, "min", 2000, "w", 480, "h", 640),
                map("gop", field(recorder, "gop"), "fps", field(info, "fps"), "beauty", field(recorder, "beautyStatus"),
                        "max", clips.getMaxDuration(), "min", clips.getMinDuration(),
                        "w", info.getVideoWidth(), "h", info.getVideoHeight()));

        click(screen, R.id.cl_start_record);
        idle(1550);
        // 1550 ms reads as 00:01, so the timer shows whole elapsed seconds.
        assertEquals("00:01", ((TextView) screen.findViewById(R.id.cl_record_duration)).getText().toString());
        // About 1550 of the 3000 ms maximum.
        assertEquals(50, (int) field(screen.findViewById(R.id.cl_record_progress), "mProgress"), 3);
        assertEquals(View.GONE, screen.findViewById(R.id.cl_close_record).getVisibility());
        click(screen, R.id.cl_start_record);

        // About 1550 ms is under the 2 s minimum: continue recording.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("重新录制", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals("继续录制", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // Continue starts a second part, and the next click ends it after 1000 ms. That makes
        // about 2550 ms in all, over the 2000 ms minimum, so the preview opens.
        idle(1000);
        click(screen, R.id.cl_start_record);
        assertEquals(2, clips.getPartCount());

        Activity preview = started(VideoPreviewActivity.class).get();
        assertFalse(reply.isDone());
        // Confirming sends the result to Dart and finishes both screens.
        click(preview, R.id.cl_ok);
        View surface = (View) field(screen.findViewById(R.id.cl_video_record_view), "mRecorderSurfaceView");
        Map<?, ?> result = (Map<?, ?>) reply.value();
        // filePath is taken from the result itself, since its name is made at run time; type 0
        // marks a video, and the size matches the record surface.
        assertEquals(map("filePath", result.get("filePath"), "type", 0, "durationMS", clips.getDuration(),
                "width", surface.getWidth(), "height", surface.getHeight()), result);
        String video = new String(Files.readAllBytes(new File((String) result.get("filePath")).toPath()));
        // The output holds both parts in order, and the total is at least 2500 of the roughly 2550
        // ms recorded.
        assertTrue(video, video.startsWith("part 1: ") && video.contains("part 2: ") && clips.getDuration() >= 2500);
        // A nonzero width keeps the size check above from passing as 0 equals 0.
        assertTrue(surface.getWidth() > 0 && preview.isFinishing() && screen.isFinishing());
    }

    /** the preview's back clears the parts; back on the record screen answers null. */
    @Test
    public void previewBackClearsPartsAndBackAnswersNull() throws Exception {
        DartExecutor.Reply reply = record();
        ActivityController<VideoRecordActivity> screen = started(VideoRecordActivity.class);
        click(screen.get(), R.id.cl_start_record);
        // 2500 ms passes the 2000 ms minimum, so stopping opens the preview with no dialog.
        idle(2500);
        click(screen.get(), R.id.cl_start_record);
        // Path of the first part, kept to check that it is deleted.
        String part = recorder(screen.get()).getClipManager().getVideoPathList().get(0);

        ActivityController<VideoPreviewActivity> preview = started(VideoPreviewActivity.class);
        // Going back from the preview drops every part and deletes its file, while Dart is not
        // answered yet.
        click(preview.get(), R.id.cl_previous);
        assertTrue(preview.get().isFinishing());
        assertEquals(0, recorder(screen.get()).getClipManager().getPartCount());
        assertFalse(new File(part).exists());
        assertFalse(reply.isDone());

        // Back on the record screen answers Dart with null and closes the screen.
        screen.get().onBackPressed();
        idle(0);
        // Reply.toString shows the outcome and the value, here success with null.
        assertEquals("success null", reply.toString());
        assertTrue(screen.get().isFinishing());
    }

    /** takePhoto opens the photo style; the shutter saves a JPEG, previews it; ok answers it. */
    @Test
    public void takePhotoAnswersSubmittedImage() throws Exception {
        DartExecutor.Reply back = dart.call(CHANNEL, "takePhoto", map("ratioType", 1));
        started(VideoRecordActivity.class).get().onBackPressed();
        idle(0);
        assertEquals("success null", back.toString());

        DartExecutor.Reply reply = dart.call(CHANNEL, "takePhoto", map("ratioType", 1));
        Activity screen = started(VideoRecordActivity.class).get();
        // In photo style the record button is the shutter: one click takes the picture and opens
        // the image preview.
        click(screen, R.id.cl_start_record);

        Activity preview = started(ImagePreviewActivity.class).get();
        click(preview, R.id.cl_image_ok);
        View surface = (View) field(screen.findViewById(R.id.cl_video_record_view), "mRecorderSurfaceView");
        Map<?, ?> result = (Map<?, ?>) reply.value();
        File photo = new File((String) result.get("filePath"));
        // type 1 marks a photo, and durationMS is 0.
        assertEquals(map("filePath", photo.getPath(), "type", 1, "durationMS", 0, "width", surface.getWidth(),
                "height", surface.getHeight()), result);
        // No outputPath was passed, and the photo lands in PathUtil's record directory.
        assertEquals(new File(PathUtil.getRecordDirectoryPath()), photo.getParentFile());
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // JPEG files begin with the bytes FF D8.
        assertTrue(photo.getName().endsWith(".jpg") && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        // 720 x 720 (1:1 at 720P) decoded at a third.
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) preview.findViewById(R.id.cl_preview_image)).getDrawable();
        assertEquals(240, shown.getBitmap().getWidth());
        assertTrue(screen.isFinishing() && preview.isFinishing());
    }

    /** flash (refused on the front camera), camera switch, beauty, timer, zoom, focus, close. */
    @Test
    public void controlsReachRecorder() throws Exception {
        DartExecutor.Reply reply = record();
        Activity screen = started(VideoRecordActivity.class).get();
        AliyunIRecorder recorder = recorder(screen);
        // On the front camera the flash click changes nothing: the icon and the light stay off.
        click(screen, R.id.cl_video_flash);
        assertEquals(R.mipmap.flash_off, image(screen, R.id.cl_video_flash));
        assertEquals(FlashType.OFF, field(recorder, "light"));

        click(screen, R.id.cl_switch_camera);
        assertEquals(CameraType.BACK, field(recorder, "camera"));
        // On the back camera in video style, the flash toggles between TORCH and OFF.
        click(screen, R.id.cl_video_flash);
        assertEquals(R.mipmap.flash, image(screen, R.id.cl_video_flash));
        assertEquals(FlashType.TORCH, field(recorder, "light"));
        click(screen, R.id.cl_video_flash);
        assertEquals(R.mipmap.flash_off, image(screen, R.id.cl_video_flash));
        assertEquals(FlashType.OFF, field(recorder, "light"));
        // Torch on, then switching back to the front camera turns it off again, in both the icon
        // and the recorder.
        click(screen, R.id.cl_video_flash);
        click(screen, R.id.cl_switch_camera);
        assertEquals(R.mipmap.flash_off, image(screen, R.id.cl_video_flash));
        assertEquals(map("camera", CameraType.FRONT, "light", FlashType.OFF),
                map("camera", field(recorder, "camera"), "light", field(recorder, "light")));

        // beautyValue 0: beauty starts off.
        assertEquals(R.mipmap.auto_fix, image(screen, R.id.cl_video_beauty));
        // One click turns beauty on in the recorder as well as in the icon.
        click(screen, R.id.cl_video_beauty);
        assertEquals(R.mipmap.auto_fix_on, image(screen, R.id.cl_video_beauty));
        assertEquals(true, field(recorder, "beautyStatus"));
        assertEquals(R.mipmap.camera_timer, image(screen, R.id.cl_video_timer));
        click(screen, R.id.cl_video_timer);
        assertEquals(R.mipmap.camera_timer_on, image(screen, R.id.cl_video_timer));

        View surface = (View) field(screen.findViewById(R.id.cl_video_record_view), "mRecorderSurfaceView");
        // touch takes y first, then one x per finger: this finger rests at x 100, y 100.
        touch(surface, MotionEvent.ACTION_DOWN, 100, 100);
        // POINTER_DOWN carries pointer index 1 in the action bits: a second finger at x 200, 100
        // px from the first.
        touch(surface, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200);
        touch(surface, MotionEvent.ACTION_MOVE, 100, 50, 250);
        // The fingers spread from 100 to 200 and then to 300 px apart, which leaves the recorder's
        // zoom at 0.5.
        touch(surface, MotionEvent.ACTION_MOVE, 100, 0, 300);
        assertEquals(0.5f, (float) field(recorder, "zoom"), 0.001f);
        touch(surface, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 0, 300);
        touch(surface, MotionEvent.ACTION_UP, 100, 0);
        // A tap at x = width / 2, y = height / 4 gives focus 0.5 and 0.25: each coordinate is
        // divided by the length of its side.
        touch(surface, MotionEvent.ACTION_DOWN, surface.getHeight() / 4f, surface.getWidth() / 2f);
        touch(surface, MotionEvent.ACTION_UP, surface.getHeight() / 4f, surface.getWidth() / 2f);
        assertEquals(map("x", 0.5f, "y", 0.25f), map("x", field(recorder, "focusX"), "y", field(recorder, "focusY")));

        // Close answers Dart with null and finishes the screen.
        click(screen, R.id.cl_close_record);
        assertEquals("success null", reply.toString());
        assertTrue(screen.isFinishing());
    }

    /** in photo style the flash cycles on, auto and off. */
    @Test
    public void photoFlashCyclesThroughAuto() throws Exception {
        // ratioType 2 in photo style; the back camera is chosen first, since the front one refuses
        // flash.
        dart.call(CHANNEL, "takePhoto", map("ratioType", 2));
        Activity screen = started(VideoRecordActivity.class).get();
        AliyunIRecorder recorder = recorder(screen);
        click(screen, R.id.cl_switch_camera);
        // Photo style cycles ON, AUTO, OFF, where video style toggles between TORCH and OFF.
        int[] images = {R.mipmap.flash, R.mipmap.flash_auto, R.mipmap.flash_off};
        FlashType[] lights = {FlashType.ON, FlashType.AUTO, FlashType.OFF};
        for (int i = 0; i < 3; i++) {
            click(screen, R.id.cl_video_flash);
            assertEquals(images[i], image(screen, R.id.cl_video_flash));
            assertEquals(lights[i], field(recorder, "light"));
        }
    }

    /** with too little free space the record button shows the toast and records nothing. */
    @Test
    public void lowSpaceShowsToast() throws Exception {
        record();
        Activity screen = started(VideoRecordActivity.class).get();
        // Storage that does not exist has no usable space.
        ShadowEnvironment.setExternalStorageDirectory(new File(tmp.newFile("full"), "sd").toPath());
        click(screen, R.id.cl_start_record);
        assertEquals(screen.getString(R.string.cl_no_free_memory), ShadowToast.getTextOfLatestToast());
        // partStart stays -1 and close stays visible, as before any recording.
        assertEquals(-1L, field(recorder(screen), "partStart"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cl_close_record).getVisibility());
    }

    /** audio focus taken by another app shows the audio-occupied toast when the screen comes back. */
    @Test
    public void audioOccupiedToastOnReturn() throws Exception {
        record();
        ActivityController<VideoRecordActivity> screen = started(VideoRecordActivity.class);
        screen.pause().stop().restart().start().resume();
        assertNull(ShadowToast.getLatestToast());

        AudioManager audio = (AudioManager) screen.get().getSystemService(Context.AUDIO_SERVICE);
        // The screen asked for audio focus; calling its listener with AUDIOFOCUS_LOSS plays
        // another app taking it.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        screen.pause().stop().restart().start().resume();
        assertEquals(screen.get().getString(R.string.cl_recorder_audio_occupied_tip), ShadowToast.getTextOfLatestToast());
    }

    /** missing permissions are requested; a denial offers the settings; a grant sets up the recorder. */
    @Test
    public void permissionsRequestedThenDialog() throws Exception {
        app.denyPermissions(PERMISSIONS);
        record();
        VideoRecordActivity screen = started(VideoRecordActivity.class).get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Request code 1000, with all four permissions in the order of PERMISSIONS.
        assertEquals(1000, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertNull(recorder(screen));

        int granted = PackageManager.PERMISSION_GRANTED;
        // One denial, of the second permission, is enough for the settings dialog.
        screen.onRequestPermissionsResult(1000, PERMISSIONS, new int[]{granted, PackageManager.PERMISSION_DENIED, granted, granted});
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The message is the app name followed by the reminder string.
        assertEquals(screen.getString(R.string.app_name) + screen.getString(R.string.cl_recorder_dialog_permission_remind),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        // With all granted, the screen sets up the recorder from the options it was given, so the
        // 2000 ms minimum from record shows.
        app.grantPermissions(PERMISSIONS);
        screen.onRequestPermissionsResult(1000, PERMISSIONS, new int[]{granted, granted, granted, granted});
        assertEquals(2000, recorder(screen).getClipManager().getMinDuration());
    }

    /**
     * All pointers share one y; each x makes one finger, with ids 0, 1 and so on, so index and id
     * match.
     */
    private static void touch(View view, int action, float y, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        // Down time and event time are both the current uptime; the other arguments give zero meta
        // and button state, precision 1, and zero device, edge flags, source and flags.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
