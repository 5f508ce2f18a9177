/*
 * Runs the platform face detector on either a decoded image file or a camera frame and reports
 * per-face measurements to Flutter. The caller picks one Parameter constructor and executes the
 * task. doInBackground turns the source into a bitmap, detects faces on a copy, builds one map per
 * face and may save the image. onPostExecute or onCancelled then answers the result and clears it.
 * For frames, getBitMap and renderScriptNV21ToRGBA888 share the rs field: the second creates the
 * context, and the first destroys it after copying the output.
 */
package com.cl.app.videoflutter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.aliyun.common.utils.StringUtils;
import com.cl.app.videoflutter.types.CLVideoError;

import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds faces in a decoded file or a YUV frame on a background thread. It answers the Flutter
 * result once, with a map that always holds "faces" and holds "imageSavePath" only when a save
 * succeeded, or with error "1002" when the image file cannot be decoded.
 */
public class FaceDetectHelper extends AsyncTask<FaceDetectHelper.Parameter, Integer, Map> {

    private MethodChannel.Result result;
    // The context of the frame being converted, destroyed once its output is copied.
    private RenderScript rs;
    public FaceDetectHelper(MethodChannel.Result result){
        this.result = result;
    }

    @Override
    protected Map doInBackground(Parameter... params) {
        Parameter param = params[0];
        Bitmap bmp;

        // imagePath takes precedence over planes. If the file cannot be decoded, bmp is null and
        // no map is returned.
        if(param.imagePath != null) {
            bmp = BitmapFactory.decodeFile(param.imagePath);
        }else{
            bmp = getBitMap(param.context, param.planes, param.imageWidth, param.imageHeight);
        }
        if(bmp == null){
            return null;
        }

        // FaceDetector accepts only RGB_565 bitmaps, so detection runs on this copy while bmp
        // stays intact for saving.
        Bitmap tmp = bmp.copy(Bitmap.Config.RGB_565, true);

        // The detector and the array both allow five faces, and findFaces fills only the first
        // faceCount slots, so the loop stops there.
        FaceDetector faceDetector = new FaceDetector(tmp.getWidth(), tmp.getHeight(), 5);
        FaceDetector.Face[] faces = new FaceDetector.Face[5];
        int faceCount = faceDetector.findFaces(tmp, faces);

        List list = new ArrayList();
        for(int i = 0; i < faceCount; ++i){
            FaceDetector.Face face = faces[i];
            // getMidPoint gives the point between the eyes, in the pixel space of the bitmap
            // passed to findFaces, which for frames is not rotated.
            PointF pointF = new PointF();
            face.getMidPoint(pointF);
            float confidence = face.confidence();
            float distance = face.eyesDistance();
            // The pose about the X axis is reported under the key angleX.
            float weiyi = face.pose(FaceDetector.Face.EULER_X);

            Map<String, Object> map = new HashMap<>();
            map.put("eyesCenterX", pointF.x);
            map.put("eyesCenterY", pointF.y);
            map.put("eyesDistance", distance);
            map.put("angleX", weiyi);
            map.put("confidence", confidence);
            list.add(map);
        }

        Map<String, Object> resultMap = new HashMap();
        resultMap.put("faces", list);      //save to file

        // Saving is tried only when at least one face was found and a save path was given, and it
        // writes the full bitmap, not the RGB_565 copy.
        if(!list.isEmpty() && !StringUtils.isEmpty(param.savePath)){
            String path = null;
            try {
                path = VideoCoverHelper.saveBmp2Cache(param.savePath, bmp);
                resultMap.put("imageSavePath", path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both bitmaps are recycled only after the save, since the save reads bmp.
        bmp.recycle();
        tmp.recycle();

        return resultMap;
    }

    @Override
    protected void onCancelled() {
        if(null != result){
            result.error(CLVideoError.ERR_TASK_FAILED, null, null);
            result = null;
        }
    }

    @Override
    protected void onPostExecute(Map map) {
        if(null != result){
            if(null == map){
                result.error(CLVideoError.ERR_MEDIA_NOT_FIND, null, null);
            }else{
                result.success(map);
            }
            // Cleared after either branch, so a later cancel cannot reply a second time.
            result = null;
        }
    }

    public static class Parameter{
        private Context context;
        private String imagePath;
        private List<byte[]> planes;
        private int imageWidth;
        private int imageHeight;
        private String savePath;

        /**
         * Frame source: imagePath stays null, so doInBackground converts the planes, which must
         * hold Y, U and V at indices 0, 1 and 2.
         */
        public Parameter(Context context, List<byte[]> planes, int imageWidth, int imageHeight, String savePath) {
            this.context = context;
            this.imagePath = null;
            this.planes = planes;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.savePath = savePath;
        }

        /**
         * File source: the planes and the zero dimensions go unused, because decodeFile supplies
         * both the bitmap and its size.
         */
        public Parameter(Context context, String imagePath, String savePath) {
            this.context = context;
            this.imagePath = imagePath;
            this.planes = null;
            this.imageWidth = 0;
            this.imageHeight = 0;
            this.savePath = savePath;
        }
    }

    /**
     * Builds the same Y, V, U buffer and returns an unrotated ARGB_8888 bitmap of imageWidth by
     * imageHeight; the call below must set rs before it is destroyed.
     */
    protected Bitmap getBitMap(Context context, List<byte[]> planes, int imageWidth, int imageHeight ){
        ByteBuffer yBuffer = ByteBuffer.wrap(planes.get(0));
        ByteBuffer uBuffer = ByteBuffer.wrap(planes.get(1));
        ByteBuffer vBuffer = ByteBuffer.wrap(planes.get(2));
        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();
        byte[] nv21 = new byte[ySize + uSize + vSize];
        //U and V are swapped
        yBuffer.get(nv21, 0, ySize);
        vBuffer.get(nv21, ySize, vSize);
        uBuffer.get(nv21, ySize + vSize, uSize);

        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Allocation bmpout = renderScriptNV21ToRGBA888(context, imageWidth, imageHeight, nv21);
        bmpout.copyTo(bitmap);
        bmpout.destroy();
        rs.destroy();
        return bitmap;
    }

    protected Allocation renderScriptNV21ToRGBA888(Context context, int width, int height, byte[] nv21) {
        // Each call replaces rs with a fresh context, so getBitMap destroys the one made for the
        // current frame.
        rs = RenderScript.create(context);
        ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

        Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(nv21.length);
        Allocation in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

        Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
        Allocation out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

        in.copyFrom(nv21);
        yuvToRgbIntrinsic.setInput(in);
        yuvToRgbIntrinsic.forEach(out);
        in.destroy();
        yuvToRgbIntrinsic.destroy();
        return out;
    }
}
