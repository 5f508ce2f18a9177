// Stand-in for the short-video SDK's com.aliyun.common.utils.StringUtils: null or "" is empty.
package com.aliyun.common.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
