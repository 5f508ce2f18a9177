/*
 * Pairs a source kind, TYPE_URL or TYPE_STS, with its STS credentials object.
 */
package com.cl.app.videoflutter.types;

import com.aliyun.player.source.VidSts;

public class CLVideoSourceModel {
    public static final String TYPE_URL = "url";
    public static final String TYPE_STS = "sts";
    public final String     type;
    public final VidSts     vidSts;

    /**
     * Package-private, so only classes in this package can create instances.
     */
    CLVideoSourceModel(String type, VidSts vidSts) {
        this.type = type;
        this.vidSts = vidSts;
    }
}
