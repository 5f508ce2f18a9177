/*
 * Builds a new BMapView for each platform view that Flutter requests. Each view uses the
 * registrar's activity and messenger, captured once when the factory is made.
 */
package com.cl.baidu_map_flutter;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class BMapViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;
    private final Context ctx;
    public BMapViewFactory(PluginRegistry.Registrar registrar) {
        super(StandardMessageCodec.INSTANCE);
        this.ctx = registrar.activity();
        this.messenger  = registrar.messenger();
    }
    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // The context and creation args passed in here are ignored. Only Flutter's view id is
        // used, and it names the view's channels.
        return new BMapView(this.ctx, this.messenger, viewId);
    }
}
