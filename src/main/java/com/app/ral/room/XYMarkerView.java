/*
 * Marker popup for a temperature chart that shows the touched point's time and its formatted value
 * followed by °C. The point's X is used as an index into the list passed in, so that list must be
 * the one the chart entries were built from.
 */
package com.app.ral.room;

import android.content.Context;
import android.widget.TextView;

import com.app.devlib.models.TempTendBean;
import com.app.ral.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/**
 * 温度趋势图的点标记：显示该点的时间和温度值（X 为 list 下标）
 */
public class XYMarkerView extends MarkerView {
    private final TextView marker_tv;
    private final ValueFormatter formatter;
    private final List<TempTendBean> list;

    public XYMarkerView(Context context, ValueFormatter formatter, List<TempTendBean> list) {
        super(context, R.layout.xy_marker_view);
        this.formatter = formatter;
        this.list = list;
        marker_tv = findViewById(R.id.marker_tv);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Rounds X to the nearest index; an index outside the list shows an empty time instead of
        // throwing.
        int i = Math.round(e.getX());
        String time = i >= 0 && i < list.size() ? list.get(i).time : "";
        marker_tv.setText(time + "\n" + formatter.getFormattedValue(e.getY()) + "℃");
        // Called after the text is set so the marker's measurement in the library uses the new
        // content.
        super.refreshContent(e, highlight);
    }
}
