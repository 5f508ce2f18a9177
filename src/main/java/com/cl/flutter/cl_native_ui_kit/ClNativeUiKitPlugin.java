/*
 * Flutter plugin entry that gathers an activity, a binary messenger and a texture registry, then
 * builds one NetImageTextureUtil, which serves the image-texture channel, once all three are
 * known. Under the registrar path every value comes from the registrar in one step. Under the
 * embedding path the engine attach supplies the messenger and registry and the activity attach
 * supplies the activity, so whichever of the two runs last triggers creation. The plugin's own
 * method channel answers every call as not implemented.
 */
package com.cl.flutter.cl_native_ui_kit;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.cl.flutter.cl_native_ui_kit.image.NetImageTextureUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.TextureRegistry;

public class ClNativeUiKitPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private Activity mActivity;
    private BinaryMessenger mMessenger;
    private TextureRegistry mTextureRegistry;
    private NetImageTextureUtil mImageTextureUtil;

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final ClNativeUiKitPlugin instance = new ClNativeUiKitPlugin();
        instance.mActivity = registrar.activity();
        instance.mMessenger = registrar.messenger();
        instance.mTextureRegistry = registrar.textures();
        instance.prepare();
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "com.cl.fluttre.cl_native_ui_kit");
        channel.setMethodCallHandler(instance);
    }

    /**
     * Called after each attach; it does nothing until all three values are set and creates the
     * texture helper at most once, so later attaches keep the first instance and the activity it
     * was built with.
     */
    private void prepare() {
        if (null != mActivity
                && null != mMessenger
                && null != mTextureRegistry) {
            if(null == mImageTextureUtil){
                mImageTextureUtil = new NetImageTextureUtil(mActivity, mMessenger, mTextureRegistry);
            }
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        mMessenger = flutterPluginBinding.getFlutterEngine().getDartExecutor();
        mTextureRegistry = flutterPluginBinding.getTextureRegistry();
        prepare();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {

    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        mActivity = binding.getActivity();
        prepare();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        result.notImplemented();
    }
}
