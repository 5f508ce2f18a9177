/*
 * Splits a millisecond duration into hours, minutes and seconds and pads each part below ten with
 * a zero. Hours appear only when non-zero and have no upper limit. For example, 3725000 ms becomes
 * 01:02:05, and 65000 ms becomes 01:05.
 */
package com.cl.app.videoflutter.utils;

public class TimeUtil {
    /**
     * Formats a duration in milliseconds as mm:ss, prefixed with hh: when there are hours.
     */
    public static String formatTime(long duration) {
        // Sub-second remainders are dropped, and a negative duration prints as 00:00 because no
        // part exceeds zero.
        long second = (duration / 1000) % 60;
        long minute = ((duration / 1000) / 60) % 60;
        long hour = ((duration / 1000) / 60) / 60;


        String times = "";

        if (hour > 9) {
            times = hour + ":";
        } else if (hour > 0) {
            times = "0" + hour + ":";
        }

        if (minute > 9) {
            times += minute + ":";
        } else if (minute > 0) {
            times += "0" + minute + ":";
        } else {
            times += "00:";
        }

        if (second > 9) {
            times += second;
        } else if (second > 0) {
            times += "0" + second;
        } else {
            times += "00";
        }

        return times;
    }
}
