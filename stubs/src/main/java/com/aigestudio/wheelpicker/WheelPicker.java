/*
 * Stand-in for the wheel picker library: a vertical wheel of items. The selected item sits in
 * the middle, two neighbours show above and below it, and dragging up or down turns the wheel
 * one item per item height.
 */
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {
    private static final int VISIBLE_ITEMS = 5;

    private List data = new ArrayList();
    private int currentItemPosition;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float itemHeight;
    private float downY;
    private int downPosition;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        itemHeight = paint.getTextSize() * 2;
    }

    /** Items of the wheel; each one shows as its toString(). The first item gets selected. */
    public void setData(List data) {
        this.data = data;
        currentItemPosition = 0;
        requestLayout();
        invalidate();
    }

    public List getData() {
        return data;
    }

    /** Position in getData() of the item in the middle of the wheel. */
    public int getCurrentItemPosition() {
        return currentItemPosition;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = paint.measureText("00000");
        for (Object item : data) {
            width = Math.max(width, paint.measureText(String.valueOf(item)));
        }
        setMeasuredDimension(resolveSize((int) width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) (itemHeight * VISIBLE_ITEMS), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centreY = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
        for (int offset = -VISIBLE_ITEMS / 2; offset <= VISIBLE_ITEMS / 2; offset++) {
            int position = currentItemPosition + offset;
            if (position >= 0 && position < data.size()) {
                paint.setColor(offset == 0 ? Color.BLACK : Color.LTGRAY);
                canvas.drawText(String.valueOf(data.get(position)), getWidth() / 2f,
                        centreY + offset * itemHeight, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downPosition = currentItemPosition;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Dragging up brings the following items to the middle.
                int position = downPosition + Math.round((downY - event.getY()) / itemHeight);
                position = Math.max(0, Math.min(position, data.size() - 1));
                if (position != currentItemPosition) {
                    currentItemPosition = position;
                    invalidate();
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
