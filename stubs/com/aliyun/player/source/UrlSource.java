// Stand-in for the AliPlayer SDK's UrlSource: a file path or url to play.
package com.aliyun.player.source;

public class UrlSource {
    private String uri;
    private String cacheFilePath;

    public void setUri(String uri) { this.uri = uri; }

    public String getUri() { return uri; }

    public void setCacheFilePath(String path) { cacheFilePath = path; }
}
