// Stand-in for the recorder SDK's OnTextureIdCallBack: texture hooks the project implements. The
// stand-in renders nothing, so it never calls them.
package com.qu.preview.callback;

public interface OnTextureIdCallBack {
    int onTextureIdBack(int texture, int width, int height, float[] matrix);

    int onScaledIdBack(int texture, int width, int height, float[] matrix);

    void onTextureDestroyed();
}
