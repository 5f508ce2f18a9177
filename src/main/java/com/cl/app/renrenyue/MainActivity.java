package com.cl.app.renrenyue;

import android.os.Bundle;

import com.cl.flutter.nativeutil.NativeutilPlugin;
import com.cl.flutter_apsaravideo_shortvideo.FlutterApsaravideoShortvideoPlugin;

import io.flutter.app.FlutterActivity;

/**
 * The app's launcher activity: starts the Baidu SDK and registers every plugin with the engine.
 */
public class MainActivity extends FlutterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFlutterEngine().getPlugins().add(new NativeutilPlugin());
        FlutterApsaravideoShortvideoPlugin.registerWith(registrarFor("com.cl.flutter_apsaravideo_shortvideo.FlutterApsaravideoShortvideoPlugin"));
    }
}
