/*
 * Holds the room ID, user ID, user signature and app ID for a realtime session as an immutable
 * value, and converts it to and from a flat JSON object through the Gson adapter named in the
 * JsonAdapter annotation. The adapter reads and writes the four fields under keys spelled exactly
 * like the fields.
 */
package com.cl.flutter.realtimecommunication.types;

@com.google.gson.annotations.JsonAdapter(RTCBaseInfo.Adapter.class)
public class RTCBaseInfo {
    private int roomID;
    private String userID;
    private String userSig;
    private int sdkAppID;

        public RTCBaseInfo(
            int roomID,
            String userID,
            String userSig,
            int sdkAppID
            ) {
            this.roomID = roomID;
            this.userID = userID;
            this.userSig = userSig;
            this.sdkAppID = sdkAppID;
       }

        public int getRoomID() {
            return roomID;
        }

        public String getUserID() {
            return userID;
        }

        public String getUserSig() {
            return userSig;
        }

        public int getSdkAppID() {
            return sdkAppID;
        }

        static class Adapter implements com.google.gson.JsonSerializer<RTCBaseInfo>, com.google.gson.JsonDeserializer<RTCBaseInfo> {
        @Override
            public RTCBaseInfo deserialize(com.google.gson.JsonElement json, java.lang.reflect.Type typeOfT, com.google.gson.JsonDeserializationContext context) throws com.google.gson.JsonParseException {
                // getAsJsonObject throws if the element is not a JSON object, so a bare value or
                // array is rejected here.
                com.google.gson.JsonObject object = json.getAsJsonObject();
       
                       // Every key is required: a missing key makes object.get return null, so the
                       // getAs call fails, and a JSON null also fails to convert.
                       int roomID = object.get("roomID").getAsInt() ;
                       String userID = object.get("userID").getAsString() ;
                       int sdkAppID = object.get("sdkAppID").getAsInt() ;
                       String userSig = object.get("userSig").getAsString() ;
                // Fields are read in a different order than the constructor takes them, so the
                // arguments are passed by name into the right positions.
                return new RTCBaseInfo(
                                roomID
                                ,userID
                                ,userSig 
                                ,sdkAppID
                               );
            }
            @Override
            public com.google.gson.JsonElement serialize(RTCBaseInfo src, java.lang.reflect.Type typeOfT, com.google.gson.JsonSerializationContext context) {
                com.google.gson.JsonObject object = new com.google.gson.JsonObject();
                        // A null userID or userSig is written as JSON null, which deserialize
                        // cannot read back, so a round trip needs both strings set.
                        object.addProperty("roomID",src.roomID);
                        object.addProperty("userID",src.userID);
                        object.addProperty("userSig",src.userSig);
                        object.addProperty("sdkAppID",src.sdkAppID);
                return object;
            }
    }
}
