/*
 * Bridges a Flutter method channel to a video upload client and tracks a single upload at a time.
 * An "uploadFile" call fails any current upload, keeps the call's Result pending, then queues and
 * starts the new file. Client callbacks report progress as channel events and end the upload
 * either with a success event or through failedUpload; both answer the pending Result on the UI
 * thread and clear the shared mResult and mUploadFile fields. onUploadStarted supplies the auth
 * and address stored from the request, while stop, pause and resume act on the client and reply at
 * once.
 */
package com.cl.app.videoflutter.models;

import android.content.Context;

import com.alibaba.sdk.android.vod.upload.VODUploadCallback;
import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;
import com.cl.app.videoflutter.types.CLVideoError;
import com.cl.app.videoflutter.types.UploadFile;
import com.cl.flutter.cl_native_ui_kit.util.ThreadUtil;

import io.flutter.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * @Title: AliUpload
 * @Description: 阿里云上传类
 *
 */

public class AliUpload implements MethodChannel.MethodCallHandler {
    private static final String TAG = "AliUpload";

    private static final String CHANNEL = "cl.video.ali.upload";

    private static final String CALLED_UPLOAD_FILE = "uploadFile";
    private static final String CALLED_UPLOAD_STOP = "stop";
    private static final String CALLED_UPLOAD_PAUSE = "pause";
    private static final String CALLED_UPLOAD_RESUME = "resume";

    private static final String CALL_ON_UPLOAD_PROGRESS = "onUploadProgress";
    private static final String CALL_ON_UPLOAD_FAILED   = "onUploadFailed";
    private static final String CALL_ON_UPLOAD_SUCCESS  = "onUploadSucceed";


    private MethodChannel mChannel;
    /**
     * The upload in progress, or null when idle; cancel and stop check it, and onUploadStarted
     * reads its credentials.
     */
    private UploadFile mUploadFile;
    /**
     * Result of the uploadFile call, left open until the upload ends and then set to null.
     */
    private MethodChannel.Result mResult;
    private VODUploadClientImpl mFileUploader;


    public AliUpload(Context context,BinaryMessenger binaryMessenger){
        mChannel = new MethodChannel(binaryMessenger,CHANNEL);
        mChannel.setMethodCallHandler(this);
        initUploader(context);
    }
    private void cancelCurrentIfNeed(){
        if(mUploadFile != null){
            // The path is read first because failedUpload sets mUploadFile to null. The failure
            // also answers the old pending Result before onMethodCall overwrites mResult with the
            // new one.
            String fid = mUploadFile.filePath;
            mFileUploader.clearFiles();
            failedUpload(fid, CLVideoError.ERR_CANCEL_UPLOAD_BY_NEW_TASK, null);//上传失败:取消上一次上传
        }
    }
    /**
     * Missing map keys give null values. The file path serves both as the client's file ID and as
     * the "filePath" reported back in every event.
     */
    private void setUploadFile(Map<String,Object> fileInfo){
        String fid = (String)fileInfo.get("filePath");
        String auth = (String)fileInfo.get("uploadAuth");
        String address = (String)fileInfo.get("uploadAddress");
        String title = (String)fileInfo.get("title");
        mUploadFile = new UploadFile(fid,auth,address,title);
        VodInfo vodInfo = new VodInfo();
        vodInfo.setTitle(title);
        mFileUploader.addFile(fid, vodInfo);
        mFileUploader.start();
    }
    private void initUploader(Context context){
        mFileUploader = new VODUploadClientImpl(context);
        mFileUploader.init(new VODUploadCallback() {
            @Override
            public void onUploadSucceed(UploadFileInfo uploadFileInfo) {
                Map<String,String> rslt = new HashMap<>();
                rslt.put("filePath",uploadFileInfo.getFilePath());
                invokeFlutter(CALL_ON_UPLOAD_SUCCESS,rslt);
                if (mResult != null){
                    // The Result is copied to a local before posting, because mResult is set to
                    // null right below, before the Runnable runs.
                    MethodChannel.Result result = mResult;
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            result.success(rslt);
                        }
                    });

                }
                mResult = null;
                mUploadFile = null;

            }
            @Override
            public void onUploadFailed(UploadFileInfo uploadFileInfo, String code, String msg) {
                // The client's queue is emptied here, as on token expiry and retry below, so a
                // later start sees only the next file.
                mFileUploader.clearFiles();
                Log.d(TAG, "上传失败("+code+"):"+msg);
                failedUpload(uploadFileInfo.getFilePath(),CLVideoError.ERR_UPLOAD_FAILED,code);
            }

