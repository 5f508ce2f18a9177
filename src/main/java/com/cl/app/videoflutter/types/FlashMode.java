/*
 * Maps raw flash codes to modes: 0 is off, 1 is on, and any other value falls back to auto.
 */
package com.cl.app.videoflutter.types;

public enum FlashMode {
    off(0), on(1), auto(2);
    public final int raw;

    FlashMode(int raw) {
        this.raw = raw;
    }

    public static FlashMode get(int mode) {
        if( mode == off.raw ) {
            return off;
        }
        if( mode == on.raw ) {
            return on;
        }
        return auto;
    }
}
