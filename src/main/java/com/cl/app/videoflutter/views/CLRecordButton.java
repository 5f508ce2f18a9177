/*
 * Draws a filled record button whose shape follows one value, mShapeValue. At 1 (idle) it is a
 * full-size rounded shape, a circle in a square view; at 0 (recording) it is a half-size square
 * with small rounded corners. setIsRecording either jumps to the end value and redraws, or runs a
 * ValueAnimator. Each animator update writes mShapeValue and invalidates, so onDraw redraws every
 * frame.
 */
package com.cl.app.videoflutter.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.cl.app.videoflutter.R;

public class CLRecordButton extends View {

    /**
     * 1 is the idle shape and 0 the recording shape. The overshoot interpolator can push the value
     * briefly past either end.
     */
    private float mShapeValue=1.0f;
    private float mDrawPadding=0;
    private ValueAnimator mAnimator;

    private Paint mPaint;

    public CLRecordButton(Context context) {
        this(context,null);
    }

    public CLRecordButton(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public CLRecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs){
        // The padding defaults to 0 and the color to red when the attributes are absent. The array
        // is recycled once both values are read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CLRecordButtonStyle);
        mDrawPadding=typedArray.getDimension(R.styleable.CLRecordButtonStyle_drawPadding,0);

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(typedArray.getColor(R.styleable.CLRecordButtonStyle_shapeColor,Color.RED));

        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w=getWidth() - 2*mDrawPadding;
        float h=getHeight() - 2*mDrawPadding;
        // The shape spans half the inner size at 0 and all of it at 1, centered in the padded
        // area. For example, a 100x100 view with no padding gives 50x50 at x=25 at 0, and 100x100
        // at x=0 at 1.
        float shapeW=(w*.5f+w*.5f*mShapeValue);
        float shapeH=(h*.5f+h*.5f*mShapeValue);
        float x=(w-shapeW)/2+mDrawPadding;
        float y=(h-shapeH)/2+mDrawPadding;
        RectF rect=new RectF(x,y,shapeW+x,shapeH+y);

        // The corner radii grow from 5 to the shape's full size. A radius beyond half the side is
        // clamped when drawn, so at 1 a square view gives a circle.
        float rw=5+(shapeW-5)*mShapeValue;
        float rh=5+(shapeH-5)*mShapeValue;

        canvas.drawRoundRect(rect,rw,rh, mPaint);
        super.onDraw(canvas);
    }

    public void setIsRecording(boolean isRecording){
        mShapeValue=isRecording?0:1.f;
        invalidate();
    }

    public void setIsRecording(boolean isRecording,long delay){
        if (delay<=0) {
            setIsRecording(isRecording);
        }
        else{
            float fv=isRecording?0:1.f;
            // Starting from the current value lets a reversal mid-animation continue without a
            // jump; the earlier animation stops there.
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            ValueAnimator animation = ValueAnimator.ofFloat(mShapeValue, fv);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mShapeValue = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animation.setInterpolator(new OvershootInterpolator());
            animation.setDuration(delay);
            animation.start();
            mAnimator = animation;
        }
    }
}
