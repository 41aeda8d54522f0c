/*
 * Shows the selected box's electricity use as a line chart for a day, month or year period,
 * together with today's log entries and their total. changeType stores the chosen period, recolors
 * the three period tabs and requests the records. Its callback drops results that arrive after the
 * fragment is detached or after another period was chosen. initDatas starts on the day period and,
 * separately, loads today's logs. Both requests use the box number in App.selectBoxDeviceNo, and
 * the close button broadcasts a close request to the host panel.
 */
package com.app.ral.room;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.models.ElecRecordBean;
import com.app.ral.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * 能耗监测面板（电表行打开）：当前盒子按日/月/年的用电记录曲线，以及今日用电明细
 */
public class EnergyMonitorFragment extends BaseCompatFragment {
    private LineChart chart;
    private TextView energy_day, energy_month, energy_year, today_tv, logs_tv;
    //0->日 1->月 2->年
    private int type;

    @Override
    public int getContentView() {
        return R.layout.energy_monitor_layout;
    }

    @Override
    public void initViews() {
        chart = findViewById(R.id.energy_chart);
        energy_day = findViewById(R.id.energy_day);
        energy_month = findViewById(R.id.energy_month);
        energy_year = findViewById(R.id.energy_year);
        today_tv = findViewById(R.id.today_tv);
        logs_tv = findViewById(R.id.logs_tv);
        chart.setNoDataText(getString(R.string.room_no_data));
        // Fixes the left axis floor at 0 regardless of the data range.
        chart.getAxisLeft().setAxisMinimum(0);
    }

    @Override
    public void initListeners() {
        findViewById(R.id.close_btn).setOnClickListener(this);
        energy_day.setOnClickListener(this);
        energy_month.setOnClickListener(this);
        energy_year.setOnClickListener(this);
    }

    @Override
    public void initDatas() {
        changeType(0);
        BoxBiz.getTodayElecLogs(requireActivity(), App.selectBoxDeviceNo, (code, msg, list) -> {
            // On an error code or a null list, the today total and log views keep their layout
            // text and no message is shown.
            if (!isAdded() || code != 0 || list == null) {
                return;
            }
            float total = 0;
            StringBuilder sb = new StringBuilder();
            for (ElecRecordBean bean : list) {
                total += bean.value;
                sb.append(bean.time).append("    ").append(bean.value).append(" kWh\n");
            }
            // Rounds the total to two decimals; for example, 3.456 becomes round(345.6) = 346, and
            // 346 / 100f gives 3.46.
            today_tv.setText(getString(R.string.room_today_elec, Math.round(total * 100) / 100f));
            // trim removes the trailing newline left by the last appended entry.
            logs_tv.setText(sb.toString().trim());
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.close_btn:
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(
                        new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", 1));
                break;
            case R.id.energy_day:
                changeType(0);
                break;
            case R.id.energy_month:
                changeType(1);
                break;
            case R.id.energy_year:
                changeType(2);
                break;
        }
    }

    private void changeType(int type) {
        this.type = type;
        // The selected tab gets one color and the other two get the other color, so exactly one
        // tab is highlighted for type 0, 1 or 2.
        energy_day.setTextColor(Color.parseColor(0 == type ? "#0079FF" : "#242C38"));
        energy_month.setTextColor(Color.parseColor(1 == type ? "#0079FF" : "#242C38"));
        energy_year.setTextColor(Color.parseColor(2 == type ? "#0079FF" : "#242C38"));
        BoxBiz.getElecRecord(requireActivity(), App.selectBoxDeviceNo, type, (code, msg, list) -> {
            // 只显示最后一次选择的周期
            if (!isAdded() || type != this.type) {
                return;
            }
            if (code != 0) {
                // On failure the server message is shown and the chart keeps whatever data it last
                // displayed.
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                return;
            }
            ArrayList<Entry> entries = new ArrayList<>();
            // A null list gives zero-length arrays, so the chart is set to an empty data set.
            String[] times = new String[list == null ? 0 : list.size()];
            for (int i = 0; i < times.length; i++) {
                // X is the list index, and the axis formatter maps that index back to its label;
                // for example, the entry at x = 2 is labelled times[2].
                times[i] = list.get(i).time;
                entries.add(new Entry(i, list.get(i).value));
            }
            LineDataSet set = new LineDataSet(entries, "");
            set.setColor(Color.parseColor("#ff3c99ff"));
            set.setLineWidth(1.5f);
            ArrayList<ILineDataSet> sets = new ArrayList<>();
            sets.add(set);
            chart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(times));
            // Replaces any previous data set with the new single line.
            chart.setData(new LineData(sets));
        });
    }
}
