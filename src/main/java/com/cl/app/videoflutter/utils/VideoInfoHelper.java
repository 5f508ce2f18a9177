/*
 * Reads a video's duration and frame size off the main thread and answers a Flutter method-channel
 * call with them. doInBackground fills a CLMediaInfo from MediaMetadataRetriever, or returns null
 * if any step throws. onPostExecute then sends the info's submit-event map, or a video-info error
 * for null. When the task is cancelled, onCancelled sends an error code instead.
 */
package com.cl.app.videoflutter.utils;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.cl.app.videoflutter.types.CLMediaInfo;
import com.cl.app.videoflutter.types.CLVideoError;
import com.cl.app.videoflutter.types.MediaType;

import io.flutter.plugin.common.MethodChannel;

public class VideoInfoHelper extends AsyncTask<Void, String, CLMediaInfo> {

    final String videoPath;
    final MethodChannel.Result result;

    public VideoInfoHelper(String videoPath, MethodChannel.Result result) {
        this.videoPath = videoPath;
        this.result=result;
    }

    //在异常退出时，将会收到消息
    @Override
    protected void onCancelled() {
        if(this.result!=null)
            this.result.error(CLVideoError.ERR_ONLY_ONE_TASK,null,null);
    }

    @Override
    protected CLMediaInfo doInBackground(Void... voids) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        CLMediaInfo submitInfo = null;
        try {
            retriever.setDataSource(this.videoPath);
            // Duration comes back in milliseconds. Each value is a string that is null when the
            // key is missing, such as the width and height of an audio-only file.
            String duration=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            submitInfo=new CLMediaInfo();
            // Integer.parseInt throws on a null or non-numeric string. Any missing value therefore
            // lands in the catch, and the whole result becomes null rather than partly filled.
            submitInfo.duration = Integer.parseInt(duration);
            submitInfo.width = Integer.parseInt(width);
            submitInfo.height = Integer.parseInt(height);
            submitInfo.mediaType = MediaType.video;
            submitInfo.filePath = this.videoPath;
        } catch (Exception ex) {
            ex.printStackTrace();
            submitInfo = null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return submitInfo;
    }

    @Override
    protected void onPostExecute(CLMediaInfo info) {
        if(this.result!=null){
            if (info==null){
                this.result.error(CLVideoError.ERR_VIDEO_INFO_GET_FAILED,null,null);
            }
            else{
                this.result.success( info.toSubmitEvent().getMap());
            }
        }
    }
}
