/*
 * Launches the app's activity under Robolectric and calls four methods on the native utility
 * channel as Dart would, one of them an unknown name. It then cycles the activity out and back, so
 * any messages sent while it stops or returns are printed too.
 */
package com.cl.app.renrenyue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

/**
 * The README's example: starts MainActivity under Robolectric and plays the Dart side for a few
 * calls, printing each reply and each message the Java side sends.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        // setup drives create, start and resume, so the plugins are registered before the engine
        // is used.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
        dart.setListener(new DartExecutor.Listener() {
            @Override
            public void onMessage(String channel, MethodCall call) {
                System.out.println("Java -> Dart on " + channel + ": " + call.method + " " + call.arguments);
            }
        });
        String channel = "cl_flutter_native_util_app";
        String[] methods = {"cl_flutter_native_util_set_badge_number", "cl_flutter_native_util_open_setting",
                "cl_flutter_native_util_lock_device", "cl_flutter_native_util_unknown"};
        for (String method : methods) {
            // Each call passes null arguments; the printed reply shows how the call ended.
            System.out.println("Dart -> Java on " + channel + ": " + method + " => " + dart.call(channel, method, null));
        }
        System.out.println("(the activity stops)");
        // Pause then stop, the order Android uses when an activity leaves view.
        controller.pause().stop();
        System.out.println("(the activity comes back)");
        controller.restart().start().resume();
    }
}
