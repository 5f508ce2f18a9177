/*
 * Copies five fields of a CLVideoInfo into a new map keyed Uid, VideoId, CoverURL, Duration and
 * Status, and returns null rather than an empty map when given null.
 */
package com.cl.app.videoflutter.utils;

import com.cl.app.videoflutter.types.CLVideoInfo;

import java.util.HashMap;
import java.util.Map;

public class ConvertUtil {
    public static Map<String, Object> convertMediaInfo(CLVideoInfo clVideoInfo) {
        if (clVideoInfo == null) return null;
        Map<String, Object> map = new HashMap<>();
        map.put("Uid", clVideoInfo.UID);
        map.put("VideoId", clVideoInfo.videoID);
        map.put("CoverURL", clVideoInfo.coverURL);
        map.put("Duration", clVideoInfo.durationMS);
        map.put("Status", clVideoInfo.status);
        return map;
    }
}
