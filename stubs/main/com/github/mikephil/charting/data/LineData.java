// Stand-in for MPAndroidChart v3.1.0 (not served here): only the members the app calls; the lines of a chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> sets;

    public LineData(List<ILineDataSet> sets) {
        this.sets = sets;
    }

    public List<ILineDataSet> getDataSets() {
        return sets;
    }

    public int getEntryCount() {
        int n = 0;
        for (ILineDataSet s : sets) {
            n += s.getEntryCount();
        }
        return n;
    }
}
