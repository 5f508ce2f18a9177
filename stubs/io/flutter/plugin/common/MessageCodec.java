// Stand-in for the Flutter engine's MessageCodec: values pass as Java objects, so it encodes nothing.
package io.flutter.plugin.common;

/**
 * No encodeMessage or decodeMessage, unlike Flutter's.
 */
public interface MessageCodec<T> {
}
