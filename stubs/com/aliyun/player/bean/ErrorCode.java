// Stand-in for the AliPlayer SDK's ErrorCode, what ErrorInfo.getCode() gives. Only the two errors
// the stand-in player reports, with numbers of its own.
package com.aliyun.player.bean;

public enum ErrorCode {
    ERROR_SOURCE_UNREADABLE(1),
    ERROR_AUTH_EMPTY(2);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
