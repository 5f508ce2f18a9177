/*
 * Names four video resolutions, each carrying a fixed integer code that serves as its JSON form
 * and a recommended bitrate. The adapter writes raw and reads it back through a switch that must
 * list the same codes as the constants.
 */
package com.cl.flutter.realtimecommunication.types;

@com.google.gson.annotations.JsonAdapter( RTCVideoResolution.Adapter.class)
public enum RTCVideoResolution {
    _360_640(108),
    _540_960(110),
    _720_1280(112),
    _1080_1920(114)
    ;


    /**
     * The codes are 108, 110, 112 and 114, and deserialize maps each back to its constant.
     */
    public final int raw;
    RTCVideoResolution(int raw) {
        this.raw = raw;
    }
    public int recommendBitrate() {
        switch (this) {
            case _360_640: return 550;
            case _540_960: return 850;
            case _720_1280: return 1200;
            case _1080_1920: return 2000;
        }
        // No constant reaches this; it returns the same value as _540_960.
        return 850;
    }
    static class Adapter implements com.google.gson.JsonSerializer<RTCVideoResolution>, com.google.gson.JsonDeserializer<RTCVideoResolution> {

        @Override
        public RTCVideoResolution deserialize(com.google.gson.JsonElement json, java.lang.reflect.Type typeOfT, com.google.gson.JsonDeserializationContext context) throws com.google.gson.JsonParseException {
            if (null != json) {
                // A code outside the four, for example 109, falls back to _540_960, the resolution
                // RTCVideoEncOptions uses by default.
                switch(json.getAsInt()) {
                 case 108:return _360_640;
                 case 110:return _540_960;
                 case 112:return _720_1280;
                 case 114:return _1080_1920;
                 default :break;
                }
                return _540_960;
            }
            return null;
        }
        @Override
        public com.google.gson.JsonElement serialize(RTCVideoResolution src, java.lang.reflect.Type typeOfSrc, com.google.gson.JsonSerializationContext context) {
            return new com.google.gson.JsonPrimitive(src.raw);
        }
    }
}
