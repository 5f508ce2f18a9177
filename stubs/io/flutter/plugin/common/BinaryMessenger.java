// Stand-in for the Flutter engine's BinaryMessenger. There is no codec here: channels pass Java
// objects, and the messenger only routes them between the Java side and the Dart side.
package io.flutter.plugin.common;

/**
 * Flutter's sends ByteBuffers; these pass Java objects.
 */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, String method, Object arguments);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
