// Stand-in for the AliPlayer SDK's MediaInfo: what prepare learnt of the media. The video id is
// the vid of a VidAuth; title, duration and the video track come from the file or url. The
// server-side fields (status, cover, media type, transcode mode) stay null: no VOD server here.
package com.aliyun.player.nativeclass;

import java.util.ArrayList;
import java.util.List;

public class MediaInfo {
    private final String videoId;
    private final String title;
    private final int duration;
    private final List<TrackInfo> trackInfos = new ArrayList<>();

    public MediaInfo(String videoId, String title, int duration, int width, int height) {
        this.videoId = videoId;
        this.title = title;
        this.duration = duration;
        if (width > 0 && height > 0) {
            trackInfos.add(new TrackInfo(width, height));
        }
    }

    public String getVideoId() { return videoId; }

    public String getTitle() { return title; }

    public int getDuration() { return duration; }

    public String getStatus() { return null; }

    public String getCoverUrl() { return null; }

    public String getMediaType() { return null; }

    public String getTransCodeMode() { return null; }

    public List<TrackInfo> getTrackInfos() { return trackInfos; }

    public List<Thumbnail> getThumbnailList() { return new ArrayList<>(); }
}
