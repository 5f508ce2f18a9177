/*
 * Creates an AliPlayView for each Flutter platform view request, passing it the messenger and
 * activity that were taken from the registrar when the factory was built.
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

public class AliPlayViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;
    private final Activity activity;

    AliPlayViewFactory(PluginRegistry.Registrar registrar) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = registrar.messenger();
        this.activity = registrar.activity();
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // Creation params arrive as a map decoded by StandardMessageCodec. The context argument is
        // unused, and the registrar's activity is passed instead.
        Map<String, Object> params = (Map<String, Object>) args;

        return new AliPlayView(activity, messenger, viewId, params);
    }
}
