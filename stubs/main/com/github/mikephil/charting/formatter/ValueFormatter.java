// Stand-in for MPAndroidChart v3.1.0 (not served here): only the members the app calls; the default formatting.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
