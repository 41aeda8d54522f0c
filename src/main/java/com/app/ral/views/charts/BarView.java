/*
 * Draws an empty chart frame with five horizontal grid lines spaced from the top, a left axis and
 * a bottom axis. It takes no data.
 */
package com.app.ral.views.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 能耗柱状图：坐标轴与五等分刻度线（首页不给它数据，只画空轴）
 */
public class BarView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Uses one less than the height so the bottom axis stays inside the view.
        float w = getWidth(), h = getHeight() - 1;
        paint.setColor(0xFFE0E0E0);
        for (int i = 0; i < 5; i++) {
            // For i from 0 to 4, lines are drawn at 0, h/5, 2h/5, 3h/5 and 4h/5; the bottom axis
            // covers h.
            canvas.drawLine(0, h * i / 5, w, h * i / 5, paint);
        }
        paint.setColor(0xFF949494);
        // Drawn at x = 1 so the 2 px stroke is not half cut off at the left edge.
        canvas.drawLine(1, 0, 1, h, paint);
        canvas.drawLine(0, h, w, h, paint);
    }
}
