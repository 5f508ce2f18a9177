/*
 * Carries a capture result, with file path, media type, duration in milliseconds and pixel width
 * and height, between screens over EventBus. The setters fill it, and getMap flattens it into
 * string-keyed values.
 */
package com.cl.app.videoflutter.event;

import com.alibaba.sdk.android.vod.upload.common.utils.StringUtil;
import com.cl.app.videoflutter.types.MediaType;

import java.util.HashMap;
import java.util.Map;

/**
 * 视频或者图片提交事件
 */

public class VideoSubmitEvent {
    private String filePath;
    private MediaType mediaType;
    private int durationMS;
    private int width;
    private int height;

    public String getFilePath() {
        return filePath;
    }

    /**
     * An event created with no path set, as the record screen posts on back, is not valid.
     */
    public boolean isValid() {
        return !StringUtil.isEmpty(filePath);
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setDurationMS(int durationMS) {
        this.durationMS = durationMS;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Map<String, Object> getMap() {
        Map<String, Object> map = new HashMap<>();
        // The five keys are added only when a path is present, and the type is stored as
        // mediaType.raw.
        if (!StringUtil.isEmpty(filePath)) {
            map.put("filePath", filePath);
            map.put("type", mediaType.raw);
            map.put("durationMS", durationMS);
            map.put("width", width);
            map.put("height", height);
        }

        // Returns null rather than an empty map, so a path-less event gives callers null.
        return map.isEmpty() ? null : map;
    }
}
