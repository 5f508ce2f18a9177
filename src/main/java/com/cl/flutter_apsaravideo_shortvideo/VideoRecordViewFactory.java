/*
 * Builds one VideoRecordView per platform view request, handing it the registrar's activity and
 * messenger, and the view id and creation params Flutter passes in.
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

public class VideoRecordViewFactory extends PlatformViewFactory {

    private final BinaryMessenger messenger;
    private final Activity ctx;

    public VideoRecordViewFactory(PluginRegistry.Registrar registrar) {
        // Creation params are decoded with StandardMessageCodec
        super(StandardMessageCodec.INSTANCE);
        messenger = registrar.messenger();
        ctx = registrar.activity();
    }

    @Override
    public PlatformView create(Context context, int id, Object o) {
        // Creation params must decode to a map; the cast is unchecked.
        Map<String, Object> params = (Map<String, Object>) o;
        // The registrar's activity is passed as the view's activity, and the context Flutter
        // supplies as its context.
        return new VideoRecordView(ctx, context, messenger, id, params);
    }
}