            @Override
            public void onUploadProgress(UploadFileInfo uploadFileInfo, long uploadedSize, long totalSize) {
                // Each progress event carries the path and both counters, for example uploadedSize
                // 512 with totalSize 2048 for a quarter done.
                Map<String,Object> params = new HashMap<>();
                params.put("filePath",uploadFileInfo.getFilePath());
                params.put("uploadedSize",uploadedSize);
                params.put("totalSize",totalSize);
                invokeFlutter(CALL_ON_UPLOAD_PROGRESS,params);
            }

            @Override
            public void onUploadTokenExpired() {
                mFileUploader.clearFiles();
                failedUpload(mUploadFile.filePath,CLVideoError.ERR_UPLOAD_TOKEN_EXPIRED,"");
            }

            @Override
            public void onUploadRetry(String code, String message) {
                // A retry notice is treated as a final timeout: the queue is cleared and the
                // upload failed instead of retried.
                mFileUploader.clearFiles();
                Log.d(TAG, "上传超时("+code+"):"+message);
                failedUpload(mUploadFile.filePath,CLVideoError.ERR_UPLOAD_TIMEOUT,code);
            }

            @Override
            public void onUploadRetryResume() {

            }

            @Override
            public void onUploadStarted(UploadFileInfo uploadFile) {
                // 设置点播上传凭证:
                mFileUploader.setUploadAuthAndAddress(uploadFile, mUploadFile.auth, mUploadFile.address);
            }
        });
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        if (methodCall.method.equals(CALLED_UPLOAD_FILE)){
            // Cancelling before storing the new Result keeps the old upload's failure from
            // answering the new call.
            cancelCurrentIfNeed();
            mResult = result;
            setUploadFile((Map<String,Object>)methodCall.arguments);
        }else if (methodCall.method.equals(CALLED_UPLOAD_STOP)){
            // The stop call itself always succeeds, even when idle, while any current upload is
            // failed with the cancel code.
            mFileUploader.clearFiles();
            String fid;
            if(mUploadFile != null){
                fid = mUploadFile.filePath;
                failedUpload(fid, CLVideoError.ERR_UPLOAD_CANCEL, null);
            }
            result.success(null);
        }else if (methodCall.method.equals(CALLED_UPLOAD_PAUSE)){
            // Pause and resume leave mUploadFile and mResult untouched, so the pending uploadFile
            // call stays open across them.
            mFileUploader.pause();
            result.success(null);
        }else if (methodCall.method.equals(CALLED_UPLOAD_RESUME)){
            mFileUploader.resume();
            result.success(null);
        }else {
            result.notImplemented();
        }
    }

    private void invokeFlutter(final String method, final Object param) {
        // MethodChannel calls must run on the platform main thread, so posting here lets client
        // callbacks raise events from any thread.
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChannel.invokeMethod(method, param);
            }
        });
    }
    /**
     * Codes: 3001 replaced, 3002 SDK failure, 3003 token expired, 3004 retry, 3005 stopped. The
     * event carries the code; the pending result gets the same error code with the map as details.
     * A null or empty msg becomes "".
     */
    private void failedUpload(String fid,String code,String msg){
        Map<String,String> rslt = new HashMap<>();
        rslt.put("filePath",fid);
        rslt.put("code",code);
        if(msg != null && msg.length()!=0){
            rslt.put("msg",msg);
        }else{
            rslt.put("msg","");
        }

        invokeFlutter(CALL_ON_UPLOAD_FAILED,rslt);
        if (mResult != null){
            MethodChannel.Result cur = mResult;
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cur.error(code,null,rslt);
                }
            });

        }
        // Clearing both fields returns to idle, so a later stop or new upload sends no second
        // failure for this file.
        mResult = null;
        mUploadFile = null;
    }
}
