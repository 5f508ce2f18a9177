// Stand-in for the Flutter engine's v1 FlutterView: the activity's content view, and a messenger
// that routes through its engine's DartExecutor. It draws nothing.
package io.flutter.view;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * Extends plain View, where Flutter's extends SurfaceView; its messenger methods only forward to
 * the messenger given.
 */
public class FlutterView extends View implements BinaryMessenger {
    private final BinaryMessenger messenger;

    public FlutterView(Context context, BinaryMessenger messenger) {
        super(context);
        this.messenger = messenger;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        messenger.setMethodCallHandler(channel, handler);
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments) {
        messenger.invokeMethod(channel, method, arguments);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        messenger.setStreamHandler(channel, handler);
    }
}
