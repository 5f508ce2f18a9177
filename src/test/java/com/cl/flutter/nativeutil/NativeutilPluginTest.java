/*
 * Checks the native-utility channel in both directions: calls made from Dart through dart.call,
 * and messages the plugin pushes to Dart, read back with received and receivedMethods. The plugin
 * keeps its activity in a static mActivity field and exposes static helpers such as getActivity,
 * appIsBackground, setDelegate and sendMsgToFlutter, so tests clear that field by reflection to
 * reach the paths with no activity. Attaching to an activity starts a battery-optimisation request
 * unless the app already ignores optimisations, which is why tests that read started intents drain
 * that one first.
 */
package com.cl.flutter.nativeutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.cl.app.renrenyue.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class NativeutilPluginTest {
    private static final String CHANNEL = "cl_flutter_native_util_app";

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private DartExecutor dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor();
    }

    /** open_setting opens this app's details screen; with no activity it answers "-1". */
    @Test
    public void openSettingOpensAppDetails() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).getNextStartedActivity(); // the battery-optimisation request

        DartExecutor.Reply reply = dart(activity).call(CHANNEL, "cl_flutter_native_util_open_setting", null);

        assertEquals("success null", reply.toString());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The package uri is built from the app's own package name.
        assertEquals("package:com.cl.app.renrenyue", intent.getData().toString());

        Field field = NativeutilPlugin.class.getDeclaredField("mActivity");
        field.setAccessible(true);
        // The field is static, so set(null, null) clears it for the whole plugin; the call then
        // answers with error code "-1".
        field.set(null, null);
        assertEquals("-1", dart(activity).call(CHANNEL, "cl_flutter_native_util_open_setting", null).errorCode());
    }

    /** move_app_to_back clears the wake and lock flags and moves the task back. */
    @Test
    public void moveAppToBackClearsFlags() {
        MainActivity activity = start();
        // Both flags are set first so the later check shows the call cleared them.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        DartExecutor.Reply reply = dart(activity).call(CHANNEL, "cl_flutter_native_util_move_app_to_back", null);

        assertEquals("success null", reply.toString());
        int flags = activity.getWindow().getAttributes().flags;
        // Masking limits the check to these two flags; any other window flags may stay.
        assertEquals(0, flags & (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    /** badge and lock calls are answered. */
    @Test
    public void badgeAndLockAreAnswered() {
        DartExecutor dart = dart(start());
        assertEquals("success null",
                dart.call(CHANNEL, "cl_flutter_native_util_set_badge_number", 3).toString());
        assertEquals("success null", dart.call(CHANNEL, "cl_flutter_native_util_lock_device", null).toString());
    }

    /** the app going to background and coming back reaches Dart. */
    @Test
    public void backgroundAndForegroundReachDart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DartExecutor dart = dart(controller.get());

        // After pause and stop, exactly one message has reached Dart on this channel.
        controller.pause().stop();
        assertEquals(Collections.singletonList("applicationDidEnterBackground"), dart.receivedMethods(CHANNEL));
        assertTrue(NativeutilPlugin.appIsBackground());

        // The received list accumulates, so the second expectation still includes the first
        // message.
        controller.restart().start().resume();
        assertEquals(Arrays.asList("applicationDidEnterBackground", "applicationDidBecomeActive"),
                dart.receivedMethods(CHANNEL));
        assertFalse(NativeutilPlugin.appIsBackground());
    }

    /** the delegate receives unhandled methods; sendMsgToFlutter reaches Dart. */
    @Test
    public void delegateAndNativeMessages() throws Exception {
        MainActivity activity = start();
        DartExecutor dart = dart(activity);
        assertSame(activity, NativeutilPlugin.getActivity());

        // With no delegate, an unknown method answers not implemented.
        NativeutilPlugin.setDelegate(null);
        assertFalse(dart.call(CHANNEL, "custom", null).isImplemented());

        NativeutilPlugin.setDelegate(new NativeutilPlugin.Delegate() {
            @Override
            public void onMessage(MethodCall call, MethodChannel.Result result) {
                // The delegate echoes method and arguments, so "custom" with 7 answers "custom:7".
                result.success(call.method + ":" + call.arguments);
            }
        });
        assertEquals("custom:7", dart.call(CHANNEL, "custom", 7).value());
        // The delegate is static, so it is cleared here before the test goes on.
        NativeutilPlugin.setDelegate(null);

        NativeutilPlugin.sendMsgToFlutter("hello");
        // The message is delivered through the main looper, so it is idled before reading.
        ShadowLooper.idleMainLooper();
        // Index 0 assumes nothing else was pushed on this channel earlier in this test.
        MethodCall sent = dart.received(CHANNEL).get(0);
        assertEquals("onNativeMessage", sent.method);
        assertEquals("hello", sent.arguments);

        Field field = NativeutilPlugin.class.getDeclaredField("mActivity");
        field.setAccessible(true);
        field.set(null, null); // the engine without an activity still delivers
        NativeutilPlugin.sendMsgToFlutter("later");
        ShadowLooper.idleMainLooper();
        // The second message pushed in this test, sent after the activity field was cleared.
        assertEquals("later", dart.received(CHANNEL).get(1).arguments);
    }

    /** attaching asks to ignore battery optimisation only when not yet ignored. */
    @Test
    public void asksToIgnoreBatteryOptimisation() {
        // The first start runs with battery optimisation not yet ignored, so the request intent is
        // started.
        Intent intent = shadowOf(start()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        assertEquals("package:com.cl.app.renrenyue", intent.getData().toString());

        PowerManager powerManager = (PowerManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.POWER_SERVICE);
        // Once the package is marked as ignoring optimisations, a new start must start no
        // activity.
        shadowOf(powerManager).setIgnoringBatteryOptimizations("com.cl.app.renrenyue", true);
        assertNull(shadowOf(start()).getNextStartedActivity());
    }
}
