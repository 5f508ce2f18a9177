/*
 * Single-source player: builds a native player that clears the frame on stop and follows the given
 * loop and auto-play flags. It adds a setURL channel method that loads and prepares one URL. Every
 * other method falls through to the base handler.
 */
package com.cl.app.videoflutter.models;

import android.content.Context;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.source.UrlSource;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class CLVideoSinglePlayer extends CLVideoPlayer {

    protected static final String CALLED_SET_URL = "setURL";
    protected CLVideoSinglePlayer(Context context, BinaryMessenger messenger, String key, boolean autoPlay, boolean isLoop) {
        super(context, messenger, key, autoPlay, isLoop);
    }
    /**
     * Yields null if mPlayer is not an AliPlayer, though initPlayer here always returns one.
     */
    AliPlayer player() {
        if (mPlayer instanceof AliPlayer) {
            return (AliPlayer) mPlayer;
        }
        return null;
    }
    @Override
    IPlayer initPlayer(Context context, boolean autoPlay, boolean isLoop) {
        // The base constructor stores the returned instance in mPlayer.
        AliPlayer aliPlayer = AliPlayerFactory.createAliPlayer(context);
        PlayerConfig config = aliPlayer.getConfig();
        // Stopping clears the last frame from the surface instead of leaving it on screen.
        config.mClearFrameWhenStop = true;
        aliPlayer.setConfig(config);
        aliPlayer.setLoop(isLoop);
        aliPlayer.setAutoPlay(autoPlay);
        return aliPlayer;
    }

    @Override
    void prepare() {

    }

    @Override
    void methodCallHandler(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals(CALLED_SET_URL)) {
            String url = call.argument("url");
            String cachePath = call.argument("cachePath");
            UrlSource urlSource = new UrlSource();
            urlSource.setUri(url);
            // A null or empty cachePath leaves the source without a cache file path.
            if (cachePath != null && cachePath.length() > 0) {
                urlSource.setCacheFilePath(cachePath);
            }
            player().setDataSource(urlSource);
            player().prepare();
            // Answers before preparation finishes; readiness reaches Dart later as the onPrepared
            // event.
            result.success(null);
        } else {
            super.methodCallHandler(call, result);
        }
    }
}
