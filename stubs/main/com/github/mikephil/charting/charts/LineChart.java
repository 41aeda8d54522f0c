// Stand-in for MPAndroidChart v3.1.0 (not served here): a plain View that keeps its LineData and draws the lines
// (bottom X labels, left Y range, a touched point's marker); zoom, drag and the look-only settings are ignored.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends Chart {
    private final XAxis xAxis = new XAxis();
    /**
     * Never drawn here; MPAndroidChart draws a right Y axis unless it is disabled.
     */
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    /**
     * The legend and description are never drawn here, while MPAndroidChart draws both while they
     * are enabled, which is their default.
     */
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    /**
     * This stub starts with empty text, while MPAndroidChart shows "No chart data available."
     * until setNoDataText is called.
     */
    private String noDataText = "";
    private boolean touchEnabled = true;
    private MarkerView marker;
    private Entry touched;
    // plot area and ranges of the last draw, used to map touches back to points
    private float left, top, right, bottom, x0, x1, y0, y1;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        touched = null;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    /**
     * Each call gives a new formatter that prints String.valueOf, so 12f reads "12.0".
     * MPAndroidChart's default formatter picks its decimals from the data range.
     */
    public ValueFormatter getDefaultValueFormatter() {
        return new ValueFormatter() {
        };
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /**
     * This setter and those down to moveViewToX do nothing here, so offsets, grid background,
     * zoom, drag, visible range and scrolling have no effect, unlike MPAndroidChart.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setGridBackgroundColor(int color) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setLogEnabled(boolean enabled) {
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setVisibleXRange(float minXRange, float maxXRange) {
    }

    public void moveViewToX(float xValue) {
    }

    private float px(float x) {
        return left + (x - x0) / (x1 - x0) * (right - left);
    }

    private float py(float y) {
        return bottom - (y - y0) / (y1 - y0) * (bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * dp);
        paint.setStyle(Paint.Style.FILL);
        if (data == null || data.getEntryCount() == 0) {
            paint.setColor(0xFF9E9E9E);
            canvas.drawText(noDataText, (getWidth() - paint.measureText(noDataText)) / 2, getHeight() / 2f, paint);
            return;
        }
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        x0 = xAxis.getAxisMinimum(minX);
        x1 = Math.max(xAxis.getAxisMaximum(maxX), x0 + 1);
        y0 = axisLeft.getAxisMinimum(minY);
        y1 = Math.max(axisLeft.getAxisMaximum(maxY), y0 + 1);
        left = 56 * dp;
        top = 16 * dp;
        right = getWidth() - 8 * dp;
        bottom = getHeight() - 24 * dp;
        if (axisLeft.isEnabled()) {
            // Only two Y labels are drawn, at the ends of the range with no padding.
            // MPAndroidChart's Y axis adds 10% space above and below and draws six labels by
            // default.
            for (float y : new float[]{y0, y1}) {
                paint.setColor(axisLeft.getTextColor());
                if (axisLeft.isDrawLabelsEnabled()) {
                    canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(y), 2 * dp, py(y) + 4 * dp, paint);
                }
                if (axisLeft.isDrawGridLinesEnabled()) {
                    paint.setColor(0xFFE0E0E0);
                    canvas.drawLine(left, py(y), right, py(y), paint);
                }
            }
        }
        if (xAxis.isEnabled()) {
            if (xAxis.isDrawAxisLineEnabled()) {
                paint.setColor(xAxis.getAxisLineColor());
                paint.setStrokeWidth(xAxis.getAxisLineWidth() * dp);
                canvas.drawLine(left, bottom, right, bottom, paint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                paint.setColor(xAxis.getTextColor());
                ILineDataSet first = data.getDataSets().get(0);
                for (int i = 0; i < first.getEntryCount(); i++) {
                    String label = xAxis.getValueFormatter().getFormattedValue(first.getEntryForIndex(i).getX());
                    canvas.drawText(label, px(first.getEntryForIndex(i).getX()) - paint.measureText(label) / 2, bottom + 16 * dp, paint);
                }
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        for (ILineDataSet set : data.getDataSets()) {
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) {
                    path.moveTo(px(e.getX()), py(e.getY()));
                } else if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                    Entry p = set.getEntryForIndex(i - 1);
                    float mid = (px(p.getX()) + px(e.getX())) / 2;
                    path.cubicTo(mid, py(p.getY()), mid, py(e.getY()), px(e.getX()), py(e.getY()));
                } else {
                    path.lineTo(px(e.getX()), py(e.getY()));
                }
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * dp);
            canvas.drawPath(path, paint);
        }
        if (marker != null && touched != null) {
            marker.refreshContent(touched, new Highlight());
            marker.draw(canvas, px(touched.getX()), py(touched.getY()));
        }
    }

    /** A touch picks the point nearest to it along X and shows the marker there. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null || data.getEntryCount() == 0 || right <= left) {
            return super.onTouchEvent(event);
        }
        float best = Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float d = Math.abs(px(e.getX()) - event.getX());
                if (d < best) {
                    best = d;
                    touched = e;
                }
            }
        }
        invalidate();
        return true;
    }
}
