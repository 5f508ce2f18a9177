/*
 * Flattens an Aliyun player MediaInfo into final public fields, tagged with a UID. One constructor
 * takes the UID from the caller and the other reuses the video ID. When the info is null, both
 * fill empty strings, zero duration and fresh empty lists, so every field is assigned.
 */
package com.cl.app.videoflutter.types;

import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.Thumbnail;
import com.aliyun.player.nativeclass.TrackInfo;

import java.util.ArrayList;
import java.util.List;

public class CLVideoInfo {
    public  final String                UID;
    public  final String                title;
    public  final String                videoID;
    public  final int                   durationMS;
    public  final String                status;
    public  final String                coverURL;
    public  final String                mediaType;
    public  final String                transCodeMode;

    /**
     * These hold the references returned by the MediaInfo getters; this class stores them without
     * copying.
     */
    public  final List<TrackInfo>       trackInfos;
    public  final List<Thumbnail>       thumbnailList;

    /**
     * Use this form when the caller's own key must differ from the video ID; the given UID is kept
     * even when info is null.
     */
    public CLVideoInfo(String uid, MediaInfo info) {
        this.UID = uid;
        if( info != null ) {
            this.videoID = info.getVideoId();
            this.title = info.getTitle();
            this.durationMS = info.getDuration();
            this.status = info.getStatus();
            this.coverURL = info.getCoverUrl();
            this.mediaType = info.getMediaType();
            this.transCodeMode = info.getTransCodeMode();
            this.trackInfos = info.getTrackInfos();
            this.thumbnailList = info.getThumbnailList();
        } else {
            this.videoID = "";
            this.title = "";
            this.durationMS = 0;
            this.status = "";
            this.coverURL = "";
            this.mediaType = "";
            this.transCodeMode = "";
            this.trackInfos = new ArrayList<>();
            this.thumbnailList = new ArrayList<>();
        }
    }

    /**
     * Here the UID equals the video ID, or the empty string when info is null, so any two objects
     * built from null share the same UID.
     */
    public CLVideoInfo(MediaInfo info) {
        if( info != null ) {
            this.UID = info.getVideoId();
            this.videoID = info.getVideoId();
            this.title = info.getTitle();
            this.durationMS = info.getDuration();
            this.status = info.getStatus();
            this.coverURL = info.getCoverUrl();
            this.mediaType = info.getMediaType();
            this.transCodeMode = info.getTransCodeMode();
            this.trackInfos = info.getTrackInfos();
            this.thumbnailList = info.getThumbnailList();
        } else {
            this.UID = "";
            this.videoID = "";
            this.title = "";
            this.durationMS = 0;
            this.status = "";
            this.coverURL = "";
            this.mediaType = "";
            this.transCodeMode = "";
            this.trackInfos = new ArrayList<>();
            this.thumbnailList = new ArrayList<>();
        }
    }

}
