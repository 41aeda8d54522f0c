/*
 * Draws a row of maxCount equal segments across the view's width, filling the first currentCount
 * in the highlight color and the rest in the base color. Each setter triggers a redraw.
 */
package com.app.ral.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 温度刻度条：maxCount 格，前 currentCount 格高亮
 */
public class ProgressViewNew extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int maxCount = 1, currentCount;

    public ProgressViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxCount(int maxCount) {
        // Values below 1 are raised to 1, so onDraw never divides by zero.
        this.maxCount = Math.max(maxCount, 1);
        invalidate();
    }

    public void setCurrentCount(int currentCount) {
        // Not clamped: a negative value highlights no segment, and anything at or above maxCount
        // highlights all of them.
        this.currentCount = currentCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float unit = (float) getWidth() / maxCount;
        // The gap is a quarter of a segment, capped at 4 px; for example, a width of 400 with 10
        // segments gives unit 40 and gap 4, while 40 segments give unit 10 and gap 2.5.
        float gap = Math.min(unit / 4, 4);
        for (int i = 0; i < maxCount; i++) {
            paint.setColor(i < currentCount ? 0xFF3C99FF : 0xFFD6D9DE);
            // The gap is cut from each segment's right edge, so the last segment also ends one gap
            // short of the view's width.
            canvas.drawRect(i * unit, 0, (i + 1) * unit - gap, getHeight(), paint);
        }
    }
}
