/*
 * Stand-in for FitChart (com.txusballesteros.widgets): a ring whose arc shows the value's share
 * of the range between the minimum and the maximum value.
 */
package com.txusballesteros.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a grey full ring and, over it from the top clockwise, a coloured arc of
 * (value - min) / (max - min) of the circle, kept within 0 and the full circle.
 */
public class FitChart extends View {

    private float minValue = 0f;
    private float maxValue = 100f;
    private float value = 0f;
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public FitChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 12 * getResources().getDisplayMetrics().density;
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(stroke);
        backPaint.setColor(Color.LTGRAY);
        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setStrokeWidth(stroke);
        valuePaint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = backPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        oval.set((getWidth() - size) / 2 + half, (getHeight() - size) / 2 + half,
                (getWidth() + size) / 2 - half, (getHeight() + size) / 2 - half);
        canvas.drawArc(oval, 0, 360, false, backPaint);
        float range = maxValue - minValue;
        float share = range > 0 ? (value - minValue) / range : 0f;
        canvas.drawArc(oval, -90, 360 * Math.max(0f, Math.min(1f, share)), false, valuePaint);
    }
}
