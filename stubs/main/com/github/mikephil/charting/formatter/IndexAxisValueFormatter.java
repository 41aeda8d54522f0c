// Stand-in for MPAndroidChart v3.1.0 (not served here): only the members the app calls; labels by entry index.
package com.github.mikephil.charting.formatter;

public class IndexAxisValueFormatter extends ValueFormatter {
    private final String[] values;

    public IndexAxisValueFormatter(String[] values) {
        this.values = values;
    }

    @Override
    public String getFormattedValue(float value) {
        // Rounds here, so 1.6 labels index 2; MPAndroidChart gives "" for values that are not
        // whole.
        int i = Math.round(value);
        return i >= 0 && i < values.length ? values[i] : "";
    }
}
