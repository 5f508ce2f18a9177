/*
 * One static helper that uses LENGTH_SHORT and the given text, with no resource lookup.
 */
package com.cl.app.videoflutter.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast and hands it back, so the caller can cancel it.
 */
public class FixedToastUtil {

    public static Toast show(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
        // Returned already showing.
        return toast;
    }
}
