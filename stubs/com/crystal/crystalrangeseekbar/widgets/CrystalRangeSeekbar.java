/*
 * Stand-in for CrystalRangeSeekbar, with the shortened names the app was built against: a(float)
 * sets the range's minimum, b(float) its maximum, and both thumbs go back to the ends. A user
 * drags the thumb nearest the touch; the change listener hears every move, the final value
 * listener the release. The thumbs never cross.
 */
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.a.a_2;
import com.crystal.crystalrangeseekbar.a.b;

public class CrystalRangeSeekbar extends View {
    private float minValue = 0f, maxValue = 100f, selectedMin = 0f, selectedMax = 100f;
    private boolean draggingMin;
    private a_2 changeListener;
    private b finalListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** setMinValue. */
    public CrystalRangeSeekbar a(float value) {
        // This takes effect at once and moves both thumbs to the ends, while the real seekbar
        // applies new bounds only on apply().
        minValue = selectedMin = value;
        selectedMax = maxValue;
        invalidate();
        return this;
    }

    /** setMaxValue. */
    public CrystalRangeSeekbar b(float value) {
        maxValue = selectedMax = value;
        selectedMin = minValue;
        invalidate();
        return this;
    }

    public void setOnRangeSeekbarChangeListener(a_2 listener) {
        changeListener = listener;
    }

    public void setOnRangeSeekbarFinalValueListener(b listener) {
        finalListener = listener;
    }

    private float thumbRadius() {
        return getHeight() / 3f;
    }

    private float xOf(float value) {
        float span = getWidth() - 2 * thumbRadius();
        return thumbRadius() + (maxValue == minValue ? 0 : (value - minValue) / (maxValue - minValue) * span);
    }

    private float valueAt(float x) {
        float span = getWidth() - 2 * thumbRadius();
        float fraction = span <= 0 ? 0 : Math.max(0f, Math.min(1f, (x - thumbRadius()) / span));
        return minValue + fraction * (maxValue - minValue);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(y / 4);
        paint.setColor(Color.GRAY);
        canvas.drawLine(xOf(minValue), y, xOf(maxValue), y, paint);
        paint.setColor(Color.rgb(0xff, 0x98, 0x00));
        canvas.drawLine(xOf(selectedMin), y, xOf(selectedMax), y, paint);
        canvas.drawCircle(xOf(selectedMin), y, thumbRadius(), paint);
        canvas.drawCircle(xOf(selectedMax), y, thumbRadius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float value = valueAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingMin = Math.abs(value - selectedMin) < Math.abs(value - selectedMax)
                        || (selectedMin == selectedMax && value < selectedMin);
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggingMin) {
                    selectedMin = Math.min(value, selectedMax);
                } else {
                    selectedMax = Math.max(value, selectedMin);
                }
                invalidate();
                if (changeListener != null) {
                    changeListener.a(selectedMin, selectedMax);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (finalListener != null) {
                    finalListener.a(selectedMin, selectedMax);
                }
                break;
        }
        return true;
    }
}
