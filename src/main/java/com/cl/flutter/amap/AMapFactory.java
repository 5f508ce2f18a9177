/*
 * Makes one native AMap view per create call and ties its life to Flutter's platform view: the map
 * is created with the wrapper and destroyed in dispose.
 */
package com.cl.flutter.amap;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.amap.api.maps.MapView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Makes the map view "com.cl.flutter.amap.view": an AMap MapView, created with the view and
 * destroyed when it is disposed.
 */
class AMapFactory extends PlatformViewFactory {
    private final Activity activity;

    AMapFactory(Activity activity, BinaryMessenger messenger) {
        // Creation arguments from Dart are decoded with the standard codec before they reach
        // create.
        super(StandardMessageCodec.INSTANCE);
        this.activity = activity;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // Built on the stored activity rather than the context passed in.
        final MapView mapView = new MapView(activity);
        // Null means there is no saved map state to restore.
        mapView.onCreate(null);
        return new PlatformView() {
            @Override
            public View getView() {
                return mapView;
            }

            @Override
            public void dispose() {
                mapView.onDestroy();
            }
        };
    }
}
