/*
 * Encoder settings with no setters: resolution _540_960, that resolution's recommended bitrate,
 * and 60 fps. defaultValue is one shared instance holding these values.
 */
package com.cl.flutter.realtimecommunication.types;

public class RTCVideoEncOptions {
    public static final RTCVideoEncOptions defaultValue = new RTCVideoEncOptions();
    private RTCVideoResolution resolution = RTCVideoResolution._540_960;

    public RTCVideoResolution getResolution() {
        return resolution;
    }

    /**
     * Taken from recommendBitrate, so it is 850 and changes only if that table does.
     */
    private int bitrate = RTCVideoResolution._540_960.recommendBitrate();

    public int getBitrate() {
        return bitrate;
    }

    private int fps = 60;

    public int getFps() {
        return fps;
    }
}
