/*
 * Grabs a cover frame from a video file in an AsyncTask and answers a Flutter method-channel call
 * with the path of the saved JPEG. doInBackground opens the video with MediaMetadataRetriever,
 * takes a frame near the start and writes it into the output directory through saveBmp2Cache.
 * onPostExecute then reports the path or a thumbnail error on the main thread. When the task is
 * cancelled, onCancelled reports a task error instead.
 */
package com.cl.app.videoflutter.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.alibaba.sdk.android.vod.upload.common.utils.StringUtil;
import com.cl.app.videoflutter.types.CLVideoError;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;

public class VideoCoverHelper extends AsyncTask<Void, String, String> {

    final String videoPath;
    final MethodChannel.Result result;
    final String outputDir;

    public VideoCoverHelper(String videoPath, MethodChannel.Result result, String outputDir) {
        this.videoPath = videoPath;
        this.result=result;
        // A null output directory falls back to the record directory from PathUtil.
        if (outputDir==null){
            this.outputDir = PathUtil.getRecordDirectoryPath();
        }
        else{
            this.outputDir = outputDir;
        }
    }

    //在异常退出时，将会收到消息
    @Override
    protected void onCancelled() {
        if(this.result!=null)
            this.result.error(CLVideoError.ERR_TASK_FAILED,null,null);
    }

    @Override
    protected String doInBackground(Void... voids) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap;
        String path = null;
        try {
            retriever.setDataSource(this.videoPath);
            // The time is in microseconds, so 1 asks for the sync frame closest to the very start.
            // A null bitmap leaves path null, which onPostExecute turns into a thumbnail error.
            bitmap = retriever.getFrameAtTime(1);
            if (bitmap != null) {
                path=saveBmp2Cache(outputDir,bitmap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // This runs in finally so the retriever is released even when setDataSource or
                // saving throws.
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return path;
    }

    @Override
    protected void onPostExecute(String path) {
        if(this.result!=null){
            if (StringUtil.isEmpty(path)){
                this.result.error(CLVideoError.ERR_THUMBNAIL_GET_FAILED,null,null);
            }
            else{
                this.result.success(path);
            }
        }
    }

    protected static String saveBmp2Cache(String targetPath,Bitmap bitmap) throws Exception {
        // The name is the current time in milliseconds. An existing file with that name is deleted
        // and created again.
        String filename= System.currentTimeMillis()+".jpg";
        File file = new File(targetPath, filename);
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // The frame is written as JPEG at quality 90. If compress returns false, it
                // becomes an exception carrying the thumbnail error code; doInBackground catches
                // it and the path stays null.
                if(!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)){
                    throw new Exception(CLVideoError.ERR_THUMBNAIL_GET_FAILED);
                }
                fos.flush();
            }
        } catch (Exception e) {
            throw e;
        }
        return file.getAbsolutePath();
    }
}
