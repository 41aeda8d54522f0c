/*
 * Shows one room's climate controls in a fragment: a setpoint seekbar with plus and minus buttons,
 * a three-step fan speed bar, a mode picker, a power button, a runtime schedule dialog and a line
 * chart of temperature history. Room state lives in the shared areaDetail object. refreshData
 * loads it through BoxBiz on a pool thread, MQTT property and runtime messages patch it, and a
 * posted AreaDetailBean event replaces it; these paths then redraw the views on the main thread.
 * User actions send commands through BoxBiz and, for power, runtime and setpoint, update local
 * state only when the reply code is 0. Trend data reaches the chart through handler, and every
 * BoxBiz call except the runtime save is skipped while the saved switch_serial flag is true.
 */
package com.app.ral.room;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.event.StringEvent;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.models.TempTendBean;
import com.app.devlib.models.WindSpeedSetBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.MoreModePop;
import com.app.ral.views.ProgressViewNew;
import com.app.ral.views.dialogs.RuntimeDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.jobs.MoveViewJob;
import com.google.gson.internal.LinkedTreeMap;
import com.jalnedex.edgehvac.core.server.thread.BlockedThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A fragment, despite its name: it extends BaseCompatFragment and fills the initViews,
 * initListeners, initDatas and getContentView hooks of that base.
 */
public class RoomDetailActivity extends BaseCompatFragment {

    private SeekBar degree_seekbar;
    private TextView degree_text;
    private ImageView roommode_img;
    private TextView temp_year, temp_month, temp_day;
    /**
     * Kept so that an MQTT runtime reply can refresh the dialog while it is open and so
     * onDestroyView can dismiss it; the dialog's dismiss listener sets it back to null.
     */
    private RuntimeDialog runtimeDialog;
    private TextView roomode_tv, degress_tv, indoor_temp_tv, indoor_humidity_tv;
    private TextView title_tv;
    private ImageView room_status_btn;
    /**
     * Dims the screen behind the mode popup; shown when the popup opens and hidden again by the
     * popup's dismiss listener.
     */
    private View cover_view;

    private View windspeed_progress;
    private TextView windspeed_progress_tv;
    /**
     * Full pixel width the fan speed bar may take; unitWidth is one third of it, rounded down, and
     * the bar is always set to one, two or three units or to maxWidth.
     */
    private int maxWidth;
    private int unitWidth;
    private LineChart chart;
    private ProgressViewNew degreeProgress_view;
    /**
     * Created in initViews and bound to that thread's looper; carries the trend list from the
     * BoxBiz callback to handleMessage. It is nulled in onDestroyView so that refreshTempTrend
     * drops replies that come later.
     */
    Handler handler;

    /**
     * Defaults until a tempSet arrives; the seekbar runs from 0 to maxTemp - minTemp, so with 16
     * and 40 a setpoint of 24 sits at progress 8.
     */
    private int minTemp = 16, maxTemp = 40;
    /**
     * Last setpoint read from areaDetail or confirmed by a setTemp reply; the plus and minus
     * buttons step from it and a failed setTemp puts the display back to it.
     */
    private float currentTemp;
    /**
     * Increment for the plus and minus buttons, replaced from tempSet.step in setAreaInfo, which
     * an MQTT tempConOffset can update.
     */
    private float tempStep = 1;

    /**
     * Null until the first load returns; click and touch handlers that need it check for null
     * first. It is read and changed both on the main thread and from the MQTT handler on a
     * background thread.
     */
    private AreaDetailBean areaDetail;
    /**
     * Device to show, taken from the fragment arguments; 0 when the key is missing.
     */
    private int deviceId;
    //0->日 1->月 2->年
    private int type = 2;

    /**
     * isWaitDegressChange is true from setTemp until its reply, and onTouchDegressSeekBar is true
     * while a finger is on the seekbar. While either is set, setAreaInfo leaves the seekbar,
     * setpoint text and step alone, so a report arriving mid-change does not move the thumb.
     */
    private boolean isWaitDegressChange, onTouchDegressSeekBar;


