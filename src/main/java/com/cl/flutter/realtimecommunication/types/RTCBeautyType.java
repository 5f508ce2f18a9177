/*
 * Names two beauty filter styles and gives each an integer code, 0 for smooth and 1 for nature,
 * which the Gson adapter writes and reads as the JSON form instead of the constant name.
 */
package com.cl.flutter.realtimecommunication.types;

@com.google.gson.annotations.JsonAdapter( RTCBeautyType.Adapter.class)
public enum RTCBeautyType {
    smooth,
    nature,
        ;
        public int getRaw() {
            switch (this) {
                case smooth: return 0;
                case nature: return 1;
            }
            // No constant reaches this, since the switch covers both; Java still needs a return
            // after a switch without default.
            return 0;
        }
        static class Adapter implements com.google.gson.JsonSerializer<RTCBeautyType>, com.google.gson.JsonDeserializer<RTCBeautyType> {

            @Override
            public RTCBeautyType deserialize(com.google.gson.JsonElement json, java.lang.reflect.Type typeOfT, com.google.gson.JsonDeserializationContext context) throws com.google.gson.JsonParseException {
                if (null != json) {
                    // Any code other than 0 or 1, for example 7, falls through to smooth instead
                    // of failing, while a non-numeric element makes getAsInt throw.
                    switch(json.getAsInt()) {
                         case 0:return smooth;
                         case 1:return nature;
                         default :break;
                    }
                    return smooth;
                }
                // Only a Java null element gives null.
                return null;
            }
            @Override
            public com.google.gson.JsonElement serialize(RTCBeautyType src, java.lang.reflect.Type typeOfSrc, com.google.gson.JsonSerializationContext context) {
                return new com.google.gson.JsonPrimitive(src.getRaw());
            }
        }
}
