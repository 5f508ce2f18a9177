/*
 * Wraps a URL so that a texture map compares keys by value, not by object identity.
 */
package com.cl.flutter.cl_native_ui_kit.image;

import java.util.Objects;

/**
 * Map key of a texture: keys of the same URL are equal, so every create of one URL shares one entry.
 */
public class NetImageTextureKey {
    final String url;

    NetImageTextureKey(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        // Two keys with null urls are equal; hashCode agrees, giving 0 for null.
        return o instanceof NetImageTextureKey && Objects.equals(url, ((NetImageTextureKey) o).url);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(url);
    }
}
