/*
 * Holds one surface texture for one image key, counts how many callers share it, and fills it with
 * a bitmap fetched by Glide. NetImageTextureUtil adds a count before each load and removes one per
 * release; when the count falls to zero the texture entry is released and the owner drops the
 * package. The first successful load draws the bitmap and caches its size, so later loads reply at
 * once with the same texture id and size. Every listener callback is posted to the main thread
 * through ThreadUtil.
 */
package com.cl.flutter.cl_native_ui_kit.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cl.flutter.cl_native_ui_kit.util.ThreadUtil;

import io.flutter.view.TextureRegistry;

public class NetImageTexturePkg {
    private final NetImageTextureKey mKey;
    /**
     * Number of active holders; zero also tells an in-flight load that the entry has been freed.
     */
    private volatile int mCount;
    private TextureRegistry.SurfaceTextureEntry mEntry;

    NetImageTexturePkg(NetImageTextureKey key, TextureRegistry.SurfaceTextureEntry entry) {
        mKey = key;
        mCount = 0;
        mEntry = entry;
        isLoad = false;
    }

    /**
     * Set only after the bitmap has been drawn; while false, each loadImage call submits a fresh
     * Glide request.
     */
    private boolean isLoad;
    private int mBitmapWidth;
    private int mBitmapHeight;

    public void addCount() {
        ++mCount;
    }

    /**
     * Returns true when this was the last holder, after releasing the texture entry. For example,
     * two creates give 2; the first release leaves 1 and returns false, and the second reaches 0,
     * frees the entry and returns true. The count is clamped so it never stays negative.
     */
    public boolean release() {
        --mCount;
        if (mCount <= 0) {
            mCount = 0;
            mEntry.release();
            return true;
        }
        return false;
    }

    public interface LoadListener {
        void onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource);

        void onResourceReady(long textureID, int width, int height);
    }

    public void loadImage(Context context, LoadListener listener) {
        // Cached path: the texture already holds the image, so only the stored id and size are
        // reported.
        if (isLoad) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onResourceReady(mEntry.id(),
                            mBitmapWidth,
                            mBitmapHeight);
                }
            });
        } else {
            Glide.with(context)
                    .asBitmap()
                    .load(mKey.url)
                    .listener(new RequestListener<Bitmap>() {
                        // Glide begins a failed request again when the activity starts again; only
                        // the first outcome is handed on.
                        private volatile boolean handedOn;

                        @Override
                        public boolean onLoadFailed(final GlideException e, final Object model, final Target<Bitmap> target, final boolean isFirstResource) {
                            if (handedOn) {
                                return false;
                            }
                            handedOn = true;
                            ThreadUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onLoadFailed(e, model, target, isFirstResource);
                                }
                            });
                            // Returning false leaves Glide to carry on with its own failure
                            // handling for the request target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Released while loading: the entry is freed, so nothing is drawn and
                            // the request fails.
                            if (mCount == 0) {
                                return onLoadFailed(null, model, target, isFirstResource);
                            }
                            if (handedOn) {
                                return false;
                            }
                            handedOn = true;
                            mBitmapWidth = resource.getWidth();
                            mBitmapHeight = resource.getHeight();
                            Rect rect = new Rect(0, 0, mBitmapWidth, mBitmapHeight);
                            SurfaceTexture texture = mEntry.surfaceTexture();
                            // The buffer must match the bitmap size before the Surface is made, so
                            // a 640×480 image gives a 640×480 buffer and the whole rect is locked
                            // and drawn unscaled.
                            texture.setDefaultBufferSize(mBitmapWidth, mBitmapHeight);
                            Surface surface = new Surface(texture);
                            Canvas canvas = surface.lockCanvas(rect);
                            canvas.drawBitmap(resource, null, rect, null);
                            surface.unlockCanvasAndPost(canvas);
                            // The temporary Surface is released after posting the frame; the
                            // SurfaceTexture itself stays owned by the entry.
                            surface.release();
                            isLoad = true;
                            ThreadUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onResourceReady(mEntry.id(),
                                            mBitmapWidth,
                                            mBitmapHeight);
                                }
                            });
                            return false;
                        }
                    }).submit();
        }
    }
}
