// Stand-in for MPAndroidChart v3.1.0 (not served here): only the members the app calls; the pool call the app makes to drop the view it holds (here nothing is pooled).
package com.github.mikephil.charting.jobs;

import android.view.View;

public class MoveViewJob {
    public static MoveViewJob getInstance(Object viewPortHandler, float xValue, float yValue, Object transformer, View v) {
        // A fresh job on each call, and nothing is pooled or moved, unlike MPAndroidChart.
        return new MoveViewJob();
    }
}
