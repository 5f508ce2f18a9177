/*
 * Hosts a TextureView inside a Flutter platform view and lends its rendering Surface to whichever
 * CLVideoPlayer Flutter selects over a per-view method channel. The factory picks the channel name
 * from the creation argument, and the constructor installs the channel handler before inflating
 * the layout. A player and a surface can arrive in either order: setPlayer hands over the surface
 * if one already exists, and the texture callback hands it over if a player is already set. The
 * view ID, as a string, tags the player's surface so that teardown clears it only while this view
 * still owns it.
 */
package com.cl.app.videoflutter.flutterviews;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.cl.app.videoflutter.R;
import com.cl.app.videoflutter.models.CLVideoPlayer;
import com.cl.app.videoflutter.types.CLVideoError;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class VideoPlayView implements PlatformView {
    private static final String TAG = VideoPlayView.class.getSimpleName();

    /**
     * Its decimal string is the surface tag passed to the player and later compared with
     * mPlayer.mSurfaceID.
     */
    public final int viewID;


    private Context mContext;
    private View mView;
    private TextureView mTextureView;
    private Surface mSurface;
    private MethodChannel mMethodChannel;

    private CLVideoPlayer mPlayer;

    VideoPlayView(Context context, MethodChannel channel, int viewID, Object arg){
        this.mContext = context;
        this.viewID = viewID;
        mMethodChannel = channel;

        initMethodChannel();
        initViews();
    }

    void initViews(){
        mView = View.inflate(mContext, R.layout.video_play_view, null);
        mTextureView = mView.findViewById(R.id.video_texture_view);
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // A new Surface wraps each texture; if a player was set before the texture
                // existed, it is attached here, otherwise setPlayer attaches it later.
                mSurface = new Surface(surface);
                if (mPlayer != null){
                    mPlayer.setSurface(mSurface,""+viewID);
                    mPlayer.redraw();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                if (mPlayer != null){
                    mPlayer.redraw();
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The player is detached only when its surface tag still matches this view, since
                // another view may have taken the player since, and clearing then would blank that
                // other view.
                if (mPlayer != null && mPlayer.mSurfaceID != null && mPlayer.mSurfaceID.equals(""+viewID)){
                    mPlayer.setSurface(null,null);
                }
                // The Surface made for this texture goes with it; the next texture brings a new one.
                mSurface.release();
                mSurface = null;
                // Returning true lets TextureView release the SurfaceTexture, as nothing here
                // draws to it after this point.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    public void initMethodChannel(){
        mMethodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                if (call.method.equals(CALLED_SET_PLAYER)){
                    // The argument must be a String key; any other type, including null, is
                    // answered with the player-not-found error code.
                    if (call.arguments instanceof String) {
                        CLVideoPlayer player = CLVideoPlayer.getPlayerForKey((String)call.arguments);
                        setPlayer(player);
                        result.success(null);
                    }else {
                        result.error(CLVideoError.ERR_PLAYER_ID_NOT_FOUND,null,null);
                    }
                }else {
                    result.notImplemented();
                }
            }
        });
    }

    /**
     * Swapping in the same instance returns early so its surface is not torn down and set again.
     * The old player loses its surface and gets onDetachedView before the field changes, and a
     * null argument only detaches. The new player gets the surface only if the texture is already
     * available, then onAttachedView.
     */
    public void setPlayer(CLVideoPlayer player){
        if (mPlayer!=null){
            if (mPlayer == player){
                return;
            }
            mPlayer.setSurface(null,null);
            mPlayer.onDetachedView();
        }
        mPlayer = player;
        if (mPlayer != null) {
            if (mSurface != null) {
                mPlayer.setSurface(mSurface, "" + viewID);
                mPlayer.redraw();
            }
            mPlayer.onAttachedView();
        }
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void dispose() {
        // Stops and detaches the player only if it still draws on this view's surface; removing
        // the handler stops channel calls from reaching a disposed view.
        if (mPlayer != null && (""+viewID).equals(mPlayer.mSurfaceID)){
            mPlayer.stop();
            mPlayer.setSurface(null,null);
        }
        mMethodChannel.setMethodCallHandler(null);
    }



    /**
     * Creates one VideoPlayView per platform view ID, each with its own MethodChannel on the
     * shared messenger.
     */
    public static class Factory extends PlatformViewFactory{

        final BinaryMessenger mBinaryMessenger;

        public Factory(BinaryMessenger msg, MessageCodec<Object> packageCodec) {
            super(packageCodec);
            mBinaryMessenger = msg;
        }

        @Override
        public PlatformView create(Context context, int viewId, Object arg) {
            String channelName;
            //MethodChannel 的名称，在调用方注册方法调用的recv接口，以实现对view的控制
            if (arg instanceof Map){
                Map<String,Object> params = (Map<String,Object>)arg;
                channelName = (String)params.get("methodChannelName");
            }else {
                channelName = TAG+"_"+viewId;
            }
            MethodChannel channel = new MethodChannel(mBinaryMessenger,channelName);
            return new VideoPlayView(context,channel,viewId,arg);
        }
    }
    private static final String CALLED_SET_PLAYER = "setPlayer";
}
