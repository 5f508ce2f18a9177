// Stand-in for the VOD upload SDK's StringUtil: null or "" is empty.
package com.alibaba.sdk.android.vod.upload.common.utils;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
