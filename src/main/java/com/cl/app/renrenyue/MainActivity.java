/*
 * Starts the Baidu map SDK and then attaches eight plugins to this activity's Flutter engine
 * during creation, so their channels answer as soon as the first screen runs; MainActivityTest
 * calls one method on each channel to confirm this.
 */
package com.cl.app.renrenyue;

import android.os.Bundle;

import com.cl.flutter.cl_native_ui_kit.ClNativeUiKitPlugin;
import com.cl.baidu_map_flutter.BaiduMapFlutterPlugin;
import com.cl.flutter.amap.ClAmapFlutterPlugin;
import com.cl.flutter.nativeutil.NativeutilPlugin;
import com.cl.flutter_wechat.FlutterWechatPlugin;
import com.cl.flutter_getui.FlutterGetuiPlugin;
import com.cl.flutter_apsaravideo_shortvideo.FlutterApsaravideoShortvideoPlugin;
import com.cl.app.videoflutter.VideoflutterPlugin;

import io.flutter.app.FlutterActivity;

/**
 * The app's launcher activity: starts the Baidu SDK and registers every plugin with the engine.
 */
public class MainActivity extends FlutterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before any plugin work, since the engine and registrars used below are set up by
        // the base class here.
        super.onCreate(savedInstanceState);
        // Initialised before the Baidu plugin itself is registered, with the application context,
        // which outlives this activity.
        BaiduMapFlutterPlugin.initialize(getApplicationContext());
        getFlutterEngine().getPlugins().add(new NativeutilPlugin());
        FlutterWechatPlugin.registerWith(registrarFor("com.cl.flutter_wechat.FlutterWechatPlugin"));
        getFlutterEngine().getPlugins().add(new FlutterGetuiPlugin());
        getFlutterEngine().getPlugins().add(new ClNativeUiKitPlugin());
        BaiduMapFlutterPlugin.registerWith(registrarFor("com.cl.baidu_map_flutter.BaiduMapFlutterPlugin"));
        getFlutterEngine().getPlugins().add(new ClAmapFlutterPlugin());
        FlutterApsaravideoShortvideoPlugin.registerWith(registrarFor("com.cl.flutter_apsaravideo_shortvideo.FlutterApsaravideoShortvideoPlugin"));
        getFlutterEngine().getPlugins().add(new VideoflutterPlugin());
    }
}
