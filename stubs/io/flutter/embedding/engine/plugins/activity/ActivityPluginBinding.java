// Stand-in for the Flutter engine's ActivityPluginBinding: hands a plugin its activity.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * Only getActivity here; Flutter's also adds result listeners.
 */
public interface ActivityPluginBinding {
    Activity getActivity();
}
