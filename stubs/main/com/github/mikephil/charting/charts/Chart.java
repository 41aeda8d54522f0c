// Stand-in for MPAndroidChart v3.1.0 (not served here): only the members the app calls; the base the marker knows its chart by.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain View here; MPAndroidChart's Chart is a generic ViewGroup.
 */
public abstract class Chart extends View {
    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
