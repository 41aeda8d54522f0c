/*
 * Darkens the image and the background of an ImageView while it is pressed. It does this by
 * setting or clearing a color filter whenever the drawable state changes.
 */
package com.app.devlib.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 按下时图片和背景变暗的 ImageView
 */
public class ColorFilterImageView extends ImageView {
    /**
     * Translucent black overlay used as the pressed tint.
     */
    private static final int PRESSED_FILTER = Color.parseColor("#33000000");

    public ColorFilterImageView(Context context) {
        super(context);
    }

    public ColorFilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Treats the image and the background alike; whichever is null is skipped.
        for (Drawable d : new Drawable[]{getDrawable(), getBackground()}) {
            if (d != null) {
                if (isPressed()) {
                    // SRC_ATOP paints the tint only over the drawable's non-transparent pixels, so
                    // rounded or transparent areas stay unchanged.
                    d.setColorFilter(PRESSED_FILTER, PorterDuff.Mode.SRC_ATOP);
                } else {
                    // Clears every color filter on the drawable, including one set by other code.
                    d.clearColorFilter();
                }
            }
        }
    }
}
