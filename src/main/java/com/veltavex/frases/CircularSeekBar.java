/*
 * Holds a progress value clamped to 0..100. It is drawn as a light ring with a darker arc that
 * starts at the top and runs clockwise. A drag maps the touch angle around the view's center to
 * progress. The listener gets start on down, a change on each move, and stop on up or cancel.
 * setProgress from code reports fromUser as false.
 */
package com.veltavex.frases;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ring that shows progress from 0 to 100, clockwise from the top. The user can drag it.
 */
public class CircularSeekBar extends View {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);
        void onStopTrackingTouch(CircularSeekBar seekBar);
        void onStartTrackingTouch(CircularSeekBar seekBar);
    }

    /**
     * Used both for clamping and for the angle conversion: each step is 3.6 degrees.
     */
    private static final int MAX = 100;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private int progress;
    private OnSeekBarChangeListener listener;

    public CircularSeekBar(Context context) {
        super(context);
        init();
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Stroke of 3 dp: at density 2 it is 6 px.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.DKGRAY);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int value, boolean fromUser) {
        // Clamps, so 150 becomes 100 and -5 becomes 0. The listener is called even when the value
        // did not change.
        progress = Math.max(0, Math.min(MAX, value));
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets the bounds by half the stroke so the stroke is not clipped at the edges. In a
        // non-square view the ring is an ellipse.
        float half = ringPaint.getStrokeWidth() / 2;
        ringBounds.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawOval(ringBounds, ringPaint);
        // Start angle -90 is the top. Progress 25 sweeps 90 degrees, ending at the right side.
        canvas.drawArc(ringBounds, -90, 360f * progress / MAX, false, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Down changes no progress, so a tap without a move leaves the value as it was.
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // Returning true on down is what keeps the move and up events coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Angle from the top, clockwise, in degrees 0..360.
                double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f,
                        getHeight() / 2f - event.getY()));
                if (angle < 0) {
                    angle += 360;
                }
                // Rounds to the nearest step: 359 degrees gives 99.72, which becomes 100. So a
                // drag near the top jumps between 100 and 0.
                setProgress((int) Math.round(angle * MAX / 360), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
