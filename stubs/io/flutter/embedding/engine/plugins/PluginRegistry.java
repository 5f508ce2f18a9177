// Stand-in for the Flutter engine's plugin registry: adding a plugin attaches it to the engine,
// and to the engine's activity when it is ActivityAware.
package io.flutter.embedding.engine.plugins;

/**
 * Only add here; Flutter's also has get, has and remove.
 */
public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
