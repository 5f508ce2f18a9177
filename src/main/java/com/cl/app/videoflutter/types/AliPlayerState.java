/*
 * Maps integer player state codes to named states, with unknown for any code outside the
 * idle-to-error range.
 */
package com.cl.app.videoflutter.types;

public enum AliPlayerState {
    unknown(-1),
    idle(0x00),
    initialized(0x01),
    prepared(0x02),
    started(0x03),
    paused(0x04),
    stopped(0x05),
    completion(0x06),
    error(0x07);

    private final int value;
    AliPlayerState(int value) {
        this.value = value; }

    public int getValue() { return value; }
    public static AliPlayerState get(int state) {
        if( state < AliPlayerState.idle.getValue() || state > AliPlayerState.error.getValue() ){
            return unknown;
        } else {
            // Offset by one because unknown sits first at index 0, so code 3 lands on index 4,
            // started.
            return AliPlayerState.values()[state+1];
        }
    }
}
