// Stand-in for the Flutter engine's v1 FlutterActivity: it makes the engine and its FlutterView,
// shows the view, gives plugins a Registrar through registrarFor, and detaches plugins on destroy.
package io.flutter.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.FlutterView;
import io.flutter.view.TextureRegistry;

public class FlutterActivity extends Activity implements PluginRegistry {
    private FlutterEngine flutterEngine;
    private FlutterView flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        flutterView = new FlutterView(this, flutterEngine.getDartExecutor());
        setContentView(flutterView);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.destroy();
        super.onDestroy();
    }

    public FlutterView getFlutterView() {
        return flutterView;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /**
     * The plugin key is ignored here, so every call, even with a key already used, gets a new
     * Registrar; Flutter's v1 plugin registry instead throws IllegalStateException when a key is
     * asked for twice.
     */
    @Override
    public Registrar registrarFor(String pluginKey) {
        return new Registrar() {
            @Override
            public Activity activity() {
                return FlutterActivity.this;
            }

            @Override
            public Context context() {
                return getApplicationContext();
            }

            @Override
            public BinaryMessenger messenger() {
                return flutterView;
            }

            @Override
            public TextureRegistry textures() {
                return flutterEngine.getRenderer();
            }

            @Override
            public PlatformViewRegistry platformViewRegistry() {
                return flutterEngine.getPlatformViewRegistry();
            }
        };
    }
}
