/*
 * Turns a camera frame, given as separate Y, U and V planes, into a bitmap on a background thread,
 * rotates it, writes it through VideoCoverHelper.saveBmp2Cache and answers a Flutter result with
 * the saved path. The caller builds a Parameter and executes the task, and doInBackground calls
 * getBitMap. getBitMap first calls renderScriptNV21ToRGBA888 and then destroys the RenderScript
 * context that call stored in rs, so the two must run in that order on the same instance. The
 * result is answered once, by onPostExecute or onCancelled, and then cleared.
 */
package com.cl.app.videoflutter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.cl.app.videoflutter.types.CLVideoError;

import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.util.List;

public class CaptureStreamSaveHelper extends AsyncTask<CaptureStreamSaveHelper.Parameter, Integer, String> {

    /**
     * Set to null after the first answer, so the Flutter result cannot be replied to twice.
     */
    private MethodChannel.Result result;
    // The context of the frame being converted, destroyed once its output is copied.
    private RenderScript rs;
    public CaptureStreamSaveHelper(MethodChannel.Result result){
        this.result = result;
    }

    @Override
    protected String doInBackground(Parameter... params) {
        Parameter param = params[0];
        Bitmap bmp = getBitMap(param.context, param.planes, param.imageWidth, param.imageHeight);
        Bitmap tmp = bmp.copy(Bitmap.Config.RGB_565, true);
        String path = null;
        try {
            // If saving throws, the exception is only printed and path stays null, so Flutter
            // receives a null success value rather than an error.
            path = VideoCoverHelper.saveBmp2Cache(param.savePath, bmp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        bmp.recycle();
        tmp.recycle();
        return path;
    }

    @Override
    protected void onCancelled() {
        if(null != result){
            result.error(CLVideoError.ERR_TASK_FAILED, null, null);
            result = null;
        }
    }

    @Override
    protected void onPostExecute(String str) {
        if(null != result){
            result.success(str);
            result = null;
        }
    }

    public static class Parameter{
        private Context context;
        private List<byte[]> planes;
        private int imageWidth;
        private int imageHeight;
        private String savePath;

        public Parameter(Context context, List<byte[]> planes, int imageWidth, int imageHeight, String savePath) {
            this.context = context;
            this.planes = planes;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.savePath = savePath;
        }
    }

    /**
     * The buffer holds the Y bytes, then V, then U. For a 640x480 frame with a 307200-byte Y plane
     * and 76800-byte chroma planes, V starts at offset 307200, U starts at 384000, and the buffer
     * is 460800 bytes long.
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
        Matrix mat = new Matrix();
        // Rotating by -90 degrees through the matrix makes createBitmap swap width and height, so
        // a 640x480 frame comes back as 480x640.
        mat.setRotate(-90, bitmap.getWidth()/2, bitmap.getHeight()/2);
        Bitmap rotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
        return rotate;
    }

    protected Allocation renderScriptNV21ToRGBA888(Context context, int width, int height, byte[] nv21) {
        // A new RenderScript context is created on every call; getBitMap destroys it once the
        // output is copied.
        rs = RenderScript.create(context);
        ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

        // The input is one flat byte allocation the size of the whole buffer, and the output has
        // one RGBA cell per pixel of width by height. The input and the script are destroyed here,
        // and the caller must destroy the returned output.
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
