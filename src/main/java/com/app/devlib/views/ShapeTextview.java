/*
 * Lets callers give a TextView a rounded-rectangle background with fill, corner radius and border,
 * all set in one call.
 */
package com.app.devlib.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 背景为圆角矩形（填充色、圆角、描边）的 TextView
 */
public class ShapeTextview extends TextView {

    public ShapeTextview(Context context) {
        super(context);
    }

    public ShapeTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param solidColor  填充色（0 为透明）
     * @param radius      圆角半径，像素
     * @param strokeWidth 描边宽度，像素
     * @param strokeColor 描边颜色
     */
    public void setBgStyle(int solidColor, int radius, int strokeWidth, int strokeColor) {
        // Each call builds a new drawable and replaces the whole background, so earlier styling is
        // not kept.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(solidColor);
        drawable.setCornerRadius(radius);
        drawable.setStroke(strokeWidth, strokeColor);
        // All values are raw pixels, so callers convert dp first, for example with Utils.dip2px.
        setBackground(drawable);
    }
}
