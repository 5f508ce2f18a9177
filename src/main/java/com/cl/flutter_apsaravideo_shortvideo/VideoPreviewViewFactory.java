/*
 * Creates a VideoPreviewView for each platform view request, giving it the registrar's activity,
 * the context supplied by Flutter, and the view id.
 */
package com.cl.flutter_apsaravideo_shortvideo;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class VideoPreviewViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;
    private final Activity ctx;

    public VideoPreviewViewFactory(PluginRegistry.Registrar registrar) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = registrar.messenger();
        this.ctx = registrar.activity();
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        // Creation params are decoded by StandardMessageCodec into a map, from which the view
        // reads videoPath and savePath. videoPath must be present.
        Map<String, Object> params = (Map<String, Object>) args;

        return new VideoPreviewView(ctx, context, messenger, id, params);
    }
}
