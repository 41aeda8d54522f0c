// Stand-in for MPAndroidChart v3.1.0 (not served here): only the members the app calls; drawn at the bottom.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    /**
     * Ignored, so the axis is always at the bottom; MPAndroidChart defaults to TOP.
     */
    public void setPosition(XAxisPosition pos) {
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
    }

    public void setLabelRotationAngle(float angle) {
    }
}
