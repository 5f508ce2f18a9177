/*
 * Drives the short-video plugin in Robolectric only through the engine's method channels. Each
 * test builds a MainActivity, sends calls with dart.call and reads the messages sent to Dart with
 * received. It moves the main looper's fake clock with idle, so recording, playback and posted
 * replies happen in test time. Platform views are created in the engine's registry by type name
 * and id, and each then answers on its own channel. Shadows register frames, metadata, durations
 * and gallery inserts per file path before the calls that need them; only the uploader test
 * depends on another thread, and it polls with await.
 */
package com.cl.flutter_apsaravideo_shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cl.app.renrenyue.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformViewRegistry;

/**
 * ShadowGallery is installed for every test in the class; the preview test adds
 * ShadowReleasedRetriever through its own Config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlutterApsaravideoShortvideoPluginTest.ShadowGallery.class)
public class FlutterApsaravideoShortvideoPluginTest {
    /**
     * The host's gallery: Robolectric's own insertImage can't decode the saved file (its legacy
     * graphics write no real JPEG), so the test plays the media store and keeps what was added.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowGallery {
        /**
         * Static, so paths inserted by any test in the same run collect here; the assertions only
         * check that a path is among them.
         */
        static final List<String> added = new ArrayList<>();

        @Implementation
        protected static String insertImage(ContentResolver cr, String imagePath, String name, String description) {
            // Records the path without reading the file and answers a content URI numbered by the
            // list size after the add, so the first insert gives .../media/1.
            added.add(imagePath);
            return "content://media/external/images/media/" + added.size();
        }
    }

    /** A retriever that, as on a device, gives no frame once released. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowReleasedRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Per retriever instance; true once release has been called on it.
         */
        private boolean released;

        @Implementation
        protected void release() {
            // Only sets the flag; the base shadow's release is not run.
            released = true;
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            // A frame read after release fails, so the preview test's getPicture passes only if
            // the frame comes from a retriever that has not been released.
            if (released) {
                throw new IllegalStateException("No retriever available");
            }
            return super.getFrameAtTime(timeUs, option);
        }
    }

    /**
     * Channels shared by the whole plugin; each platform view answers instead on a channel named
     * from a prefix and its view id, such as AliPlayView_3.
     */
    private static final String CHANNEL = "flutter_apsaravideo_shortvideo";
    private static final String UPLOADER = "flutter_apsaravideo_shortvideo_uploader";

    /**
     * A fresh folder per test, removed afterwards, holds every video, cache and save directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DartExecutor dart;
    private PlatformViewRegistry views;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so its Flutter engine and
        // plugins exist before any call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        views = activity.getFlutterEngine().getPlatformViewRegistry();
    }

    /**
     * Builds a map from alternating keys and values, so map("a", 1) gives {a=1}; keys must be
     * Strings, an odd count throws ArrayIndexOutOfBoundsException on the missing value, and a
     * repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Only gives the path a small non-empty file; the frames, metadata and durations the plugin
     * sees come from shadows registered for this path, not from these bytes.
     */
    private File video(String name) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        return file;
    }

    /**
     * Advances the main looper's fake clock by ms and runs what falls due, so idle(0) runs only
     * tasks already posted; timed recording and playback advance only through this.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The last message Java sent on the channel with this method name, or null. */
    private MethodCall last(String channel, String method) {
        // Overwrites on each match, so of repeated messages the latest wins; null when none
        // arrived.
        MethodCall found = null;
        for (MethodCall call : dart.received(channel)) {
            if (call.method.equals(method)) {
                found = call;
            }
        }
        return found;
    }

    /** Waits (bounded) for a message sent from another thread, running what it posts. */
    private MethodCall await(String channel, String method) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds of real time; each round also drains the
        // main looper so messages posted there from the upload thread are delivered. Still null if
        // nothing arrived in time.
        for (int i = 0; i < 500 && last(channel, method) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return last(channel, method);
    }

    /** getThumbnail saves the video's first frame as a JPEG in the cache dir. */
    @Test
    public void thumbnailSavesFirstFrame() throws Exception {
        File video = video("clip.mp4");
        // The frame at time 0 is what the retriever hands back as the first frame of this path.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video.getPath()), 0,
                Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        File cache = tmp.newFolder("cache");

        // The cache path with a trailing separator gives no doubled one.
        DartExecutor.Reply reply = dart.call(CHANNEL, "getThumbnail",
                map("videoPath", video.getPath(), "cachePath", cache.getPath() + "/"));
        // Runs the work the call posted before the answer is read.
        idle(0);

        String path = (String) reply.value();
        // With cachePath ending in a separator, the saved file must still sit directly in the
        // cache folder with a single one, as <cache>/<name>.JPEG, and the same path must have gone
        // to the gallery.
        assertTrue(reply.toString(), path.startsWith(cache.getPath() + "/") && path.endsWith(".JPEG"));
        assertFalse(path.contains("//"));
        assertTrue(new File(path).length() > 0);
        assertTrue(ShadowGallery.added.contains(path));
    }

    /** getInfo answers the video's duration in ms; a file without one answers an error. */
    @Test
    public void infoAnswersDuration() throws Exception {
        File video = video("info.mp4");
        // The duration is registered as the string "4321" and must come back as the integer 4321
        // under durationMS.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "4321");

        assertEquals(map("durationMS", 4321), dart.call(CHANNEL, "getInfo", map("videoPath", video.getPath())).value());
        // none.mp4 exists but has no registered duration, so getInfo answers the error code
        // "error".
        assertEquals("error", dart.call(CHANNEL, "getInfo", map("videoPath", video("none.mp4").getPath())).errorCode());
    }

    /** the record view records two parts, lists and deletes them, finishes, takes a picture. */
    @Test
    public void recordViewRecordsPartsAndFinishes() throws Exception {
        File dir = tmp.newFolder("record");
        // getView() makes the view exist before its channel is used; the limits are a 1000 ms
        // minimum and a 3000 ms maximum in total.
        views.createView("VideoRecordView", 1, map("savePath", dir.getPath(), "minDurationMs", 1000,
                "maxDurationMs", 3000, "exposureValue", 0.3, "zoomFactor", 0.5, "lightType", "torch",
                "mute", true)).getView();
        // The record view's channel uses the VideoView prefix, not its type name.
        String ch = "VideoView_1";
        // Each setting call answers true.
        assertEquals(true, dart.call(ch, "setExposureValue", 0.7).value());
        assertEquals(true, dart.call(ch, "setFocus", map("xRatio", 0.5, "yRatio", 0.25)).value());
        assertEquals(true, dart.call(ch, "setLight", "off").value());
        assertEquals(true, dart.call(ch, "switchCamera", null).value());
        assertEquals(true, dart.call(ch, "requestAudioFocus", null).value());

        // A part shorter than the minimum is kept but not yet a valid clip.
        dart.call(ch, "startRecording", null);
        // 600 ms of fake time pass, below the 1000 ms minimum, so the part is reported with
        // validClip false and duration 600.
        idle(600);
        dart.call(ch, "stopRecording", null);
        idle(0);
        assertEquals(map("validClip", false, "duration", 600), last(ch, "onComplete").arguments);

        // The second part runs into the maximum total of 3000 ms and stops by itself.
        dart.call(ch, "startRecording", null);
        // Only 3000 - 600 = 2400 ms remain, so recording stops on its own 2400 ms in; the rest of
        // the 5000 ms passes with nothing recording, and the total stays 3000.
        idle(5000);
        assertEquals(map("validClip", true, "duration", 3000), last(ch, "onComplete").arguments);
        assertTrue(dart.receivedMethods(ch).contains("onMaxDuration"));
        assertEquals(2, dart.call(ch, "getPartCount", null).value());
        assertEquals(3000, dart.call(ch, "getDuration", null).value());
        // Kept to compare with the finished file and to check the deletions below.
        List<?> parts = (List<?>) dart.call(ch, "getVideoPathList", null).value();

        dart.call(ch, "finishRecording", null);
        idle(0);
        File out = new File((String) ((Map<?, ?>) last(ch, "onFinish").arguments).get("filePath"));
        assertEquals(dir, out.getParentFile());
        // The finished file's size equals the two parts' sizes added up; the text checks then look
        // for the second part's 2400 ms and the mute flag given at creation.
        assertEquals(new File((String) parts.get(0)).length() + new File((String) parts.get(1)).length(), out.length());
        String content = new String(Files.readAllBytes(out.toPath()));
        assertTrue(content, content.contains("2400 ms") && content.contains("camera, muted"));

        // takePicture answers the saved picture's path, which must lie in savePath.
        DartExecutor.Reply picture = dart.call(ch, "takePicture", null);
        idle(0);
        assertTrue(picture.toString(), new File((String) picture.value()).getParentFile().equals(dir));

        // Deleting index 0 removes both the list entry and its file, leaving the second part
        // first.
        dart.call(ch, "deletePart", 0);
        assertEquals(Arrays.asList(parts.get(1)), dart.call(ch, "getVideoPathList", null).value());
        assertFalse(new File((String) parts.get(0)).exists());
        dart.call(ch, "deleteAllPart", null);
        assertEquals(0, dart.call(ch, "getPartCount", null).value());

        // After destroy the view no longer handles its channel, so calls report notImplemented;
        // the later disposeView must still run without error.
        assertEquals(true, dart.call(ch, "destroy", null).value());
        assertFalse(dart.call(ch, "getDuration", null).isImplemented());
        views.disposeView(1); // the platform's dispose after Dart's destroy
    }

    /** finishing with no part reports the recorder's error and writes nothing. */
    @Test
    public void finishWithoutPartsReportsError() throws Exception {
        File dir = tmp.newFolder("empty");
        // Only savePath is given, so every other setting takes the view's default.
        views.createView("VideoRecordView", 4, map("savePath", dir.getPath())).getView();

        dart.call("VideoView_4", "finishRecording", null);
        idle(0);

        // Instead of onFinish, onError arrives with a non-zero code, and the save folder stays
        // empty.
        assertNull(last("VideoView_4", "onFinish"));
        assertTrue(((Integer) last("VideoView_4", "onError").arguments) != 0);
        assertEquals(0, dir.list().length);
    }

    /** the preview view answers an error until prepared, then plays, and after a stop or a new surface. */
    @Test
    @Config(shadows = ShadowReleasedRetriever.class)
    public void previewViewPlaysLocalVideo() throws Exception {
        File video = video("preview.mp4");
        // MediaInfo(3000, 0) gives a 3000 ms video that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // As on a device, a call in the wrong state puts the player in its error state.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // A frame at 500000 µs, the time getPicture asks for further down.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video.getPath()), 500000,
                Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        File dir = tmp.newFolder("frames");
        SurfaceView view = (SurfaceView) views.createView("VideoPreviewView", 2,
                map("videoPath", video.getPath(), "savePath", dir.getPath())).getView();
        String ch = "VideoPreviewView_2";

        // With no surface yet the player is not prepared, so play answers the plugin's not-ready
        // error code.
        assertEquals("player还没准备好", dart.call(ch, "play", null).errorCode());

        SurfaceHolder holder = view.getHolder();
        // The callback the plugin registered on the fake holder; calling it by hand plays the part
        // of the system creating and destroying the surface.
        SurfaceHolder.Callback surface = shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
        surface.surfaceCreated(holder);
        // Creating the surface prepares the player, and onPrepared carries the 3000 ms duration.
        idle(0);
        assertEquals(map("durationInMilliseconds", 3000), last(ch, "onPrepared").arguments);
        assertEquals(3000, dart.call(ch, "getDuration", null).value());

        assertEquals(true, dart.call(ch, "play", null).value());
        // After 1000 ms of fake playback the position reads 1000.
        idle(1000);
        assertEquals(1000, dart.call(ch, "getCurrentPosition", null).value());
        // Stopped, it plays again.
        dart.call(ch, "stop", null);
        assertEquals(true, dart.call(ch, "play", null).value());
        // The position after the restart is read rather than assumed; it must then grow by exactly
        // the 500 ms idled.
        int at = (Integer) dart.call(ch, "getCurrentPosition", null).value();
        idle(500);
        assertEquals(at + 500, dart.call(ch, "getCurrentPosition", null).value());
        // From 2500 ms only 500 ms are left: nothing has completed right after the seek, and 600
        // ms more runs past the 3000 ms end, so onCompletion arrives.
        dart.call(ch, "seekTo", 2500);
        idle(0);
        assertNull(last(ch, "onCompletion"));
        idle(600);
        assertTrue(dart.receivedMethods(ch).contains("onCompletion"));

        // The surface goes (app in the background), audio focus is lost, the surface comes back.
        surface.surfaceDestroyed(holder);
        AudioManager audio = (AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        surface.surfaceCreated(holder);
        idle(0);
        DartExecutor.Reply picture = dart.call(ch, "getPicture", 500000);
        idle(0);
        // The frame at 0.5 s is saved into savePath.
        assertEquals(dir, new File((String) picture.value()).getParentFile());

        views.disposeView(2);
        // Once disposed, the view's channel answers nothing.
        assertFalse(dart.call(ch, "play", null).isImplemented());
    }

    /** the VOD view reports an empty play auth, then prepares, plays and seeks; dispose ends it. */
    @Test
    public void aliPlayViewPlaysVod() {
        // Only created, never fetched with getView, yet its channel already answers.
        views.createView("AliPlayView", 3, map("cacheEnable", false, "cachePath", "", "cacheMaxMS", 90500,
                "cacheMaxMB", 10, "autoPlay", true, "loop", false, "mute", false, "boxFit", "aspectFill"));
        String ch = "AliPlayView_3";

        // An empty playAuth is still accepted by prepare, then reported as state 7 and an onError
        // map with code 2.
        assertEquals(true, dart.call(ch, "prepare", map("vid", "v1", "playAuth", "")).value());
        idle(0);
        assertEquals(7, last(ch, "onStateChanged").arguments);
        assertEquals(2, ((Map<?, ?>) last(ch, "onError").arguments).get("code"));

        // With a non-empty auth the view prepares at 0 by 0, autoPlay starts rendering, and the
        // state becomes 3.
        dart.call(ch, "prepare", map("vid", "v1", "playAuth", "auth"));
        idle(0);
        assertEquals(map("width", 0, "height", 0), last(ch, "onPrepared").arguments);
        assertTrue(dart.receivedMethods(ch).containsAll(Arrays.asList("onAutoPlayStart", "onRenderingStart")));
        assertEquals(3, last(ch, "onStateChanged").arguments);

        dart.call(ch, "pause", null);
        // Two seeks in a row: the first answers false at once because the second replaces it; the
        // second stays pending until the looper runs, then answers true and reports 1500 as a
        // long.
        DartExecutor.Reply replaced = dart.call(ch, "seekTo", 1000);
        DartExecutor.Reply seek = dart.call(ch, "seekTo", 1500);
        assertEquals(false, replaced.value());
        assertFalse(seek.isDone());
        idle(0);
        assertEquals(true, seek.value());
        assertEquals(map("positionMS", 1500L), last(ch, "onCurrentPosition").arguments);
        assertEquals(4, last(ch, "onStateChanged").arguments);

        assertEquals(true, dart.call(ch, "setRotateMode", 45).value());
        assertEquals(true, dart.call(ch, "setMute", true).value());
        dart.call(ch, "stop", null);
        idle(0);
        assertEquals(5, last(ch, "onStateChanged").arguments);

        views.disposeView(3);
        // After dispose, start is no longer handled.
        assertFalse(dart.call(ch, "start", null).isImplemented());
    }

    /** the uploader reads a real file with progress and success; a missing file fails. */
    @Test
    public void uploaderUploadsFile() throws Exception {
        File file = tmp.newFile("up.mp4");
        // 150000 zero bytes; read in VODUploadClientImpl's 64 KiB chunks that is 65536 + 65536 +
        // 18928, so exactly three progress messages.
        Files.write(file.toPath(), new byte[150000]);

        // Auth and address are both non-empty, so the file passes the credentials check.
        assertEquals(true, dart.call(UPLOADER, "setUploadVideo", map("filePath", file.getPath(),
                "uploadAuth", "auth", "uploadAddress", "address", "title", "t")).value());
        assertEquals(true, dart.call(UPLOADER, "start", null).value());

        // The upload runs on its own thread, so success is awaited rather than idled for.
        assertEquals(map("filePath", file.getPath()), await(UPLOADER, "onUploadSucceed").arguments);
        assertEquals(Arrays.asList("onUploadStarted", "onUploadProgress", "onUploadProgress", "onUploadProgress",
                "onUploadSucceed"), dart.receivedMethods(UPLOADER));
        // The last progress covers the whole file, with both sizes as longs.
        assertEquals(map("filePath", file.getPath(), "uploadedSize", 150000L, "totalSize", 150000L),
                last(UPLOADER, "onUploadProgress").arguments);

        String missing = new File(tmp.getRoot(), "missing.mp4").getPath();
        // Auth and address are non-empty, so the failure comes from the file check, not the
        // credentials.
        dart.call(UPLOADER, "setUploadVideo", map("filePath", missing, "uploadAuth", "auth", "uploadAddress", "a"));
        dart.call(UPLOADER, "start", null);
        assertEquals("FileNotExist", ((Map<?, ?>) await(UPLOADER, "onUploadFailed").arguments).get("code"));

        // cancel has no handler on the uploader channel.
        assertFalse(dart.call(UPLOADER, "cancel", null).isImplemented());
    }
}
