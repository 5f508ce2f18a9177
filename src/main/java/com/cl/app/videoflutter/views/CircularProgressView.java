/*
 * Stores a progress value and redraws a stroked ring arc for it; setProgress triggers the redraw.
 */
package com.cl.app.videoflutter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring around the record button; its arc shows the recorded share, 0 to 100.
 */
public class CircularProgressView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    /**
     * Not clamped: 100 or more sweeps the full ring.
     */
    private int mProgress;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(8);
        mPaint.setColor(Color.RED);
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by half the stroke, so the stroke, drawn centred on its edge, stays
        // inside the view.
        float half = mPaint.getStrokeWidth() / 2;
        mOval.set(half, half, getWidth() - half, getHeight() - half);
        // Starts at twelve o'clock and runs clockwise; 25 sweeps 90 degrees, and the float 360f
        // keeps 33 as 118.8 degrees.
        canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mPaint);
    }
}