    /**
     * Binds the views, sizes the chart and fan bar, and builds the handler that draws the trend
     * chart. The fragment arguments must be set, because getArguments() is dereferenced directly.
     */
    @Override
    public void initViews() {
        deviceId = getArguments().getInt("deviceId", 0);


        title_tv = getView(R.id.title_tv);

        room_status_btn = getView(R.id.room_status_btn);
        degree_seekbar = getView(R.id.degree_seekbar);

        degree_text = getView(R.id.degree_text);
        roommode_img = getView(R.id.roommode_img);
        roomode_tv = getView(R.id.roomode_tv);

        degress_tv = getView(R.id.degress_tv);
        // currentTemp is still 0 here, so the text shows "0" ("0.0" with its ".0" removed) until
        // data arrives.
        degress_tv.setText(getDegressValue(String.valueOf(currentTemp)));

        windspeed_progress = getView(R.id.windspeed_progress);
        chart = getView(R.id.chart_room);
        chart.getLayoutParams().height = Utils.dip2px(requireActivity(), 300);

        // For example, if getViewWidth returns 925 px and 25 dp is 25 px, maxWidth is 900,
        // unitWidth is 300, and both the bar and its label start one unit wide (low speed).
        maxWidth = BaseActivity.getViewWidth(1280) - Utils.dip2px(requireActivity(), 25);
        windspeed_progress_tv = getView(R.id.windspeed_progress_tv);
        ViewGroup.LayoutParams windspeedProgressLayoutParams = windspeed_progress.getLayoutParams();
        ViewGroup.LayoutParams textLayoutParams = windspeed_progress_tv.getLayoutParams();
        unitWidth = maxWidth / 3;
        textLayoutParams.width = unitWidth;
        windspeedProgressLayoutParams.width = unitWidth;

        degreeProgress_view = getView(R.id.degreeProgress_view);

        indoor_temp_tv = getView(R.id.indoor_temp_tv);
        indoor_humidity_tv = getView(R.id.indoor_humidity_tv);
        cover_view = getView(R.id.cover_view);

        temp_year = getView(R.id.temp_year);
        temp_month = getView(R.id.temp_month);
        temp_day = getView(R.id.temp_day);

        // Expects msg.obj to be a List<TempTendBean>. Any exception, such as a wrong type, is
        // printed and swallowed, and the chart keeps whatever it showed before.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    List<TempTendBean> tempTendBeans = (List<TempTendBean>) msg.obj;
                    // Starts at 0, so the y axis top is the largest value but never below 0;
                    // values 21.5, 23 and 22 give an axis of 0 to 23.
                    float ymax = 0;
                    for (TempTendBean bean : tempTendBeans) {
                        if (bean.value > ymax) {
                            ymax = bean.value;
                        }
                    }
                    chart.setNoDataText("暂无数据");
                    chart.setExtraOffsets(0, 0, 0, 0);
                    chart.setDrawGridBackground(false);
                    chart.setScaleEnabled(false);
                    chart.getAxisRight().setEnabled(false);
                    chart.setGridBackgroundColor(Color.TRANSPARENT);
                    chart.setBackgroundColor(Color.TRANSPARENT);
                    chart.setLogEnabled(true);

                    XAxis xAxis = chart.getXAxis();
                    YAxis leftAxis = chart.getAxisLeft();
                    leftAxis.setAxisMinimum(0);
                    leftAxis.setAxisMaximum(ymax);
                    YAxis rightAxis = chart.getAxisRight();

                    //设置横轴数据
                    xAxis.setEnabled(true);
                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    xAxis.setDrawAxisLine(true);
                    xAxis.setAxisLineColor(Color.parseColor("#ff3c99ff"));
                    xAxis.setAxisLineWidth(1);

                    // Label i is the time string of point i, and IndexAxisValueFormatter shows it
                    // at x = i.
                    String[] values = new String[tempTendBeans.size()];
                    for (int i = 0; i < tempTendBeans.size(); i++) {
                        values[i] = tempTendBeans.get(i).time;
                    }
                    xAxis.setValueFormatter(new IndexAxisValueFormatter(values));
                    leftAxis.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            // Rounds to one decimal, so 22.36 becomes 223.6, then 224, and is
                            // shown as "22.4℃".
                            return Math.round(value * 10) / 10f + "℃";
                        }
                    });

                    //轴上数字，颜色，位置
                    xAxis.setDrawLabels(true);
                    xAxis.setTextColor(Color.parseColor("#ff3c99ff"));
                    xAxis.setAvoidFirstLastClipping(true);
                    xAxis.setLabelRotationAngle(0);
                    //设置网格线是否显示
                    xAxis.setDrawGridLines(false);
                    rightAxis.setDrawGridLines(false);
                    leftAxis.setDrawGridLines(true);
                    leftAxis.enableGridDashedLine(10f, 10f, 0f);
                    rightAxis.setEnabled(false);

                    xAxis.setGranularityEnabled(true);
                    xAxis.setGranularity(0.5f);
                    xAxis.setLabelCount(tempTendBeans.size(), false);
                    xAxis.setAxisMinimum(0f);
                    // The axis ends at size rather than size - 1, leaving one empty index to the
                    // right of the last point.
                    xAxis.setAxisMaximum(tempTendBeans.size());//x坐标最大值
                    ArrayList<Entry> line1 = new ArrayList<Entry>();
                    for (int i = 0; i < tempTendBeans.size(); i++) {
                        // x is the list index, not the time, so points are evenly spaced whatever
                        // their timestamps.
                        line1.add(new Entry(i, tempTendBeans.get(i).value));
                    }
                    setData(line1, tempTendBeans);
                } catch (Exception e) {
                    System.out.println("///////////e is:" + e.getMessage());
                }
            }
        };
    }

    /**
     * Clears queued trend messages and nulls handler, so trend replies that arrive after the views
     * are gone are never posted. It also closes an open runtime dialog.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MoveViewJob.getInstance(null, 0f, 0f, null, null);
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (runtimeDialog != null) {
            runtimeDialog.dismiss();
            runtimeDialog = null;
        }

    }

    @Override
    public void initListeners() {
        getView(R.id.close_btn).setOnClickListener(this);
        getView(R.id.room_status_btn).setOnClickListener(this);
        getView(R.id.btn_reduce).setOnClickListener(this);
        getView(R.id.btn_add).setOnClickListener(this);
        getView(R.id.temp_year).setOnClickListener(this);
        getView(R.id.temp_month).setOnClickListener(this);
        getView(R.id.temp_day).setOnClickListener(this);
        getView(R.id.runtime_tv).setOnClickListener(this);
        getView(R.id.roommode_layout).setOnClickListener(this);
        temp_year.setOnClickListener(this);
        temp_month.setOnClickListener(this);
        temp_day.setOnClickListener(this);

        // The drag only sends a setpoint on release, and only when the last progress change came
        // from the user; programmatic setProgress calls from refreshDegressProgress pass through
        // onProgressChanged without sending anything.
        degree_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            boolean fromUser;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                this.fromUser = fromUser;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                onTouchDegressSeekBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onTouchDegressSeekBar = false;
                //如果是通过拖动改变进度条，直接设置值
                if (fromUser && areaDetail != null) {
                    // Progress maps back by adding minTemp: progress 8 with minTemp 16 sends 24.
                    // refreshDegressProgress gets fromUser true so it does not move the thumb
                    // again.
                    int temp = seekBar.getProgress() + minTemp;
                    setTemp(temp);
                    refreshDegressProgress(temp, true);
                }
            }
        });

        // Fan speed taps on the bar itself. Returning true for every event, ACTION_DOWN included,
        // keeps the gesture on this view so the layout listener below does not also handle it.
        windspeed_progress.setOnTouchListener(new View.OnTouchListener() {

            float startX, startY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        startX = motionEvent.getRawX();
                        startY = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // x is relative to the bar's left edge, the same origin as the unit
                        // widths.
                        float endX = motionEvent.getX();
                        ViewGroup.LayoutParams layoutParams = windspeed_progress.getLayoutParams();
                        int rangeWidth;
                        // Snaps the tap to a step. With unitWidth 300 and maxWidth 900, x = 120
                        // gives 300, x = 450 gives 600, and x = 700 gives the full 900.
                        if ((int) endX < unitWidth) {
                            rangeWidth = unitWidth;
                        } else if ((int) endX <= unitWidth * 2 && (int) endX <= maxWidth) {
                            rangeWidth = unitWidth * 2;
                        } else {
                            rangeWidth = maxWidth;
                        }
                        layoutParams.width = rangeWidth;
                        windspeed_progress.setLayoutParams(layoutParams);

                        // Because unitWidth is maxWidth / 3 rounded down, maxWidth is at least
                        // unitWidth * 3, so the full-width case always maps to highWind; maxWidth
                        // 901 gives unitWidth 300 and 901 ≥ 900.
                        String windKey = rangeWidth <= unitWidth ? "lowWind" : (rangeWidth >= unitWidth * 3 ? "highWind" : "mediWind");
                        // Expects areaDetail.windSpeedSet to be loaded. The first element with the
                        // chosen key supplies both the label and the value sent. When no element
                        // matches, the bar keeps its new width and only a toast appears.
                        for (WindSpeedSetBean.Datatype.Element element : areaDetail.windSpeedSet.dataType.elements) {
                            if (element.key.equals(windKey)) {
                                windspeed_progress_tv.setText(element.text);
                                setWindSpeed(element.value);
                                return true;
                            }
                        }
                        Toast.makeText(getContext(), "设备不支持该风速设置", Toast.LENGTH_LONG).show();
                        break;
                }
                return true;
            }
        });

        // Same snapping for taps on the surrounding layout, where x is measured from the layout's
        // left edge. This covers taps outside the bar's current width.
        findViewById(R.id.windspeed_progress_layout).setOnTouchListener((view, motionEvent) -> {
            int action = motionEvent.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                    float endX = motionEvent.getX();
                    ViewGroup.LayoutParams layoutParams = windspeed_progress.getLayoutParams();
                    int rangeWidth;
                    if ((int) endX < unitWidth) {
                        rangeWidth = unitWidth;
                    } else if ((int) endX <= unitWidth * 2 && (int) endX <= maxWidth) {
                        rangeWidth = unitWidth * 2;
                    } else {
                        rangeWidth = maxWidth;
                    }
                    layoutParams.width = rangeWidth;
                    windspeed_progress.setLayoutParams(layoutParams);

                    String windKey = rangeWidth <= unitWidth ? "lowWind" : (rangeWidth >= unitWidth * 3 ? "highWind" : "mediWind");
                    for (WindSpeedSetBean.Datatype.Element element : areaDetail.windSpeedSet.dataType.elements) {
                        if (element.key.equals(windKey)) {
                            windspeed_progress_tv.setText(element.text);
                            setWindSpeed(element.value);
                            return true;
                        }
                    }
                    Toast.makeText(requireActivity(), "设备不支持该风速设置", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
            return true;
        });

    }

    /**
     * Starts the first load, then registers for EventBus, so MQTT, reconnect and AreaDetailBean
     * events posted before registration are not received.
     */
    @Override
    public void initDatas() {
        refreshData();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initDatas.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 刷新数据
     */
    private void refreshData() {
        //串口版跳过这块
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)) {
            // The runtime button is made visible only on this network path.
            findViewById(R.id.runtime_tv).setVisibility(View.VISIBLE);
            // getAreaDetail is called from a pool thread. Its callback stores the result in
            // areaDetail even when it is null, but saves last_device and redraws only for a
            // non-null result.
            BlockedThreadPool.getBlockedThreadPool().submit(
                    () -> {
                        BoxBiz.getAreaDetail(requireActivity(), deviceId, (code, msg, areaDetailBean) -> {
                            areaDetail = areaDetailBean;
                            if (areaDetailBean != null) {
                                SharedPrefUtils.saveIntData(requireActivity(), "last_device", deviceId);
                                requireActivity().runOnUiThread(
                                        () -> {
                                            System.out.println("roomDetailActivity refreshData");
                                            title_tv.setText(areaDetailBean.name);
                                            if (null != areaDetailBean.tempSet) {
                                                // Both bounds must be integer strings; a value like
                                                // "16.5" throws NumberFormatException inside this
                                                // runnable and the rest of the redraw is skipped.
                                                minTemp = Integer.parseInt(areaDetailBean.tempSet.min);
                                                maxTemp = Integer.parseInt(areaDetailBean.tempSet.max);
                                                // The seekbar and the custom progress view share the
                                                // span, so a range of 16 to 30 gives 14 steps.
                                                degreeProgress_view.setMaxCount(maxTemp - minTemp);
                                                // Reset to the minimum here; setAreaInfo below
                                                // replaces it with the reported setpoint.
                                                currentTemp = minTemp;
                                                degree_seekbar.setMax(maxTemp - minTemp);
                                            }

                                            //检查是否支持风机，若支持则显示风机选项
                                            if (areaDetailBean.mode.key.contains("refrigeration")) {
                                                if (Objects.equals(areaDetailBean.coEquipType, "fanCoil")) {
                                                    findViewById(R.id.wind_change_layout).setVisibility(View.VISIBLE);
                                                    findViewById(R.id.windspeed_layout).setVisibility(View.VISIBLE);
                                                }
                                            } else if (areaDetailBean.mode.key.contains("heating")) {
                                                if (Objects.equals(areaDetailBean.heEquipType, "fanCoil")) {
                                                    findViewById(R.id.wind_change_layout).setVisibility(View.VISIBLE);
                                                    findViewById(R.id.windspeed_layout).setVisibility(View.VISIBLE);
                                                }
                                            } else {
                                                if (Objects.equals(areaDetailBean.coEquipType, "fanCoil") || Objects.equals(areaDetailBean.heEquipType, "fanCoil")) {
                                                    findViewById(R.id.wind_change_layout).setVisibility(View.VISIBLE);
                                                    findViewById(R.id.windspeed_layout).setVisibility(View.VISIBLE);
                                                }
                                            }

                                            // resetRuntime reads areaDetail.runtime, so the loaded
                                            // bean must carry one.
                                            resetRuntime();
                                            setAreaInfo();
                                            indoor_temp_tv.setText(areaDetailBean.temperature + "℃");
                                            indoor_humidity_tv.setText((null == areaDetailBean.humidity ? "" : areaDetailBean.humidity) + "%");
                                        }
                                );
                            }
                        });
                        // Queued once getAreaDetail returns; selects the day range and requests
                        // its trend.
                        requireActivity().runOnUiThread(() -> changeDateText(0));
                    }
            );
        }
    }

    /**
     * Redraws every room control from areaDetail. It is called after a load, after MQTT property
     * patches, and on an AreaDetailBean event, and does nothing while areaDetail is null.
     */
    private void setAreaInfo() {
        if (null != areaDetail) {
            if (null != areaDetail.tempSet) {
                // currentTemp follows the report even while the display is held, so a later failed
                // setTemp rolls back to the newest reported value.
                currentTemp = Float.parseFloat(areaDetail.tempSet.value);
                if (!onTouchDegressSeekBar && !isWaitDegressChange) {
                    refreshDegressProgress(currentTemp, false);
                    degress_tv.setText(getDegressValue(areaDetail.tempSet.value));
                    tempStep = Float.parseFloat(areaDetail.tempSet.step);
                }
            }
            resetRoomMode();
            resetRoomStatus();
            indoor_temp_tv.setText(areaDetail.temperature + "℃");
            indoor_humidity_tv.setText((null == areaDetail.humidity ? "" : areaDetail.humidity) + "%");

            if (null != areaDetail.windSpeedSet) {
                // Label used for autoWind when the list has no lowWind element.
                String lowText = "低速风";

                WindSpeedSetBean.Datatype.Element target = null;
                List<WindSpeedSetBean.Datatype.Element> elements = areaDetail.windSpeedSet.dataType.elements;
                // One pass finds the lowWind label and the element whose value equals the current
                // speed; if several elements match, the last one wins.
                for (WindSpeedSetBean.Datatype.Element element : elements) {
                    if (element.key.equals("lowWind")) {
                        lowText = element.text;
                    }
                    if (element.value.equals(areaDetail.windSpeedSet.value)) {
                        target = element;
                    }
                }
                if (target != null) {
                    // One unit covers lowWind, autoWind and any other key; medium is two units and
                    // high is three, so with unitWidth 300, highWind gives 900.
                    int rangeWidth = unitWidth;
                    //自动风按低速风显示
                    if ("autoWind".equals(target.key)) {
                        windspeed_progress_tv.setText(lowText);
                    } else {
                        if (target.key.equals("mediWind")) {
                            rangeWidth = unitWidth * 2;
                        } else if (target.key.equals("highWind")) {
                            rangeWidth = unitWidth * 3;
                        }
                        windspeed_progress_tv.setText(target.text);
                    }
                    ViewGroup.LayoutParams layoutParams = windspeed_progress.getLayoutParams();
                    layoutParams.width = rangeWidth;
                    windspeed_progress.setLayoutParams(layoutParams);
                }
            }
        }
    }

    /**
     * 改变房间开关图片
     */
    private void resetRoomStatus() {
        // The button shows on when switchValue equals switchTrueValue or is the literal "true",
        // and off otherwise. areaDetail must not be null.
        room_status_btn.setBackgroundResource((areaDetail.switchValue.equals(areaDetail.switchTrueValue) || areaDetail.switchValue.equals("true")) ? R.mipmap.btn_room_on : R.mipmap.btn_room_off);
    }

    /**
     * 改变房间模式图标和文字
     */
    private void resetRoomMode() {
        // The icon is chosen by substring, tested in order: heating, dehumidity, then ventilate,
        // with index 0 for anything else, cooling included. A key containing both heating and
        // ventilate gets the heating icon.
        if (null != areaDetail.mode) {
            //模式文字设置
            roomode_tv.setText(areaDetail.mode.text);
            //模式图片设置
            if (areaDetail.mode.key.contains("heating")) {
                roommode_img.setBackgroundResource(RalConstData.MODE_ICONS[1]);
            } else if (areaDetail.mode.key.contains("dehumidity")) {
                roommode_img.setBackgroundResource(RalConstData.MODE_ICONS[2]);
            } else if (areaDetail.mode.key.contains("ventilate")) {
                roommode_img.setBackgroundResource(RalConstData.MODE_ICONS[3]);
            } else {
                roommode_img.setBackgroundResource(RalConstData.MODE_ICONS[0]);
            }
        }
    }

    private void refreshTempTrend() {
        //串口版跳过这块
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)) {
            // Requests the range in type for this device. The reply reaches the chart only through
            // handler.
            BoxBiz.getTempTrend(requireActivity(), deviceId, type, (status, msg, list) -> {
                // An empty or null list posts nothing, so the chart keeps its previous data; nor
                // does a reply that comes after the views are gone.
                if (null != list && !list.isEmpty() && handler != null) {
                    // Passes the list to handleMessage on the handler's thread, where the axes are
                    // set and setData is called.
                    Message message = new Message();
                    message.obj = list;
                    handler.sendMessage(message);
                }
            });
        }
    }

    /**
     * Builds one filled, smoothed line with a dashed highlight and a marker that reads from list,
     * then hands it to the chart. values and list must be the same length and order, since point i
     * is drawn from list entry i.
     */
    public void setData(ArrayList<Entry> values, List<TempTendBean> list) {
        LineDataSet dataSet = new LineDataSet(values, "");
        dataSet.setDrawValues(false);
        //线条宽度
        dataSet.setLineWidth(1.5f);
        dataSet.setValueTextSize(10f);
        //坐标点颜色
        dataSet.setColor(Color.parseColor("#ff3c99ff"));
        dataSet.setCircleColor(Color.parseColor("#ff3c99ff"));
        //设置坐标点半径
        dataSet.setCircleRadius(3);
        //设置折线模式
        dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        //高亮线颜色
        dataSet.setHighlightEnabled(true);
        dataSet.setHighLightColor(Color.parseColor("#ff3c99ff"));
        // 开启虚线，长10f,间隔5f,偏移0f
        dataSet.enableDashedHighlightLine(10f, 5f, 0f);
        dataSet.setHighlightLineWidth(1);

        //设置线条下半部分颜色是否填充背景
        dataSet.setDrawFilled(true);

        dataSet.setFillColor(Color.parseColor("#ff3c99ff"));

        chart.getLegend().setEnabled(false);
        chart.setAutoScaleMinMaxEnabled(true);
        chart.setTouchEnabled(true);
        // 设置拖动
        chart.setDragEnabled(true);
        // 设置缩放
        chart.setScaleEnabled(true);
        chart.setPinchZoom(true);
        // 设置双击缩放
        chart.setDoubleTapToZoomEnabled(false);
        chart.setBackgroundColor(Color.TRANSPARENT);
        chart.getAxisRight().setEnabled(false);
        chart.getDescription().setEnabled(false);
        // Shows at most four x units at a time; longer series are reached by dragging.
        chart.setVisibleXRange(0, 4);

        XYMarkerView mv = new XYMarkerView(getContext(), chart.getDefaultValueFormatter(), list);
        // set the marker to the chart
        mv.setChartView(chart);
        chart.setMarker(mv);
        ArrayList<ILineDataSet> sets = new ArrayList<>();
        sets.add(dataSet);
        LineData data = new LineData(sets);
        try {
            // Errors while moving or setting the data are printed and swallowed, leaving the chart
            // as it was.
            chart.moveViewToX(data.getEntryCount());
            chart.setData(data);
            chart.invalidate();
        } catch (Exception e) {
            System.out.println("////////e2" + e.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_add:
                if (areaDetail != null) {
                    // Clamps at maxTemp: currentTemp 29.5 with step 1 and max 30 sends 30.
                    // currentTemp changes only when the reply succeeds, so taps made before the
                    // reply all step from the same base.
                    float temp = currentTemp + tempStep > maxTemp ? maxTemp : currentTemp + tempStep;
                    setTemp(temp);
                    refreshDegressProgress(temp, false);
                }
                break;
            case R.id.btn_reduce:
                if (areaDetail != null) {
                    // Clamps at minTemp in the same way: 16.5 minus 1 with min 16 sends 16.
                    float temp = currentTemp - tempStep < minTemp ? minTemp : currentTemp - tempStep;
                    setTemp(temp);
                    refreshDegressProgress(temp, false);
                }
                break;
            case R.id.close_btn:
                // Asks the host, through a local broadcast with action 0, to close this panel.
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(
                        new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", 0)
                );
                break;
            case R.id.room_status_btn:
                if (areaDetail != null) {
                    //串口版跳过这块
                    if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)) {
                        // Sends the opposite of the current state: switchFalseValue when
                        // switchValue equals switchTrueValue, otherwise switchTrueValue. On code 0
                        // the reply's boolean sets the new value; the button is redrawn in both
                        // cases.
                        BoxBiz.setPower(requireActivity(), areaDetail.deviceNo, App.selectBoxDeviceNo,
                                areaDetail.switchValue.equals(areaDetail.switchTrueValue) ? areaDetail.switchFalseValue : areaDetail.switchTrueValue,
                                (code, msg, aBoolean) -> {
                                    if (code == 0) {
                                        areaDetail.switchValue = aBoolean ? areaDetail.switchTrueValue : areaDetail.switchFalseValue;
                                    } else {
                                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                                    }
                                    resetRoomStatus();
                                }
                        );
                    }
                }
                break;
            case R.id.roommode_layout:
                // The mode picker opens only in a heating mode that has a non-empty modeEleList;
                // otherwise the tap does nothing.
                if (areaDetail == null || areaDetail.mode == null || !areaDetail.mode.key.contains("heating")) {
                    return;
                }
                if (areaDetail.modeEleList == null || areaDetail.modeEleList.isEmpty()) {
                    return;
                }
                cover_view.setVisibility(View.VISIBLE);
                MoreModePop pop = new MoreModePop(requireActivity(), areaDetail.modeEleList, areaDetail.mode);
                pop.setModeSelectListener((selectedMode) -> {
                    // The local mode and icon change before setMode replies, and an error reply
                    // only shows a toast, so the new mode stays on screen either way.
                    areaDetail.mode = selectedMode;
                    setMode();
                    resetRoomMode();
                });
                pop.showAsDropDown(view, Utils.dip2px(requireActivity(), 60), 0);
                pop.setOnDismissListener(() -> cover_view.setVisibility(View.GONE));
                break;
            case R.id.runtime_tv:
                if (areaDetail == null) {
                    break;
                }
                // The dialog starts from the first schedule entry, or from 00:00 to 23:59 when
                // there is none.
                String stime, etime;
                if (!areaDetail.runtime.list.isEmpty()) {
                    Map<String, String> map = areaDetail.runtime.list.get(0);
                    stime = map.get("startTime");
                    etime = map.get("endTime");
                } else {
                    stime = "00:00";
                    etime = "23:59";
                }
                runtimeDialog = new RuntimeDialog(requireActivity())
                        .setStime(stime).setEtime(etime).setSwitch(areaDetail.runtime.enable)
                        .setClickListener((start, end, status) -> {
                            // On success, the first entry is overwritten, or one is added when the
                            // list is empty, and the enable flag is stored. On failure, only the
                            // icon is redrawn from the unchanged state and a toast is shown.
                            BoxBiz.setRuntime(requireActivity(), areaDetail.deviceNo, status, start, end, (code, msg, data) -> {
                                if (code == 0) {
                                    if (areaDetail.runtime.list.isEmpty()) {
                                        Map<String, String> map = new HashMap<>();
                                        map.put("startTime", start);
                                        map.put("endTime", end);
                                        areaDetail.runtime.list.add(map);
                                    } else {
                                        Map<String, String> map = areaDetail.runtime.list.get(0);
                                        map.put("startTime", start);
                                        map.put("endTime", end);
                                    }
                                    areaDetail.runtime.enable = status;
                                    resetRuntime();
                                } else {
                                    resetRuntime();
                                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                                }
                            });
                        });
                runtimeDialog.show();
                // Clearing the field on dismiss stops MQTT runtime replies from updating a closed
                // dialog.
                runtimeDialog.setOnDismissListener(dialog -> runtimeDialog = null);
                break;
            case R.id.temp_day:
                changeDateText(0);
                break;
            case R.id.temp_month:
                changeDateText(1);
                break;
            case R.id.temp_year:
                changeDateText(2);
                break;
        }
    }

    /**
     * Stores the range, requests its trend, and highlights only the label for the selected range.
     */
    private void changeDateText(int type) {
        this.type = type;
        refreshTempTrend();
        temp_year.setTextColor(Color.parseColor(2 == type ? "#0079FF" : "#242C38"));
        temp_month.setTextColor(Color.parseColor(1 == type ? "#0079FF" : "#242C38"));
        temp_day.setTextColor(Color.parseColor(0 == type ? "#0079FF" : "#242C38"));
    }

    private void resetRuntime() {
        // The icon reflects runtime.enable; areaDetail and its runtime must not be null.
        findViewById(R.id.runtime_tv).setBackgroundResource(areaDetail.runtime.enable ? R.mipmap.icon_detail_runtime_on : R.mipmap.icon_detail_runtime_off);
    }

    /**
     * With fromUser false the thumb is moved to (int) temp - minTemp, so 24.5 with minTemp 16
     * gives progress 8. The text shows areaDetail.getTempByUnit(temp), so areaDetail must not be
     * null, and the custom progress view copies the seekbar's progress.
     */
    private void refreshDegressProgress(float temp, boolean fromUser) {
        if (!fromUser) {
            degree_seekbar.setProgress((int) temp - minTemp);
        }
        degress_tv.setText(getDegressValue(this.areaDetail.getTempByUnit(temp)));
        degreeProgress_view.setCurrentCount(degree_seekbar.getProgress());

        refreshDegreeTextPosition();
    }

    private void refreshDegreeTextPosition() {
        degree_text.setText(degress_tv.getText() + "℃");
        // Posted so that the view widths are measured before use. With a 700 px seekbar starting
        // at 0 and max 14, each step is 50 px; progress 8 with a 60 px label puts the label at x =
        // 370, centred over the thumb.
        degree_text.post(() -> {
            float unitLen = (float) (degree_seekbar.getRight() - degree_seekbar.getLeft()) / degree_seekbar.getMax();
            float wid = degree_text.getRight() - degree_text.getLeft();
            degree_text.setX(degree_seekbar.getLeft() + unitLen * degree_seekbar.getProgress() - wid / 2f);
        });
    }

    /**
     * 去除尾部".0"
     */
    private String getDegressValue(String value) {
        // "24.0" becomes "24"; "24.5" is returned unchanged.
        return value.endsWith(".0") ? value.replace(".0", "") : value;
    }

    private void setTemp(float temp) {
        // Set before sending so that setAreaInfo holds the display until the reply; the callback
        // clears it.
        isWaitDegressChange = true;
        //串口版跳过这块
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)) {
            BoxBiz.setTemp(requireActivity(), areaDetail.deviceNo, App.selectBoxDeviceNo, this.areaDetail.getTempByUnit(temp),
                    (code, msg, tempSetBean) -> {
                        isWaitDegressChange = false;
                        if (code != 0) {
                            // On failure the display, seekbar included, returns to the last
                            // confirmed temperature.
                            refreshDegressProgress(currentTemp, false);
                            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                        } else {
                            // Only a successful reply makes temp the new base for the plus and
                            // minus buttons.
                            currentTemp = temp;
                        }
                    }
            );
        }
    }

    private void setMode() {
        //串口版跳过这块
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)) {
            // Sends areaDetail.mode.value, which the mode popup has already replaced; an error
            // shows a toast and nothing is undone.
            BoxBiz.setMode(requireActivity(), areaDetail.deviceNo, App.selectBoxDeviceNo, this.areaDetail.mode.value,
                    (code, msg, areaMode) -> {
                        if (code != 0) {
                            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                        }
                    }
            );
        }
    }

    private void setWindSpeed(String windSpeed) {
        // Does nothing when the value equals the current speed. A successful reply does not update
        // windSpeedSet.value here; that happens when a windSpeedSet MQTT report arrives.
        if (areaDetail.windSpeedSet.value.equals(windSpeed)) {
            return;
        }
        //串口版跳过这块
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)) {
            BoxBiz.setWindSpeed(requireActivity(), areaDetail.deviceNo, App.selectBoxDeviceNo, windSpeed,
                    (code, msg, windSpeedSetBean) -> {
                        if (code != 0) {
                            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                        }
                    }
            );
        }

    }

    /**
     * Runs on an EventBus background thread. Property write replies and reports for this room
     * patch areaDetail and then redraw on the UI thread; runtime replies replace the schedule. Any
     * exception is printed and ends handling of that message.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(MqttMsgEvent event) {
        try {
            if (null != event.getData()) {
                MQTTMsgBean msgBean = (MQTTMsgBean) event.getData();
                if (msgBean.topic.endsWith("/properties/write/reply") || msgBean.topic.endsWith("/properties/report")) {
                    if (msgBean.deviceId.equals(areaDetail.deviceNo) && msgBean.properties != null) {
                        System.out.println("roomDetailActivity onMessageEvent");
                        // A key counts as present only when its value is non-null and its string
                        // form is not empty. The switch value must be a Boolean for the cast
                        // below.
                        if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("switch") == null ? "" : msgBean.properties.get("switch")))) {
                            areaDetail.switchValue = (boolean) msgBean.properties.get("switch") ? areaDetail.switchTrueValue : areaDetail.switchFalseValue;
                            requireActivity().runOnUiThread(() -> {
                                resetRoomStatus();
                            });
                        }
                        if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("mode") == null ? "" : msgBean.properties.get("mode")))) {
                            // The mode is looked up by its string form in modeEleMap.
                            areaDetail.mode = areaDetail.modeEleMap.get(String.valueOf(msgBean.properties.get("mode")));
                        }
                        if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("temperature") == null ? "" : msgBean.properties.get("temperature")))) {
                            areaDetail.temperature = String.valueOf(msgBean.properties.get("temperature"));
                        }
                        if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("humidity") == null ? "" : msgBean.properties.get("humidity")))) {
                            areaDetail.humidity = String.valueOf(msgBean.properties.get("humidity"));
                        }
                        // These keys are applied in order, so a later key overrides an earlier
                        // one: in a heating mode, tempSet 24 followed by heTempSet 26 leaves 26.
                        // coTempSet applies only in a refrigeration mode and heTempSet only in a
                        // heating mode.
                        if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("tempSet") == null ? "" : msgBean.properties.get("tempSet")))) {
                            areaDetail.tempSet.value = String.valueOf(msgBean.properties.get("tempSet"));
                        }
                        if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("coTempSet") == null ? "" : msgBean.properties.get("coTempSet")))) {
                            if (areaDetail.mode.key.contains("refrigeration")) {
                                areaDetail.tempSet.value = String.valueOf(msgBean.properties.get("coTempSet"));
                            }
                        }
                        if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("heTempSet")==null?"":msgBean.properties.get("heTempSet")))) {
                            if(areaDetail.mode.key.contains("heating")){
                                areaDetail.tempSet.value = String.valueOf(msgBean.properties.get("heTempSet"));
                            }
                        }
                        // The step changes only for a positive integer. A missing key counts as
                        // "0", and a non-integer such as "0.5" throws, which skips the wind speed
                        // update and the redraw below.
                        if (Integer.parseInt(String.valueOf(msgBean.properties.get("tempConOffset") == null ? "0" : msgBean.properties.get("tempConOffset"))) > 0) {
                            areaDetail.tempSet.step = String.valueOf(msgBean.properties.get("tempConOffset"));
                        }
                        if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("windSpeedSet") != null ? msgBean.properties.get("windSpeedSet") : ""))) {
                            areaDetail.windSpeedSet.value = String.valueOf(msgBean.properties.get("windSpeedSet"));
                        }
                        // One redraw after all patches, so the setpoint, mode, switch and fan bar
                        // come from the same message.
                        requireActivity().runOnUiThread(
                                () -> setAreaInfo()
                        );
                    }
                } else if (msgBean.topic.endsWith("/others/reply") && msgBean.type.equals("deviceRuntimeSet")
                                && msgBean.content.deviceId.equals(areaDetail.deviceNo)) {
                    // The schedule list is rebuilt, mapping each entry's start and end keys to
                    // startTime and endTime; any other key is ignored.
                    areaDetail.runtime.enable = msgBean.content.enable;
                    areaDetail.runtime.list.clear();
                    for (LinkedTreeMap<String, Object> map : msgBean.content.list) {
                        Map<String, String> timemap = new HashMap<>();
                        for (String key : map.keySet()) {
                            if (key.equals("start")) {
                                timemap.put("startTime", (String) map.get(key));
                            }
                            if (key.equals("end")) {
                                timemap.put("endTime", (String) map.get(key));
                            }
                        }
                        areaDetail.runtime.list.add(timemap);
                    }

                    requireActivity().runOnUiThread(() -> {
                        resetRuntime();
                        // An open dialog is refreshed from the first entry; when the new list is
                        // empty, the dialog keeps its current content.
                        if (runtimeDialog != null) {
                            if (!areaDetail.runtime.list.isEmpty()) {
                                Map<String, String> map = areaDetail.runtime.list.get(0);
                                String stime = map.get("startTime");
                                String etime = map.get("endTime");
                                runtimeDialog.updateContent(stime, etime, areaDetail.runtime.enable);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(StringEvent event) {
        // On reconnect the room is reloaded with a full refreshData.
        if (event.getTitle().equals(StringEvent.RECONNECT)) {
            try {
                refreshData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getContentView() {
        // Layout inflated for this fragment.
        return R.layout.room_detail_layout;
    }

    /**
     * Runs on the main thread and replaces areaDetail wholesale. Unlike refreshData, it leaves
     * minTemp, maxTemp and the seekbar range as they were.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AreaDetailBean areaDetailBean) {
        areaDetail = areaDetailBean;
        title_tv.setText(areaDetailBean.name);
        resetRoomStatus();
        setAreaInfo();
    }
}
