/*
 * Reads the app's merged manifest through Robolectric. Every permission the package declares must
 * be signature-protected and must be exactly the three listed. Each Meizu push action must route
 * to MeizuReceiver alone, and a delivered message must be logged by it.
 */
package com.cl.app.renrenyue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeizuReceiverTest {

    /** the package declares the three push permissions, and Meizu push intents reach MeizuReceiver. */
    @Test
    public void permissionsDeclaredAndMeizuPushReceived() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_PERMISSIONS fills in the permissions the package declares, not the ones it requests.
        PermissionInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).permissions;
        List<String> names = new ArrayList<>();
        for (PermissionInfo info : declared) {
            names.add(info.name);
            assertEquals(info.name, PermissionInfo.PROTECTION_SIGNATURE, info.getProtection());
        }
        // Manifest here is the app package's own generated class, not android.Manifest; list
        // equality also fixes the declaration order.
        assertEquals(Arrays.asList(Manifest.permission.C2D_MESSAGE, Manifest.permission.MIPUSH_RECEIVE,
                Manifest.permission.MESSAGE), names);

        String[] actions = {"com.meizu.flyme.push.intent.MESSAGE", "com.meizu.flyme.push.intent.REGISTER.FEEDBACK",
                "com.meizu.flyme.push.intent.UNREGISTER.FEEDBACK", "com.meizu.c2dm.intent.REGISTRATION",
                "com.meizu.c2dm.intent.RECEIVE"};
        for (String action : actions) {
            List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(new Intent(action));
            assertEquals(action, 1, receivers.size());
            assertTrue(action, receivers.get(0) instanceof MeizuReceiver);
        }

        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent("com.meizu.flyme.push.intent.MESSAGE").setPackage(app.getPackageName()));
        // Broadcasts are delivered through the main looper, so it must run before the log can be
        // read.
        ShadowLooper.idleMainLooper();
        // The receiver's first entry under this tag is "received " followed by the action.
        assertEquals("received com.meizu.flyme.push.intent.MESSAGE",
                ShadowLog.getLogsForTag("MeizuPushReceiver").get(0).msg);
    }
}
