/*
 * Maps raw codes to media types: 0 is video and every other value is image.
 */
package com.cl.app.videoflutter.types;

public enum MediaType {
    video(0), image(1);
    public final int raw;

    MediaType(int raw) {
        this.raw = raw;
    }

    public static MediaType get(int type) {
        if( type == video.raw ) {
            return video;
        }
        return image;
    }

}
