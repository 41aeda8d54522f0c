// Stand-in for MPAndroidChart v3.1.0 (not served here): only the members the app calls; keeps the range, labels and line settings the chart draws with; the rest are looks only and ignored.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    /**
     * Prints String.valueOf, so 5f gives "5.0". MPAndroidChart's default picks its decimals from
     * the axis range.
     */
    private ValueFormatter formatter = new ValueFormatter() {
    };
    private Float min, max;
    private boolean drawLabels = true, drawAxisLine = true, drawGridLines = true;
    private int axisLineColor = 0xFF9E9E9E;
    private float axisLineWidth = 1f;

    public void setValueFormatter(ValueFormatter f) {
        formatter = f;
    }

    public ValueFormatter getValueFormatter() {
        return formatter;
    }

    public void setAxisMinimum(float min) {
        this.min = min;
    }

    public void setAxisMaximum(float max) {
        this.max = max;
    }

    /** The set minimum, or dataMin when none is set. */
    public float getAxisMinimum(float dataMin) {
        return min == null ? dataMin : min;
    }

    public float getAxisMaximum(float dataMax) {
        return max == null ? dataMax : max;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setAxisLineWidth(float width) {
        axisLineWidth = width;
    }

    public float getAxisLineWidth() {
        return axisLineWidth;
    }

    /**
     * This setter and the three below are ignored here, while MPAndroidChart uses them to dash
     * grid lines and to space and count labels.
     */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
    }

    public void setGranularityEnabled(boolean enabled) {
    }

    public void setGranularity(float granularity) {
    }

    public void setLabelCount(int count, boolean force) {
    }
}
