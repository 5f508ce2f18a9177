/*
 * Exercises the video plugin end to end under Robolectric. Each test launches MainActivity, takes
 * its Flutter engine's DartExecutor and sends method calls on the "videoflutter" channel, on
 * per-player channels named cl_video_player_<key>, on a platform view's channel and on the upload
 * channel. It then reads back replies and the calls the plugin sends to Dart. The video helper
 * registers duration, size and an optional first frame with the shadow retriever under a file's
 * path, and ShadowFaceDetector makes detection find one fixed face. Work the plugin posts to the
 * main looper runs only when a test idles it, so event checks follow idle or await, and each test
 * uses its own player key.
 */
package com.cl.app.videoflutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.FaceDetector;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.TextureView;

import com.aliyun.player.IPlayer;
import com.cl.app.renrenyue.MainActivity;
import com.cl.app.videoflutter.models.CLVideoPlayer;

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
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

/**
 * Installing ShadowFaceDetector here means every FaceDetector the plugin creates in these tests
 * reports the single face described below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoflutterPluginTest.ShadowFaceDetector.class)
public class VideoflutterPluginTest {
    /**
     * The face detector's native part does not run under Robolectric (it finds nothing): the test
     * plays it, finding one face whose eyes sit at the image's centre, 10 px apart.
     */
    @Implements(FaceDetector.class)
    public static class ShadowFaceDetector {
        /**
         * Bitmap passed to the last fft_detect; fft_get_face reads it, so detection must run
         * before a face is fetched, or the width lookup fails on null.
         */
        private Bitmap bitmap;

        /**
         * Returning 1 makes the detector report exactly one face, which is why the faces list in
         * faceDetect answers has one entry.
         */
        @Implementation
        protected int fft_detect(Bitmap bitmap) {
            this.bitmap = bitmap;
            return 1;
        }

        /**
         * Fields are set by reflection because Face has no public setters. For the 40 x 30 test
         * image the midpoint comes out as 20, 15, which is what
         * faceDetectAnswersFacesAndSavedImage expects as eyesCenterX and eyesCenterY.
         */
        @Implementation
        protected void fft_get_face(FaceDetector.Face face, int i) {
            ReflectionHelpers.setField(face, "mConfidence", 0.5f);
            ReflectionHelpers.setField(face, "mMidPointX", bitmap.getWidth() / 2f);
            ReflectionHelpers.setField(face, "mMidPointY", bitmap.getHeight() / 2f);
            ReflectionHelpers.setField(face, "mEyesDist", 10f);
        }
    }

    /**
     * Plugin-wide channel; createPlayer and createListPlayer open further channels named
     * cl_video_player_<key>.
     */
    private static final String CHANNEL = "videoflutter";
    /**
     * Channel of the upload calls: uploadFile, pause, resume and stop, plus the onUpload*
     * callbacks sent back.
     */
    private static final String UPLOAD = "cl.video.ali.upload";

    /**
     * Fresh folder per test, so videos, images and save folders never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;
    private DartExecutor dart;

    /**
     * Building MainActivity through setup registers the plugins on its engine, and every call goes
     * through that engine's DartExecutor.
     */
    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    /**
     * Builds a map from alternating key and value arguments; an odd count throws when pairs[i + 1]
     * runs past the end, a later duplicate key overwrites an earlier one, and a non-String key
     * fails the cast.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Advances the main looper's clock by ms and runs what falls due, so idle(1000) moves a
     * playing player's position forward by 1000.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits (bounded) for an answer given from another thread, running what it posts. */
    private static DartExecutor.Reply await(DartExecutor.Reply reply) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, each round also draining the main looper so a
        // reply posted there from a worker thread can complete; the reply is returned whether or
        // not it finished.
        for (int i = 0; i < 500 && !reply.isDone(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply;
    }

    /**
     * Scans everything the plugin sent on the channel and keeps the last call with this method
     * name, or null when there was none.
     */
    private MethodCall last(String channel, String method) {
        MethodCall found = null;
        for (MethodCall call : dart.received(channel)) {
            if (call.method.equals(method)) {
                found = call;
            }
        }
        return found;
    }

    /** A video file the retriever knows: duration and size, and a first frame when given. */
    private File video(String name, int durationMs, Bitmap frame) throws Exception {
        // The eight bytes give the file content. The retriever's answers come from the metadata
        // registered below, keyed by the DataSource built from the same path.
        File file = tmp.newFile(name);
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
        if (frame != null) {
            ShadowMediaMetadataRetriever.addFrame(source, 1, frame);
        }
        return file;
    }

    /**
     * Solid-colour ARGB_8888 bitmap, used as video frames and as test images of a known size.
     */
    private static Bitmap bitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** getLocalVideoCover saves the first frame as a JPEG; 1002 for a non-string, 1003 without a frame. */
    @Test
    public void coverSavesFirstFrame() throws Exception {
        // First frame 36 x 64, registered at time 1; the saved JPEG must decode back to that size.
        File video = video("cover.mp4", 3000, bitmap(36, 64, 0xFF3366CC));

        String path = (String) await(dart.call(CHANNEL, "getLocalVideoCover", video.getPath())).value();
        assertTrue(path, path.endsWith(".jpg"));
        Bitmap cover = BitmapFactory.decodeFile(path);
        assertEquals(Arrays.asList(36, 64), Arrays.asList(cover.getWidth(), cover.getHeight()));

        // A non-string argument is rejected on the calling thread, so this reply is read without
        // await.
        assertEquals("1002", dart.call(CHANNEL, "getLocalVideoCover", 5).errorCode());
        File none = video("none.mp4", 3000, null);
        assertEquals("1003", await(dart.call(CHANNEL, "getLocalVideoCover", none.getPath())).errorCode());
    }

    /** getLocalVideoInfo answers the info map; 1004 when the file has no duration. */
    @Test
    public void infoAnswersMap() throws Exception {
        // No frame is needed here. The expected map reuses the 4321 duration and the 720 x 1280
        // size from video().
        File video = video("info.mp4", 4321, null);

        assertEquals(map("filePath", video.getPath(), "type", 0, "durationMS", 4321, "width", 720, "height", 1280),
                await(dart.call(CHANNEL, "getLocalVideoInfo", video.getPath())).value());
        // An empty file with no registered metadata yields no duration, which is the 1004 case.
        String bare = tmp.newFile("bare.mp4").getPath();
        assertEquals("1004", await(dart.call(CHANNEL, "getLocalVideoInfo", bare)).errorCode());
    }

    /** faceDetect on an image file answers the faces, and the saved image when asked; 1002 without the file. */
    @Test
    public void faceDetectAnswersFacesAndSavedImage() throws Exception {
        File image = tmp.newFile("face.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 40 x 30 JPEG; the shadow puts the eyes' midpoint at its centre, 20, 15.
            bitmap(40, 30, 0xFF808080).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File dir = tmp.newFolder("faces");

        Map<?, ?> answer = (Map<?, ?>) await(dart.call(CHANNEL, "faceDetect",
                map("imagePath", image.getPath(), "savePath", dir.getPath()))).value();
        assertEquals(Collections.singletonList(map("eyesCenterX", 20f, "eyesCenterY", 15f, "eyesDistance", 10f,
                "angleX", 0f, "confidence", 0.5f)), answer.get("faces"));
        File saved = new File((String) answer.get("imageSavePath"));
        assertEquals(dir, saved.getParentFile());
        assertEquals(40, BitmapFactory.decodeFile(saved.getPath()).getWidth());

        // Without savePath the answer carries faces only, with no imageSavePath key.
        answer = (Map<?, ?>) await(dart.call(CHANNEL, "faceDetect", map("imagePath", image.getPath()))).value();
        assertEquals(1, ((List<?>) answer.get("faces")).size());
        assertFalse(answer.containsKey("imageSavePath"));
        // As on a device, a missing file decodes to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        String missing = new File(dir, "missing.jpg").getPath();
        assertEquals("1002", await(dart.call(CHANNEL, "faceDetect", map("imagePath", missing))).errorCode());
    }

    /** saveStream saves a YUV frame turned a quarter, as a JPEG in savePath. */
    @Test
    public void saveStreamSavesRotatedFrame() throws Exception {
        File dir = tmp.newFolder("stream");
        // Plane sizes for a 4 x 2 frame: Y holds 4 * 2 = 8 bytes, and each chroma plane holds (4 /
        // 2) * (2 / 2) = 2.
        List<Map<String, Object>> planes = Arrays.asList(map("bytes", new byte[8]), map("bytes", new byte[2]),
                map("bytes", new byte[2]));

        String path = (String) await(dart.call(CHANNEL, "saveStream",
                map("savePath", dir.getPath(), "planes", planes, "imageWidth", 4, "imageHeight", 2))).value();
        assertEquals(dir, new File(path).getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(path);
        // A quarter turn swaps the sides, so the 4 x 2 frame comes back 2 wide and 4 high.
        assertEquals(Arrays.asList(2, 4), Arrays.asList(saved.getWidth(), saved.getHeight()));
    }

    /** a player on cl_video_player_<key> prepares a url, plays, seeks, reports, holds audio. */
    @Test
    public void playerPlaysUrl() throws Exception {
        File video = video("play.mp4", 3000, null);
        // autoPlay false keeps the player idle after prepare, so start below is what moves it on.
        assertEquals(true, dart.call(CHANNEL, "createPlayer", map("key", "p8", "autoPlay", false, "loop", false)).value());
        String ch = "cl_video_player_p8";

        // setURL answers at once; onPrepared and the state change arrive only after the looper is
        // idled.
        assertTrue(dart.call(ch, "setURL", map("url", video.getPath())).isDone());
        idle(0);
        assertEquals(3000, ((Map<?, ?>) last(ch, "onPrepared").arguments).get("Duration"));
        assertEquals(2, last(ch, "onStateChanged").arguments);
        // 720 x 1280 is tall: it fills the view.
        Object aliPlayer = ReflectionHelpers.getField(CLVideoPlayer.getPlayerForKey("p8"), "mPlayer");
        assertEquals(IPlayer.ScaleMode.SCALE_ASPECT_FILL, ReflectionHelpers.getField(aliPlayer, "scaleMode"));

        assertEquals(true, dart.call(ch, "start", null).value());
        idle(0);
        assertEquals(3, last(ch, "onStateChanged").arguments);
        assertTrue(dart.receivedMethods(ch).contains("onRenderingStart"));
        // One second of looper time is one second of playback here, so the position reads 1000.
        idle(1000);
        assertEquals(1000L, dart.call(ch, "getCurrentPosition", null).value());
        // The seek reply is posted, not sent straight away, so it is still open until the looper
        // runs.
        DartExecutor.Reply seek = dart.call(ch, "seekTo", 2000);
        assertFalse(seek.isDone());
        idle(0);
        assertTrue(seek.isDone());
        assertEquals(2000L, dart.call(ch, "getCurrentPosition", null).value());
        assertEquals(3000, ((Map<?, ?>) dart.call(ch, "getVideoInfo", null).value()).get("Duration"));
        assertNull(last(ch, "onCompletion"));
        // From 2000 another 1000 reaches the 3000 duration, which brings onCompletion and the
        // state 6 checked next.
        idle(1000);
        assertEquals(6, last(ch, "onStateChanged").arguments);
        assertTrue(dart.receivedMethods(ch).contains("onCompletion"));

        // Both audio calls must answer at once without an error; releasing leaves an abandoned
        // focus listener on the shadow AudioManager.
        for (String audio : new String[]{"requestAudio", "releaseAudio"}) {
            DartExecutor.Reply reply = dart.call(ch, audio, null);
            assertTrue(audio, reply.isDone() && reply.errorCode() == null);
        }
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusListener());
        // Only the state after the last of these three calls is checked, after one idle.
        dart.call(ch, "start", null);
        dart.call(ch, "pause", null);
        dart.call(ch, "stop", null);
        idle(0);
        assertEquals(5, last(ch, "onStateChanged").arguments);
    }

    /** a list player moves through the urls it was given, by key, next and previous. */
    @Test
    public void listPlayerMovesThroughUrls() throws Exception {
        // Different durations, 1000 for key a and 2000 for key b, tell from onPrepared which entry
        // was prepared.
        File first = video("first.mp4", 1000, null);
        File second = video("second.mp4", 2000, null);
        assertEquals(true, dart.call(CHANNEL, "createListPlayer", map("key", "l9", "autoPlay", true, "loop", false)).value());
        String ch = "cl_video_player_l9";
        dart.call(ch, "addURL", map("url", first.getPath(), "key", "a"));
        dart.call(ch, "addURL", map("url", second.getPath(), "key", "b"));

        // Each row gives the method, its argument, and the Uid expected in the next onPrepared.
        String[][] moves = {{"moveToNext", null, "a"}, {"moveToNext", null, "b"}, {"moveToPrevious", null, "a"},
                {"moveTo", "b", "b"}};
        for (String[] move : moves) {
            assertTrue(dart.call(ch, move[0], move[1]).isDone());
            // Because the list player was created with autoPlay true, each move prepares and
            // starts, so the last state is 3 every time.
            idle(0);
            Map<?, ?> prepared = (Map<?, ?>) last(ch, "onPrepared").arguments;
            assertEquals(move[0], move[2], prepared.get("Uid"));
            assertEquals(move[2].equals("a") ? 1000 : 2000, prepared.get("Duration"));
            assertEquals(3, last(ch, "onStateChanged").arguments);
        }
        // A key held by a single player makes no list player.
        dart.call(CHANNEL, "createPlayer", map("key", "s9", "autoPlay", false, "loop", false));
        // Creating a list player under s9, a key a single player already holds, answers 1007.
        assertEquals("1007", dart.call(CHANNEL, "createListPlayer", map("key", "s9", "autoPlay", false, "loop", false)).errorCode());
    }

    /** releasePlayer frees the key and its channel: a new player under it prepares again. */
    @Test
    public void releaseFreesKey() throws Exception {
        File video = video("release.mp4", 1000, null);
        dart.call(CHANNEL, "createPlayer", map("key", "r10", "autoPlay", false, "loop", false));
        // The reply is true, and afterwards the key no longer resolves to a player and its channel
        // has no handler, so calls on it are notImplemented.
        assertEquals(true, dart.call(CHANNEL, "releasePlayer", "r10").value());
        assertNull(CLVideoPlayer.getPlayerForKey("r10"));
        assertEquals("notImplemented", dart.call("cl_video_player_r10", "start", null).toString());
        // Releasing a key that was never created still answers true.
        assertEquals(true, dart.call(CHANNEL, "releasePlayer", "unknown").value());

        // Same key again: a new player is registered and its channel answers, proving the release
        // cleared both.
        dart.call(CHANNEL, "createPlayer", map("key", "r10", "autoPlay", false, "loop", false));
        dart.call("cl_video_player_r10", "setURL", map("url", video.getPath()));
        idle(0);
        assertEquals(1000, ((Map<?, ?>) last("cl_video_player_r10", "onPrepared").arguments).get("Duration"));
    }

    /** VideoPlayView binds the keyed player to its surface, and lets it go when disposed. */
    @Test
    public void playViewBindsPlayerToSurface() {
        dart.call(CHANNEL, "createPlayer", map("key", "v11", "autoPlay", false, "loop", false));
        CLVideoPlayer player = CLVideoPlayer.getPlayerForKey("v11");
        // The platform view is made with view id 11 and its own method channel play_11; the
        // TextureView inside it is what gets the surface.
        TextureView texture = activity.getFlutterEngine().getPlatformViewRegistry()
                .createView("VideoPlayView", 11, map("methodChannelName", "play_11")).getView()
                .findViewById(R.id.video_texture_view);

        // setPlayer only links the view to the player; mSurfaceID stays null until the texture's
        // surface exists.
        assertTrue(dart.call("play_11", "setPlayer", "v11").isDone());
        assertNull(player.mSurfaceID);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 8, 8);
        // After the surface becomes available, the player's mSurfaceID holds the view id as a
        // string.
        assertEquals("11", player.mSurfaceID);
        // A non-string player key is rejected with 1006.
        assertEquals("1006", dart.call("play_11", "setPlayer", 11).errorCode());

        // Disposing the view detaches the surface from the player again.
        activity.getFlutterEngine().getPlatformViewRegistry().disposeView(11);
        assertNull(player.mSurfaceID);
    }

    /**
     * Arguments of a valid upload; the missing-file case below omits title and still reaches the
     * file check.
     */
    private Map<String, Object> upload(File file) {
        return map("filePath", file.getPath(), "uploadAuth", "auth", "uploadAddress", "address", "title", "t");
    }

    /**
     * Sparse file of 64 << 20 bytes, that is 64 MiB, sized so the upload is still running when the
     * pause and stop calls that follow arrive.
     */
    private File big(String name) throws Exception {
        File file = tmp.newFile(name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(64 << 20);
        }
        return file;
    }

    /** uploadFile reads the file with progress to success; replaced, missing and stopped fail. */
    @Test
    public void uploadAnswersSuccessAndFailures() throws Exception {
        File file = tmp.newFile("up.mp4");
        // 150000 bytes upload in full; the last progress reports 150000 of 150000 as longs, then
        // success.
        Files.write(file.toPath(), new byte[150000]);

        DartExecutor.Reply done = await(dart.call(UPLOAD, "uploadFile", upload(file)));
        assertEquals(map("filePath", file.getPath()), done.value());
        assertEquals(map("filePath", file.getPath(), "uploadedSize", 150000L, "totalSize", 150000L),
                last(UPLOAD, "onUploadProgress").arguments);
        assertEquals(map("filePath", file.getPath()), last(UPLOAD, "onUploadSucceed").arguments);

        // A second upload replaces a paused one: the first fails with 3001, the second succeeds.
        File replaced = big("replaced.mp4");
        // Start, pause, then a second uploadFile: the paused first upload fails with 3001 and the
        // second one completes.
        DartExecutor.Reply first = dart.call(UPLOAD, "uploadFile", upload(replaced));
        dart.call(UPLOAD, "pause", null);
        DartExecutor.Reply second = dart.call(UPLOAD, "uploadFile", upload(file));
        assertEquals("3001", await(first).errorCode());
        assertEquals(map("filePath", file.getPath()), await(second).value());

        String missing = new File(tmp.getRoot(), "missing.mp4").getPath();
        assertEquals("3002", await(dart.call(UPLOAD, "uploadFile", map("filePath", missing,
                "uploadAuth", "auth", "uploadAddress", "address"))).errorCode());
        // A missing file fails both the reply and the onUploadFailed callback, which repeats the
        // code and message.
        assertEquals(map("filePath", missing, "code", "3002", "msg", "FileNotExist"), last(UPLOAD, "onUploadFailed").arguments);

        // Pause and resume answer at once; stop after a second pause ends the upload with 3005.
        DartExecutor.Reply stopped = dart.call(UPLOAD, "uploadFile", upload(big("stopped.mp4")));
        dart.call(UPLOAD, "pause", null);
        assertTrue(dart.call(UPLOAD, "resume", null).isDone());
        dart.call(UPLOAD, "pause", null);
        assertTrue(dart.call(UPLOAD, "stop", null).isDone());
        assertEquals("3005", await(stopped).errorCode());
    }
}
