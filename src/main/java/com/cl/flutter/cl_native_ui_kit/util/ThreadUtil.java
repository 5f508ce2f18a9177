/*
 * Static helpers for posting work to the main thread, optionally after a delay, or for running it
 * on a new thread.
 */
package com.cl.flutter.cl_native_ui_kit.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {
    private static Handler sMainHandler;

    static {
        sMainHandler = new Handler(Looper.getMainLooper());
    }

    public static void runOnUiThread(Runnable runnable) {
        runOnUiThread(runnable, 0);
    }

    public static void runOnUiThread(Runnable runnable, long timeMillis) {
        // Even when called from the main thread, the runnable is queued and never run inline.
        sMainHandler.postDelayed(runnable, timeMillis);
    }

    public static void runOnSubThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    private ThreadUtil() {
    }
}
