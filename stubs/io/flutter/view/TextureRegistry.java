// Stand-in for the Flutter engine's TextureRegistry: textures backed by real SurfaceTextures.
package io.flutter.view;

import android.graphics.SurfaceTexture;

/**
 * Flutter's also has registerSurfaceTexture.
 */
public interface TextureRegistry {
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }
}
