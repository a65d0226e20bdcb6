/*
 * Stand-in for the FluidSlider view (com.ramotion.fluidslider), which no registry serves: a
 * horizontal slider whose position (0..1) the user drags, with a bubble text at the thumb and a
 * start and an end text. Listeners are kotlin functions: the position listener hears every new
 * position, set or dragged; the tracking listeners hear a drag begin and end.
 */
package com.ramotion.fluidslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class FluidSlider extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float position = 0.5f;
    private String bubbleText;
    private String startText;
    private String endText;
    private Function1<? super Float, Unit> positionListener;
    private Function0<Unit> beginTrackingListener;
    private Function0<Unit> endTrackingListener;

    public FluidSlider(Context context) {
        this(context, null);
    }

    public FluidSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Moves the thumb; the value is kept within 0..1 and the position listener hears it. */
    public void setPosition(float value) {
        position = Math.max(0f, Math.min(1f, value));
        if (positionListener != null) {
            positionListener.invoke(position);
        }
        invalidate();
    }

    public void setPositionListener(Function1<? super Float, Unit> listener) {
        positionListener = listener;
    }

    public void setBeginTrackingListener(Function0<Unit> listener) {
        beginTrackingListener = listener;
    }

    public void setEndTrackingListener(Function0<Unit> listener) {
        endTrackingListener = listener;
    }

    public String getBubbleText() {
        return bubbleText;
    }

    public void setBubbleText(String text) {
        bubbleText = text;
        invalidate();
    }

    public void setStartText(String text) {
        startText = text;
        invalidate();
    }

    public void setEndText(String text) {
        endText = text;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (beginTrackingListener != null) {
                    beginTrackingListener.invoke();
                }
                setPosition(event.getX() / Math.max(1, getWidth()));
                return true;
            case MotionEvent.ACTION_MOVE:
                setPosition(event.getX() / Math.max(1, getWidth()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (endTrackingListener != null) {
                    endTrackingListener.invoke();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (240 * density), widthMeasureSpec),
                resolveSize((int) (56 * density), heightMeasureSpec));
    }

    /**
     * This stub draws only a flat bar, a circle and the texts, with fixed colours; the library's
     * slider animates its bubble during a drag, and this stub has no such animation.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        paint.setColor(Color.parseColor("#1565C0"));
        canvas.drawRect(0, h / 3, w, h * 2 / 3, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(h / 4);
        paint.setTextAlign(Paint.Align.LEFT);
        if (startText != null) canvas.drawText(startText, 8, h / 2 + h / 10, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        if (endText != null) canvas.drawText(endText, w - 8, h / 2 + h / 10, paint);
        float x = position * w;
        canvas.drawCircle(x, h / 2, h / 2 - 2, paint);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        if (bubbleText != null) canvas.drawText(bubbleText, x, h / 2 + h / 10, paint);
    }
}
