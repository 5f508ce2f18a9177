/*
 * Checks the Getui push plugin through its channel on a MainActivity engine: start answers true,
 * and once the main looper runs the client id reaches Dart as GeTuiSdkDidRegisterClient, the same
 * id on a later start.
 */
package com.cl.flutter_getui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cl.app.renrenyue.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class FlutterGetuiPluginTest {
    private static final String CHANNEL = "flutter_getui";

    /**
     * Each call builds a new activity, so the two starts in the first test use separate
     * DartExecutors.
     */
    private DartExecutor start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    /** start initialises push; the client id reaches Dart, and a later start keeps it. */
    @Test
    public void startSendsClientIdToDart() {
        DartExecutor dart = start();

        // The reply's text form shows a success answered with true.
        assertEquals("success true", dart.call(CHANNEL, "start", null).toString());
        ShadowLooper.idleMainLooper();

        List<MethodCall> received = dart.received(CHANNEL);
        // Exactly one message, the client id, reaches Dart.
        assertEquals(1, received.size());
        assertEquals("GeTuiSdkDidRegisterClient", received.get(0).method);
        String clientId = (String) received.get(0).arguments;
        assertFalse(clientId.isEmpty());

        DartExecutor again = start();
        assertEquals("success true", again.call(CHANNEL, "start", null).toString());
        ShadowLooper.idleMainLooper();
        // The second engine gets the same non-empty id as the first.
        assertEquals(clientId, again.received(CHANNEL).get(0).arguments);
    }

    /** Other methods answer notImplemented; a null client id does not reach Dart. */
    @Test
    public void otherMethodsAndNullClientId() {
        DartExecutor dart = start();

        assertFalse(dart.call(CHANNEL, "stop", null).isImplemented());
        // Calling the receiver directly with a null id must post nothing to Dart.
        new IntentService().onReceiveClientId(null, null);
        ShadowLooper.idleMainLooper();
        assertTrue(dart.received(CHANNEL).isEmpty());
    }
}
