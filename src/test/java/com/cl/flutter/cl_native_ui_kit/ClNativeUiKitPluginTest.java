/*
 * Exercises the texture-image channel, where createTexture loads an image from a file path or an
 * HTTP url and answers the texture id with the image's pixel size, and releaseTexture drops one
 * reference to the texture held for that url. Images are built in memory as PNGs and either
 * written to a temporary folder or served by a local HttpServer whose handler can be held back by
 * the gate latch, letting a release overtake a load. Every call goes through await, which polls
 * the reply and idles the main looper once more afterwards.
 */
package com.cl.flutter.cl_native_ui_kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cl.app.renrenyue.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class ClNativeUiKitPluginTest {
    private static final String CHANNEL = "com.cl.flutter.cl_native_ui_kit.textureImage";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private DartExecutor dart;
    private HttpServer server;
    /**
     * A count of zero lets the handler pass at once; a test swaps in a latch of one to hold
     * requests back.
     */
    private CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void tearDown() {
        // Only tests that call serve create a server; stop(0) frees the port without waiting for
        // open exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image of the requested size; png(7, 5) later comes back from the plugin as
        // width 7 and height 5.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Serves one PNG at /image.png on 127.0.0.1; anything else is 404. Answers the base url. */
    private String serve(final byte[] image) throws IOException {
        // Port 0 asks the system for any free port, read back when the base url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // The field is read per request, so replacing gate later affects every request
                    // that arrives afterwards.
                    gate.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                boolean found = exchange.getRequestURI().getPath().equals("/image.png");
                // A length of -1 sends no body for the 404; a 200 declares the exact image length.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
                try (OutputStream body = exchange.getResponseBody()) {
                    if (found) {
                        body.write(image);
                    }
                }
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Calls the texture channel and waits, bounded, for Glide's threads and the main looper. */
    private DartExecutor.Reply call(String method, String url) throws InterruptedException {
        return await(dart.call(CHANNEL, method, Collections.singletonMap("url", url)));
    }

    private static DartExecutor.Reply await(DartExecutor.Reply reply) throws InterruptedException {
        // At most 1000 rounds of 10 ms, roughly ten seconds, before the assertion below decides.
        for (int i = 0; i < 1000 && !reply.isDone(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(); // a second answer would throw here
        // isImplemented separates a real answer from a not-implemented one; the reply's string is
        // the failure message.
        assertTrue(reply.toString(), reply.isDone() && reply.isImplemented());
        return reply;
    }

    private Map<?, ?> create(String url) throws InterruptedException {
        DartExecutor.Reply reply = call("createTexture", url);
        // An error answer has a null value, so this fails with the reply's text.
        assertNotNull(reply.toString(), reply.value());
        return (Map<?, ?>) reply.value();
    }

    /** createTexture answers the texture and the image's real size; a second create shares it. */
    @Test
    public void createTextureAnswersSizeAndShares() throws Exception {
        File file = folder.newFile("image.png");
        Files.write(file.toPath(), png(7, 5));

        // A plain absolute path, not a url, is accepted as the source.
        Map<?, ?> first = create(file.getAbsolutePath());
        assertEquals(7, first.get("width"));
        assertEquals(5, first.get("height"));
        // The second create returns an equal map with the same textureID and, as the release test
        // shows, adds a reference.
        assertEquals(first, create(file.getAbsolutePath()));
    }

    /** a url that fails to load, a missing file or a 404, answers an error, once. */
    @Test
    public void failedLoadAnswersError() throws Exception {
        String base = serve(png(2, 2));
        // A non-null error code for both the missing file and the 404; await has already checked
        // each was answered.
        assertNotNull(call("createTexture", new File(folder.getRoot(), "missing.png").getAbsolutePath()).errorCode());
        assertNotNull(call("createTexture", base + "missing.png").errorCode());

        controller.pause().stop().restart().start().resume(); // Glide starts failed loads again
        // About half a second of idling, during which a restarted load must not answer either
        // finished reply again.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(); // a second answer would throw here
        }
    }

    /** releaseTexture frees the texture only at its last reference; an unknown url is fine. */
    @Test
    public void releaseTextureFreesAtLastReference() throws Exception {
        String url = serve(png(6, 4)) + "image.png";
        Map<?, ?> first = create(url);
        assertEquals(6, first.get("width"));
        assertEquals(4, first.get("height"));
        // Two creates give the texture two references.
        create(url);

        // Trace: two references, release leaves one, the next create makes it two again, two
        // releases reach zero, so the final create gets a new textureID.
        assertEquals("success null", call("releaseTexture", url).toString());
        assertEquals(first, create(url));
        call("releaseTexture", url);
        call("releaseTexture", url);
        assertNotEquals(first.get("textureID"), create(url).get("textureID"));

        // This url is never requested from the server; releasing it still answers success.
        assertEquals("success null", call("releaseTexture", "http://127.0.0.1/unknown.png").toString());

        gate = new CountDownLatch(1); // released while its image loads: not drawn, an error
        // The query suffix makes a separate url key, so this texture is independent of the one
        // above; it is not awaited because its request blocks on the gate.
        DartExecutor.Reply late = dart.call(CHANNEL, "createTexture", Collections.singletonMap("url", url + "?late"));
        assertEquals("success null", call("releaseTexture", url + "?late").toString());
        // Opening the gate lets the image arrive after its texture was released, and that create
        // must then answer with the code "error".
        gate.countDown();
        assertEquals("error", await(late).errorCode());
    }
}
