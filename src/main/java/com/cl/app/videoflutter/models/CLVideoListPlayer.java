/*
 * Extends CLVideoPlayer with a playlist player whose sources Flutter adds and selects by key over
 * the player's method channel. initPlayer builds a list player, and listPlayer() casts the
 * inherited mPlayer, expecting it to be that instance. Playlist methods are handled here and
 * answered with success, while any other method falls through to the base handler. prepare and
 * startPlaying are left empty because Flutter drives loading and position.
 */
package com.cl.app.videoflutter.models;

import android.content.Context;

import com.aliyun.player.AliListPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.cl.app.videoflutter.types.CLVideoInfo;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * @Title: CLVideoListPlayer
 * @Description: 封装的支持多视频源的播放模型
 *
 */

public class CLVideoListPlayer extends CLVideoPlayer {
    protected static final String CALLED_ADD_URL = "addURL";
    protected static final String CALLED_MOVE_TO = "moveTo";
    protected static final String CALLED_MOVE_TO_NEXT = "moveToNext";
    protected static final String CALLED_MOVE_TO_PREVIOUS = "moveToPrevious";
    protected static final String CALLED_REMOVE_SOURCE = "removeSource";

    /**
     * A ClassCastException would follow if mPlayer were anything other than an AliListPlayer.
     */
    private AliListPlayer listPlayer(){
        return (AliListPlayer) mPlayer;
    }

    protected CLVideoListPlayer(Context context, BinaryMessenger msg, String key, boolean autoPlay, boolean onLoop) {
        super(context, msg, key, autoPlay, onLoop);
    }

    @Override
    protected IPlayer initPlayer(Context context,boolean autoPlay,boolean onLoop) {
        // Besides loop, autoplay and definition, the list player clears its frame on stop and
        // preloads one source.
        AliListPlayer listPlayer = AliPlayerFactory.createAliListPlayer(context);

        // 停止播放时清空画面
        PlayerConfig config = listPlayer.getConfig();
        config.mClearFrameWhenStop = true;
        listPlayer.setConfig(config);
        listPlayer.setLoop(onLoop);//循环播放
        listPlayer.setAutoPlay(autoPlay);
        listPlayer.setPreloadCount(1);//缓存1个视频源
        listPlayer.setDefinition(PLAY_DEFINITION);//清晰度
        return listPlayer;
    }

    @Override
    void methodCallHandler(MethodCall call, MethodChannel.Result result) {
        // Each method handled here answers success(null) afterwards, including removeSource, which
        // does nothing. The fall-through returns early so the result is not answered twice.
        if (call.method.equals(CALLED_ADD_URL)){
            // The arguments form a map with "url" and "key"; the key is the ID that moveTo later
            // takes and getCurrentUid reports.
            addUrl(call.argument("url"),call.argument("key"));
        }else if (call.method.equals(CALLED_REMOVE_SOURCE)){
            //移除视频源暂不处理
        }else if (call.method.equals(CALLED_MOVE_TO)){
            // Unlike addURL, the argument here is the bare key string.
            moveTo((String)call.arguments);
        }else if (call.method.equals(CALLED_MOVE_TO_NEXT)){
            moveToNext();
        }else if (call.method.equals(CALLED_MOVE_TO_PREVIOUS)){
            moveToPrevious();
        }else {
            super.methodCallHandler(call,result);
            return;
        }
        result.success(null);
    }

    @Override
    void prepare() {
        //列表播放器由flutter主动调用addURL方法加载播放列表
    }

    public void startPlaying(int itemIndex) {
        //列表播放器由flutter主动控制播放位置
    }

    public void moveTo(String key){
        listPlayer().moveTo(key);
    }
    public void moveToNext(){
        listPlayer().moveToNext();
    }
    public void moveToPrevious(){
        listPlayer().moveToPrev();
    }
    public void removeSource(String key){

    }
    public void addUrl(String url,String key){
        listPlayer().addUrl(url,key);
    }
    @Override
    public CLVideoInfo getVideoInfo(){
        // Pairs the current source key with its media info; null results only when mPlayer is
        // null.
        AliListPlayer player = listPlayer();
        if (player != null){
            String curKey = player.getCurrentUid();
            MediaInfo info =player.getMediaInfo();
            return new CLVideoInfo(curKey,info);
        }
        return null;
    }
}
