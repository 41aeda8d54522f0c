// Stand-in for MPAndroidChart v3.1.0 (not served here): only the members the app calls; the touched point.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float x, y;

    public Highlight(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
