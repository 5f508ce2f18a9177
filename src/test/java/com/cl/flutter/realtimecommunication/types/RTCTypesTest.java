/*
 * Pins the JSON form of the real-time communication types under a plain Gson instance: RTCBaseInfo
 * is an object with four keys in a fixed order, while RTCVideoResolution and RTCBeautyType are
 * bare numbers, with unknown numbers falling back to a default. It also fixes the default encoder
 * and beauty options.
 */
package com.cl.flutter.realtimecommunication.types;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.junit.Test;

public class RTCTypesTest {
    private final Gson gson = new Gson();

    /** the types go to and from JSON through their adapters, with their defaults. */
    @Test
    public void typesRoundTripThroughGson() {
        RTCBaseInfo info = gson.fromJson("{\"roomID\":7,\"userID\":\"u\",\"userSig\":\"s\",\"sdkAppID\":9}",
                RTCBaseInfo.class);
        assertEquals(7, info.getRoomID());
        assertEquals("u", info.getUserID());
        assertEquals("s", info.getUserSig());
        assertEquals(9, info.getSdkAppID());
        // Serialising gives back the exact input text, so key order is roomID, userID, userSig,
        // sdkAppID.
        assertEquals("{\"roomID\":7,\"userID\":\"u\",\"userSig\":\"s\",\"sdkAppID\":9}", gson.toJson(info));

        assertEquals("112", gson.toJson(RTCVideoResolution._720_1280));
        assertEquals(RTCVideoResolution._1080_1920, gson.fromJson("114", RTCVideoResolution.class));
        // An unknown code such as 999 reads as _540_960, the same resolution the default encoder
        // options use.
        assertEquals(RTCVideoResolution._540_960, gson.fromJson("999", RTCVideoResolution.class));
        assertEquals("1", gson.toJson(RTCBeautyType.nature));
        assertEquals(RTCBeautyType.nature, gson.fromJson("1", RTCBeautyType.class));
        assertEquals(RTCBeautyType.smooth, gson.fromJson("5", RTCBeautyType.class));

        // A shared static default; the test only reads it.
        RTCVideoEncOptions enc = RTCVideoEncOptions.defaultValue;
        assertEquals(RTCVideoResolution._540_960, enc.getResolution());
        assertEquals(850, enc.getBitrate());
        assertEquals(60, enc.getFps());
        RTCBeautyOptions beauty = new RTCBeautyOptions();
        assertEquals(RTCBeautyType.smooth, beauty.getType());
        assertEquals(5.0f, beauty.getLevel(), 0f);
        assertEquals(5.0f, beauty.getWhitenessLevel(), 0f);
    }

    /** a base info with a key missing does not parse. */
    @Test(expected = RuntimeException.class)
    public void baseInfoNeedsEveryKey() {
        // userSig is left out; the expected RuntimeException also covers the JsonParseException
        // that Gson throws.
        gson.fromJson("{\"roomID\":7,\"userID\":\"u\",\"sdkAppID\":9}", RTCBaseInfo.class);
    }
}
