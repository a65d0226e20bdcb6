/*
 * Stand-in for the LabeledSwitch toggle view (com.github.angads25:toggle), which no registry
 * serves: an on/off switch with an ON/OFF label. A tap only calls the click listener; the
 * listener reads isOn() and sets the new state with setOn().
 */
package com.github.angads25.toggle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class LabeledSwitch extends View {

    private static final int COLOR_ON = Color.parseColor("#2E7D32");
    private static final int COLOR_OFF = Color.parseColor("#9E9E9E");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean on;

    public LabeledSwitch(Context context) {
        this(context, null);
    }

    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (64 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        paint.setColor(on ? COLOR_ON : COLOR_OFF);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, h / 2, h / 2, paint);
        // The knob sits at the right when on, at the left when off; the label on the other side.
        paint.setColor(Color.WHITE);
        float knobX = on ? w - h / 2 : h / 2;
        canvas.drawCircle(knobX, h / 2, h / 2 - 3, paint);
        paint.setTextSize(h / 2.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(on ? "ON" : "OFF", on ? (w - h) / 2 : (w + h) / 2, h / 2 + h / 7, paint);
    }
}
