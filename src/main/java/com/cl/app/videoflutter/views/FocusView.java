/*
 * A bare View subclass with only a context constructor, so it cannot be inflated from XML
 * attributes.
 */
package com.cl.app.videoflutter.views;

import android.content.Context;
import android.view.View;

/**
 * The overlay above the camera preview that shows where focus was asked for.
 */
public class FocusView extends View {

    public FocusView(Context context) {
        super(context);
    }

    /**
     * The activity stopped: any focus animation ends.
     */
    public void activityStop() {
        // Cancels the running Animation, if any.
        clearAnimation();
    }
}
