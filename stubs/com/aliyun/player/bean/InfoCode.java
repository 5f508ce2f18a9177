// Stand-in for the AliPlayer SDK's InfoCode: the kinds of player info the project tells apart,
// with numbers of the stand-in's own.
package com.aliyun.player.bean;

public enum InfoCode {
    AutoPlayStart(0),
    LoopingStart(1),
    CurrentPosition(2),
    BufferedPosition(3);

    private final int value;

    InfoCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
