/*
 * Maps recorder settings to pixel sizes. A quality index picks the output width and a ratio index
 * stretches it to a height. getRecorderLayoutParams sizes the preview view on screen using the
 * same ratio codes.
 */
package com.cl.app.videoflutter.utils;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.cl.app.videoflutter.R;

public class VideoSizeUtil {

    public static int getVideoHeight(int videoRatio,int videoQuality){
        int h=getVideoWidth(videoQuality);
        // Ratio 0 gives a 4:3 height and ratio 2 a 16:9 height, multiplying before dividing to
        // keep integer precision; for example, quality 3 gives 720*16/9 = 1280. Ratio 1 and
        // unknown codes keep a square.
        switch (videoRatio){
            case 0:
                h*=4;
                h/=3;
                break;
            case 1:
                break;
            case 2:
                h*=16;
                h/=9;
                break;
            default:
                break;
        }
        return h;
    }

    public static int getVideoWidth(int videoQuality){
        int w= 540;
        // Quality 0, 1 and 3 give 360, 480 and 720; code 2 and any other code give 540.
        switch (videoQuality){
            case 0:
                w=360;
                break;
            case 1:
                w=480;
                break;
            case 2:
                break;
            case 3:
                w=720;
                break;
            default:
                break;
        }
        return w;
    }

    public static FrameLayout.LayoutParams getRecorderLayoutParams(Context context, int videoRatio) {
        int screenWidth = ScreenUtil.getRealWidth(context);
        int width=screenWidth;
        int height = width;
        // The height starts at 0 and is assigned from height after the switch.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, 0);
        switch (videoRatio) {
            case 0:
                params.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.cl_record_title_height), 0, 0);
                height = width * 4 / 3;
                break;
            case 1:
                params.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.cl_record_title_height), 0, 0);
                break;
            case 2:
                int screenHeight = ScreenUtil.getRealHeight(context);
                float shw = (float) screenWidth / (float) screenHeight;
                // 0.5625 is 9/16. A screen at least that wide keeps its full width and grows the
                // height, so 1080 wide gives 1920 high. A taller screen fills the height and
                // widens instead, so 1080x2340 gives 1316x2340. Either way the view can exceed the
                // screen on one axis and is centered.
                if (shw >= 0.5625f) {
                    height = width * 16 / 9;
                } else {
                    height = screenHeight;
                    width = screenHeight * 9 / 16;
                    params.width = width;
                }
                Log.e("RealHeight", "height:" + screenHeight + "width:" + screenWidth);
                params.gravity = Gravity.CENTER;
                break;
            default:
                height = width * 16 / 9;
                break;
        }
        params.height = height;
        return params;
    }
}
