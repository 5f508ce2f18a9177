// Stand-in for the Flutter engine's FlutterEngine: the messenger (DartExecutor), textures backed by
// real SurfaceTextures, platform views, and the plugins attached to it and to its activity. It runs
// no Dart and renders nothing.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.graphics.SurfaceTexture;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry;
    private final Activity activity;
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private long nextTextureId = 0;

    private final ActivityPluginBinding activityPluginBinding = new ActivityPluginBinding() {
        @Override
        public Activity getActivity() {
            return activity;
        }
    };

    private final TextureRegistry renderer = new TextureRegistry() {
        @Override
        public SurfaceTextureEntry createSurfaceTexture() {
            final long id = nextTextureId++;
            final SurfaceTexture texture = new SurfaceTexture(0);
            return new SurfaceTextureEntry() {
                @Override
                public SurfaceTexture surfaceTexture() {
                    return texture;
                }

                @Override
                public long id() {
                    return id;
                }

                @Override
                public void release() {
                    texture.release();
                }
            };
        }
    };

    private final PluginRegistry pluginRegistry = new PluginRegistry() {
        @Override
        public void add(FlutterPlugin plugin) {
            // Always attaches the plugin to the activity too, where Flutter's engine does so only
            // once an activity is attached. Flutter's engine also skips a plugin whose class is
            // already added, while this list takes it twice.
            plugins.add(plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityPluginBinding);
            }
        }
    };

    /** The engine of one FlutterActivity: plugins added to it are attached to that activity too. */
    public FlutterEngine(Activity activity) {
        // Takes an Activity, where Flutter's engine takes any Context.
        this.activity = activity;
        this.platformViewRegistry = new PlatformViewRegistry(activity);
        this.pluginBinding = new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public TextureRegistry getRenderer() {
        return renderer;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    /** Detaches every plugin from the activity, then from the engine, as the activity goes. */
    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }
}
