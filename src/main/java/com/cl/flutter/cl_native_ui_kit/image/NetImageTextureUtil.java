/*
 * Serves the texture-image method channel: createTexture returns a texture id plus image width and
 * height for a url, and releaseTexture gives one hold back. Packages live in a map keyed by
 * NetImageTextureKey, so repeated creates for a key share one surface texture and one drawn
 * bitmap. Each create must be matched by a release before the entry is freed and removed.
 */
package com.cl.flutter.cl_native_ui_kit.image;

import android.app.Activity;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;

public class NetImageTextureUtil implements MethodChannel.MethodCallHandler {
    private static final String CHANNEL_NAME = "com.cl.flutter.cl_native_ui_kit.textureImage";
    private static final String METHOD_CREATE_TEXTURE = "createTexture";
    private static final String METHOD_RELEASE_TEXTURE = "releaseTexture";

    private final Activity mActivity;
    private final TextureRegistry mTextureRegistry;
    private final MethodChannel mChannel;
    /**
     * Used only from onMethodCall; an entry stays here while its package count is above zero.
     */
    private final Map<NetImageTextureKey, NetImageTexturePkg> mTextureEntries;

    public NetImageTextureUtil(Activity activity, BinaryMessenger messenger, TextureRegistry textureRegistry) {
        mActivity = activity;
        mChannel = new MethodChannel(messenger, CHANNEL_NAME);
        mChannel.setMethodCallHandler(this);
        mTextureRegistry = textureRegistry;
        mTextureEntries = new HashMap<>();
    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        if (METHOD_CREATE_TEXTURE.equals(call.method)) {
            String url = call.argument("url");
            final NetImageTextureKey key = new NetImageTextureKey(url);
            NetImageTexturePkg pkg;
            if(mTextureEntries.containsKey(key)){
                pkg = mTextureEntries.get(key);
            }else{
                pkg = new NetImageTexturePkg(key, mTextureRegistry.createSurfaceTexture());
                mTextureEntries.put(key, pkg);
            }
            // The count is raised before loading and stays raised even if the load later fails, so
            // a failed create still needs its own release.
            pkg.addCount();
            pkg.loadImage(mActivity, new NetImageTexturePkg.LoadListener() {
                @Override
                public void onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    // A null exception, as sent when the package was released mid-load, gets the
                    // code error and the url in the message.
                    if (null != e) {
                        result.error(e.getMessage(), e.getLocalizedMessage(), null);
                    } else {
                        result.error("error", "onLoadImageFailed(" + key.url + ")", null);
                    }
                }

                @Override
                public void onResourceReady(long textureID, int width, int height) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("textureID", textureID);
                    map.put("width", width);
                    map.put("height", height);
                    result.success(map);
                }
            });
        } else if (METHOD_RELEASE_TEXTURE.equals(call.method)) {
            String url = call.argument("url");
            NetImageTextureKey key = new NetImageTextureKey(url);
            // An unknown url is ignored and still answered with success.
            if (mTextureEntries.containsKey(key)) {
                NetImageTexturePkg pkg = mTextureEntries.get(key);
                // Removal happens only when the package reports it freed its entry, so the next
                // create for the same url builds a new texture.
                if (pkg.release()) {
                    mTextureEntries.remove(key);
                }
            }
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
