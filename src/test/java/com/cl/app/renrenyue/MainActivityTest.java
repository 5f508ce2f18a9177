/*
 * Checks that launching the app's activity leaves every plugin channel answering: one known method
 * per plugin must return an implemented reply, while an unknown channel must not.
 */
package com.cl.app.renrenyue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** launching MainActivity registers every plugin, so each channel answers. */
    @Test
    public void startRegistersEveryPlugin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();

        // One channel and method for each plugin registered in MainActivity, in the same order.
        String[][] calls = {
                {"cl_flutter_native_util_app", "cl_flutter_native_util_set_badge_number"},
                {"flutter_wechat", "registerApp"},
                {"flutter_getui", "start"},
                {"com.cl.flutter.cl_native_ui_kit.textureImage", "releaseTexture"},
                {"baidu_map_flutter", "getPlatformVersion"},
                {"com.cl.flutter.amap", "amap#setApiKey"},
                {"flutter_apsaravideo_shortvideo_uploader", "stop"},
                {"videoflutter", "releasePlayer"},
        };
        for (String[] call : calls) {
            DartExecutor.Reply reply = dart.call(call[0], call[1], null);
            // The channel name is the failure message; isDone shows an answer came back, and
            // isImplemented shows it was not notImplemented.
            assertTrue(call[0], reply.isDone() && reply.isImplemented());
        }
        // Shows that the check above can fail.
        assertEquals("notImplemented", dart.call("no_such_channel", "m", null).toString());
    }
}
