// Stand-in for the Flutter engine's StandardMessageCodec: values pass as the Java objects the codec
// would give, so it encodes nothing.
package io.flutter.plugin.common;

/**
 * No encode or decode methods, unlike Flutter's.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
