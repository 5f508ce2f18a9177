/*
 * Both getters query the default display afresh through one helper, so each reflects the current
 * rotation; in landscape, width and height trade places.
 */
package com.cl.app.videoflutter.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The display's real size in pixels, system bars included.
 */
public class ScreenUtil {

    public static int getRealWidth(Context context) {
        return getRealMetrics(context).widthPixels;
    }

    public static int getRealHeight(Context context) {
        return getRealMetrics(context).heightPixels;
    }

    private static DisplayMetrics getRealMetrics(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics fills the new metrics object in place.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
