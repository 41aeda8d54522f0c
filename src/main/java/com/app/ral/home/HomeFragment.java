/*
 * Shows and controls the state of the selected box device on a home screen. The screen has weather
 * and notice banners, air-quality readings, an operating-mode grid, a fan-speed slider with a
 * spinning fan icon, two scene toggles, a runtime schedule dialog and energy-chart date tabs.
 * onViewCreated sizes and wires the views, registers with EventBus and ends with refreshData,
 * which either fetches state through BoxBiz on a worker thread or reuses the state given to the
 * constructor, then repaints from one SystemStateBean. That bean, held in systemState, is shared
 * by the mode, scene, fan-speed and runtime handlers: commands go out through BoxBiz and are
 * repainted from it on failure, while MQTT messages and posted events overwrite parts of it. When
 * the "switch_serial" preference is true, refreshData, the weather and notice requests, scene
 * changes and seek-bar speed changes skip their network calls, and the runtime, more-box and
 * message icons are hidden.
 */
package com.app.ral.home;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.models.AirQualityBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.models.WeatherBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.devlib.views.ShapeTextview;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.home.adapter.AirQualityAdapter;
import com.app.ral.home.adapter.ModeAdapter;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.MoreBoxDialog;
import com.app.ral.views.charts.BarView;
import com.app.ral.views.dialogs.RuntimeDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.elvishew.xlog.XLog;
import com.google.gson.internal.LinkedTreeMap;
import com.jalnedex.edgehvac.core.server.thread.BlockedThreadPool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends BaseFragment {
    private ImageView temp_img;
    private TextView weather_tv,weather_desc_tv;
    private TextView local_tv, pm_tv, humidity_tv, air_tv, notice_tv,air_empty,windspeed_tv;
    private RecyclerView mode_listview;
    private ModeAdapter modeAdapter;
    private AirQualityAdapter qualityAdapter;
    private SeekBar windspeed_seekbar;

    private ImageView intelligent_img,leave_home_img;
    private ShapeTextview tv_year,tv_month,tv_day;
    private BarView bar_view;

    private ImageView windspeed_img;

    /**
     * Unselected tint for the year/month/day tabs; changeEnergyMonitorDate gives the chosen tab
     * dateSelColor and the other two this color.
     */
    private final int dateDefColor = Color.parseColor("#949494");
    private final int dateSelColor = Color.parseColor("#007AFF");
    /**
     * Last known device state, read and patched by the click, BoxBiz callback and EventBus
     * handlers. It stays null until a state arrives, unless the one-argument constructor supplied
     * it.
     */
    private SystemStateBean systemState;
    /**
     * Each dialog field holds at most one open instance: the opener dismisses the old one before
     * creating a new one, and onDestroy dismisses whatever is left.
     */
    private RightDialogFragment noticeDialog;
    private MoreBoxDialog boxDialog;
    private RuntimeDialog runtimeDialog;




    /**
     * The framework recreates fragments through this no-argument constructor, so a recreated
     * instance starts with systemState null and depends on refreshData or an event to fill it.
     */
    public HomeFragment(){
    }
    
    /**
     * Used when the caller already holds a state. In "switch_serial" mode this is the only source
     * refreshData() draws from.
     */
    public HomeFragment(SystemStateBean systemState){
        this.systemState = systemState;
    }
    @Override
    public int getContentView() {
        return R.layout.home_layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stays registered from the first view until onDestroy, across recreated views.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        ImageView logo_img = getView(R.id.logo_img);
        logo_img.getLayoutParams().width = getViewWidth(272);
        logo_img.getLayoutParams().height = getViewHeight(90);
        // The logo URL comes from the "appLogo" preference. When it is empty the bundled icon is
        // loaded; otherwise the URL is loaded at the view's own computed size, with the bundled
        // icon as the error fallback.
        String imgUrl = SharedPrefUtils.obtainData(getActivity(),"appLogo",null);
        if (TextUtils.isEmpty(imgUrl)) {
            Glide.with(requireActivity())
                    .load(R.mipmap.icon_logo)
                    .into(logo_img);
        } else {
            Glide.with(requireActivity())
                    .load(imgUrl)
                    .error(R.mipmap.icon_logo)
                    .override(getViewWidth(272), getViewHeight(90))
                    .into(logo_img);
        }

        weather_tv = getView(R.id.weather_tv);
        weather_desc_tv = getView(R.id.weather_desc_tv);
        temp_img = getView(R.id.temp_img);
        local_tv = getView(R.id.local_tv);
        humidity_tv = getView(R.id.humidity_tv);
        pm_tv = getView(R.id.pm_tv);
        air_tv = getView(R.id.air_tv);
        notice_tv = getView(R.id.notice_tv);

        getView(R.id.notice_layout).getLayoutParams().height = getViewHeight(74);
        ImageView bg_img = getView(R.id.bg_img);
        Glide.with(requireActivity())
                .load(R.mipmap.bg_main)
                .transform(new CenterCrop(),new RoundedCorners((int) Utils.dip2px(requireActivity(), 10)))
                .into(bg_img);

        getView(R.id.energy_monitor_layout).getLayoutParams().width = getViewWidth(677);
        View air_layout = getView(R.id.air_layout);
        View device_info_lauout = getView(R.id.device_info_lauout);
        // The chained assignment gives the mode panel and the device-info panel the same height,
        // and the next line does the same for the widths of the air and device-info panels.
        getView(R.id.intelligent_mode_layout).getLayoutParams().height = device_info_lauout.getLayoutParams().height = getViewHeight(206);
        air_layout.getLayoutParams().width = device_info_lauout.getLayoutParams().width = getViewWidth(750);


        mode_listview = getView(R.id.mode_listview);
        RecyclerView airinfo_listview = getView(R.id.airinfo_listview);
        View windspeed_layout = getView(R.id.windspeed_layout);
        windspeed_layout.getLayoutParams().width = getViewWidth(189);
        ((RelativeLayout.LayoutParams)windspeed_layout.getLayoutParams()).bottomMargin=getViewHeight(220);


        mode_listview.getLayoutParams().width = getViewWidth(820);
        RecyclerViewLayout.setRecyclerViewGrid(getActivity(), mode_listview, 2);
        modeAdapter = new ModeAdapter(getActivity());
        mode_listview.setAdapter(modeAdapter);

        
        // Spacing for the two-column mode grid. Even positions (the left column) get a 10dp right
        // gap, and every position except the last two gets a 15dp bottom gap. With 6 modes,
        // positions 0–3 get the bottom gap and 4 and 5 do not, so the last row sits flush.
        mode_listview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int pos = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
                outRect.right = pos  % 2 == 0 ? (int) Utils.dip2px(requireActivity(), 10) : 0;
                outRect.bottom = pos  < modeAdapter.getItemCount() - 2 ? (int) Utils.dip2px(requireActivity(), 15) : 0;
            }
        });
        windspeed_tv = getView(R.id.windspeed_tv);
        // Start at text index 0 until real state arrives through resetWindSpeed.
        windspeed_tv.setText(RalConstData.WIND_SPEED_TEXT.get(0));
        windspeed_img =getView(R.id.windspeed_img);
        windspeed_img .startAnimation(initAnim());
        air_empty = getView(R.id.air_empty);

        windspeed_seekbar = getView(R.id.windspeed_seekbar);
        windspeed_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags send a command. resetWindSpeed moves the bar with setProgress,
                // and without this guard that programmatic move would echo back to the device.
                if (fromUser) {
                    if (!SharedPrefUtils.obtainBooleanData(getContext(),"switch_serial",false)) {
                        // The bar position is the index into WIND_SPEED_VALUE/WIND_SPEED_TEXT. On
                        // success the rotation period becomes (3 - progress) seconds, so progress
                        // 0 gives 3000 ms and progress 2 gives 1000 ms, and a higher speed spins
                        // faster. On failure the bar and label snap back to the stored fanSpeed.
                        BoxBiz.changeWindSpeed(getActivity(), App.selectBoxDeviceNo, RalConstData.WIND_SPEED_VALUE.get(progress), (code, msg, data) -> {
                            if (code == 0) {
                                windspeed_tv.setText(RalConstData.WIND_SPEED_TEXT.get(progress));
                                if (windspeed_img.getAnimation() != null)
                                    windspeed_img.getAnimation().setDuration((3 - progress) * 1000);
                            } else {
                                resetWindSpeed(systemState.fanSpeed);
                                Toast.makeText(getContext(),msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        View seekBarContainer = getView(R.id.seekBarContainer);
        // Returning the SeekBar's own result makes the larger container consume exactly the
        // touches the bar consumes, so drags anywhere in it move the bar.
        seekBarContainer.setOnTouchListener((v, event) -> {
            // 将触摸事件转发给SeekBar
            return windspeed_seekbar.onTouchEvent(event);
        });


        airinfo_listview.setNestedScrollingEnabled(false);
        RecyclerViewLayout.setRecyclerViewGrid(getActivity(), airinfo_listview, 2);
        qualityAdapter = new AirQualityAdapter(getActivity(), airinfo_listview);
        airinfo_listview.setAdapter(qualityAdapter);


        getView(R.id.intelligent_mode).getLayoutParams().width = getViewWidth(405);
        getView(R.id.leave_home_mode).getLayoutParams().width = getViewWidth(405);
        getView(R.id.intelligent_mode_line).getLayoutParams().width = getViewWidth(20);
        intelligent_img = getView(R.id.intelligent_img);
        leave_home_img = getView(R.id.leave_home_img);
        intelligent_img.getLayoutParams().width=leave_home_img.getLayoutParams().width = getViewWidth(108);
        intelligent_img.getLayoutParams().height=leave_home_img.getLayoutParams().height = getViewHeight(50);
        // These views route to onClick, which switches on the view id.
        getView(R.id.intelligent_mode).setOnClickListener(this);
        getView(R.id.leave_home_mode).setOnClickListener(this);
        getView(R.id.runtime_img).setOnClickListener(this);

        bar_view=getView(R.id.bar_view);
        tv_year=getView(R.id.tv_year);
        tv_month=getView(R.id.tv_month);
        tv_day=getView(R.id.tv_day);

        tv_year.setOnClickListener(this);
        tv_month.setOnClickListener(this);
        tv_day.setOnClickListener(this);

        // The notice dialog is a RightDialogFragment told which class to show through the
        // "fragment_path" argument, and it is attached to this fragment's child manager so it
        // belongs to this fragment.
        getView(R.id.msg_img).setOnClickListener(v->{
            if(noticeDialog!=null){
                noticeDialog.dismiss();
                noticeDialog =null;
            }
            noticeDialog = new RightDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("fragment_path", "com.app.ral.notice.NoticeActivity");
            noticeDialog.setArguments(bundle);
            noticeDialog.show(getChildFragmentManager(), "noticeDialog");
        });
        
        getView(R.id.morebox_img).setOnClickListener(v->{
            if(boxDialog!=null){
                boxDialog.dismiss();
                boxDialog =null;
            }
            boxDialog = new MoreBoxDialog(getActivity());
            boxDialog.show();
        });

        // Must run after bar_view is assigned above, because the gap between the scale lines is
        // derived from it.
        setLeftDegressLine();

        // The runtime, more-box and message entries start network features, so they are shown only
        // when "switch_serial" is off.
        if (!SharedPrefUtils.obtainBooleanData(getContext(),"switch_serial",false)) {
            getView(R.id.runtime_img).setVisibility(View.VISIBLE);
            getView(R.id.morebox_img).setVisibility(View.VISIBLE);
            getView(R.id.msg_img).setVisibility(View.VISIBLE);
        } else {
            getView(R.id.runtime_img).setVisibility(View.GONE);
            getView(R.id.morebox_img).setVisibility(View.GONE);
            getView(R.id.msg_img).setVisibility(View.GONE);
        }

        // Runs last, because it writes into every view and adapter set up above.
        refreshData();
    }


    /**
     * A full turn about the view's center at constant speed, 3000 ms per turn, repeating without
     * end (-1). A fresh instance is made for each start, and resetWindSpeed and the seek bar later
     * shorten its duration in place.
     */
    private RotateAnimation initAnim(){
        RotateAnimation  rotate = new RotateAnimation(0, 360,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        rotate.setInterpolator(lin);
        rotate.setDuration(3000);
        rotate.setRepeatCount(-1);
        rotate.setStartOffset(10);
        return rotate;
    }

    /**
     * Sets the top margin of every child of the scale-line column except the first to one fifth of
     * Utils.getSize(bar_view, 1). The first child keeps its own margin, so the lines after it are
     * spaced evenly against the chart.
     */
    private void setLeftDegressLine(){
        LinearLayout leftDegress_line = getView(R.id.leftDegress_line);
        int height = Utils.getSize(bar_view,1)/5;
        for (int i = 1; i < leftDegress_line.getChildCount(); i++) {
            View childAt = leftDegress_line.getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) childAt.getLayoutParams();
            lp.topMargin =  height;
        }
    }


    /**
     * Fills the weather block from BoxBiz.getWeather, including the condition icon. A null bean
     * leaves the previous text in place. The WeatherBean event handler below writes the same text
     * fields but not the icon.
     */
    public void refreshWeather() {
        if(!SharedPrefUtils.obtainBooleanData(getContext(),"switch_serial",false)) {
            BoxBiz.getWeather(getActivity(), (code, msg, weatherBean) -> {
                if (weatherBean != null) {
                    weather_tv.setText(weatherBean.temp + "°");
                    weather_desc_tv.setText(weatherBean.condition);
                    Glide.with(requireActivity())
                            .load(weatherBean.icon)
                            .into(temp_img);
                    local_tv.setText(weatherBean.province + "·" + weatherBean.city);
                    humidity_tv.setText(weatherBean.humidity + "%");
                    pm_tv.setText(weatherBean.pm25 + "μg/m³");
                    air_tv.setText(weatherBean.aqiLevel);
                }

            });

        }
    }
    /**
     * Requests notice list page 1 and shows only the first item's content. setSelected(true) is
     * what lets a marquee-style TextView start scrolling; an empty or null list keeps the old
     * text.
     */
    private void refreshNotice(){
        if(!SharedPrefUtils.obtainBooleanData(getContext(),"switch_serial",false)) {
            BoxBiz.getNoticeList(getActivity(), 1, (code, msg, data) -> {
                if (data != null && !data.isEmpty()) {
                    notice_tv.setText(data.get(0).content);
                    notice_tv.setSelected(true);
                }
            });
        }
    }

    /**
     * In network mode the request is submitted to the blocking pool, and the callback hops back
     * with runOnUiThread, since refreshData(SystemStateBean) touches views. A null state from the
     * callback is dropped here. In serial mode the stored systemState is repainted, and a null
     * stored state is logged and ignored by the overload.
     */
    public void refreshData() {
        if (!SharedPrefUtils.obtainBooleanData(getContext(),"switch_serial",false)) {
            BlockedThreadPool.getBlockedThreadPool().submit(() -> {
                BoxBiz.getSystemState(getActivity(), App.selectBoxDeviceNo, (code, msg, systemState) -> {
                    if (systemState != null) {
                        requireActivity().runOnUiThread(() -> refreshData(systemState));
                    }
                });
            });
        } else {
            refreshData(systemState);
        }
    }

    /**
     * Repaints the whole screen from one state. It asks for the app theme (network mode only),
     * reloads weather and notice, replaces the stored state, updates the air-quality list and its
     * empty label, the mode selection and fan animation, the scene toggles, the fan speed and the
     * runtime icon. The stored state must be replaced before resetRuntime, which reads the field
     * rather than the argument.
     */
    public void refreshData(SystemStateBean systemState) {
        if (systemState == null) {
            XLog.e("refreshData failure, exception->systemState = null");
            return;
        }
        System.out.println("homeFragment refreshData");
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)) {
            SystemBiz.getAppTheme(getActivity(), App.selectBoxDeviceNo);
        }

        refreshWeather();
        refreshNotice();
        this.systemState = systemState;
        if (systemState.airQualitys != null) {
            qualityAdapter.setList(systemState.airQualitys);
        }
        // The "empty" label shows for both a null list and an empty one; a null list also leaves
        // the adapter's previous items untouched.
        air_empty.setVisibility(systemState.airQualitys == null || systemState.airQualitys.size() == 0 ? View.VISIBLE : View.GONE);
        // mode
        if (systemState.systemSwitch) {
            //有选择模式
            modeAdapter.setSelectModeIndex(RalConstData.MODE_KEYS.indexOf(systemState.mode));
            scrollModeListview();
            windspeed_img.startAnimation(initAnim());
        } else {
            // Index -1 marks no mode as selected. Setting the repeat count to 0 lets the fan
            // finish its current turn and stop, rather than cutting it mid-rotation.
            modeAdapter.setSelectModeIndex(-1);
            if (windspeed_img.getAnimation() != null)
                windspeed_img.getAnimation().setRepeatCount(0);
        }

        resetScene(systemState.scene);
        // 风速
        resetWindSpeed(systemState.fanSpeed);

        resetRuntime();
    }

    /**
     * Posted so the scroll runs after the grid has laid out its items. It scrolls to whatever
     * index the adapter now holds as selected.
     */
    private void scrollModeListview() {
        mode_listview.post(()-> {
            Objects.requireNonNull(mode_listview.getLayoutManager()).scrollToPosition(modeAdapter.getSelectModeIndex());
        });
    }

    /**
     * Exactly one toggle lights for "default" or "leaveHome"; any other scene, including null,
     * shows both off.
     */
    private void resetScene(String scene) {
        intelligent_img.setBackgroundResource("default".equals(scene) ? R.mipmap.intelligent_mode_on : R.mipmap.intelligent_mode_off);
        leave_home_img.setBackgroundResource("leaveHome".equals(scene) ? R.mipmap.intelligent_mode_on : R.mipmap.intelligent_mode_off);
    }

    /**
     * The "s"-prefixed device values share a slider position with their plain forms. For example
     * "sHighWind" is looked up as "highWind", and if that is at index 2 the bar moves to 2 and the
     * fan turns once per 1000 ms. Values not in WIND_SPEED_VALUE, or at index 3 or above, leave
     * the bar, label and animation as they are.
     */
    private void resetWindSpeed(String fanSpeed) {
        if ("sLowWind".equals(fanSpeed)) {
            fanSpeed = "lowWind";
        } else if ("sHighWind".equals(fanSpeed)) {
            fanSpeed = "highWind";
        }
        int index = RalConstData.WIND_SPEED_VALUE.indexOf(fanSpeed);
        if (index >= 0 && index < 3) {
            windspeed_seekbar.setProgress(index);
            windspeed_tv.setText(RalConstData.WIND_SPEED_TEXT.get(index));
            if (windspeed_img.getAnimation() != null)
                windspeed_img.getAnimation().setDuration((3-index) * 1000);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.intelligent_mode://智能模式
                changeScene("default");
                break;
            case R.id.leave_home_mode://离家模式
                changeScene("leaveHome");
                break;
            case R.id.runtime_img://运行时间
                // Nothing to show until the first state has arrived.
                if (systemState == null) {
                    break;
                }
                // With no schedule entry yet, the dialog opens on the full day 00:00–23:59;
                // otherwise it opens on the first entry's times.
                String stime,etime;
                if (systemState.runtime.list.isEmpty()) {
                    stime = "00:00";
                    etime = "23:59";
                } else {
                    Map<String, String> runtime = systemState.runtime.list.get(0);
                    stime = runtime.get("startTime");
                    etime = runtime.get("endTime");
                }
                // On a confirmed save, the local state is patched only after the device accepts it
                // (code 0): the first entry is created or overwritten and the enable flag copied,
                // then the icon is redrawn. A failed save leaves state and icon unchanged.
                runtimeDialog = new RuntimeDialog(requireActivity()).setStime(stime).setEtime(etime).setSwitch(systemState.runtime.enable).setClickListener((s, e, status) -> {
                    BoxBiz.setRuntime(getActivity(), App.selectBoxDeviceNo, status, s, e, (code, msg, data) -> {
                        if (code == 0) {
                            if (systemState.runtime.list.isEmpty()) {
                                Map<String, String> entity = new HashMap<>();
                                entity.put("startTime", s);
                                entity.put("endTime", e);
                                systemState.runtime.list.add(entity);
                            } else {
                                Map<String, String> entity = systemState.runtime.list.get(0);
                                entity.put("startTime", s);
                                entity.put("endTime", e);
                            }
                            systemState.runtime.enable = status;
                            resetRuntime();
                        }
                    });
                });
                runtimeDialog.show();
                // Clearing the field on dismiss keeps the MQTT runtime handler from updating a
                // dialog that is no longer shown.
                runtimeDialog.setOnDismissListener(dialog -> {
                    runtimeDialog = null;
                });
                break;
            case R.id.tv_year://按年
                changeEnergyMonitorDate(0);
                break;
            case R.id.tv_month://按月
                changeEnergyMonitorDate(1);
                break;
            case R.id.tv_day://按日
                changeEnergyMonitorDate(2);
                break;
        }
    }

    /**
     * Reads systemState directly, so every caller runs it only once a state is stored.
     */
    private void resetRuntime() {
        getView(R.id.runtime_img).setBackgroundResource(systemState.runtime.enable ? R.mipmap.icon_runtime_on : R.mipmap.icon_runtime_off);
    }

    /**
     * Updates the grid and fan animation before the request returns. A null mode means "keep the
     * stored mode". On failure the selection reverts to systemState.mode. On success the stored
     * mode is not changed here; the systemstate sync branch of onMessageEvent is where it is
     * overwritten.
     */
    public void changeMode(String mode, Boolean aswitch) {
        if (aswitch) {
            modeAdapter.setSelectModeIndex(RalConstData.MODE_KEYS.indexOf(mode == null ? systemState.mode : mode));
            scrollModeListview();
            //动画效果
            windspeed_img.startAnimation(initAnim());
        } else {
            modeAdapter.setSelectModeIndex(-1);
            if (windspeed_img.getAnimation() != null)
                windspeed_img.getAnimation().setRepeatCount(0);
        }
        BoxBiz.changeMode(getContext(), App.selectBoxDeviceNo, mode == null ? systemState.mode : mode, aswitch, (code, msg, data) -> {
            if (code != 0) {
                modeAdapter.setSelectModeIndex(RalConstData.MODE_KEYS.indexOf(systemState.mode));
                scrollModeListview();
                Toast.makeText(getContext(),msg, Toast.LENGTH_LONG).show();
            }

        });

    }
    
    /**
     * 切换全年/本月/本日的样式
     */
    private void changeEnergyMonitorDate(int index){
        tv_year.setBgStyle(0,0,(int) Utils.dip2px(requireActivity(), 1), 0==index?dateSelColor : dateDefColor);
        tv_year.setTextColor(0==index?dateSelColor : dateDefColor);
        tv_month.setBgStyle(0,0,(int) Utils.dip2px(requireActivity(), 1), 1==index?dateSelColor : dateDefColor);
        tv_month.setTextColor(1==index?dateSelColor : dateDefColor);
        tv_day.setBgStyle(0,0,(int) Utils.dip2px(requireActivity(), 1), 2==index?dateSelColor : dateDefColor);
        tv_day.setTextColor(2==index?dateSelColor : dateDefColor);
    }

    /**
     * Unlike the seek bar path, this sends regardless of "switch_serial" and does not move the bar
     * on success; only the label and rotation speed change. On failure resetWindSpeed restores all
     * three from the stored fanSpeed.
     */
    public void changeWindSpeed(int windSpeedIndex) {
        BoxBiz.changeWindSpeed(getActivity(), App.selectBoxDeviceNo, RalConstData.WIND_SPEED_VALUE.get(windSpeedIndex), (code, msg, data) -> {
            if (code == 0) {
                windspeed_tv.setText(RalConstData.WIND_SPEED_TEXT.get(windSpeedIndex));
                if (windspeed_img.getAnimation() != null)
                    windspeed_img.getAnimation().setDuration((3-windSpeedIndex) * 1000);
            } else {
                resetWindSpeed(systemState.fanSpeed);
                Toast.makeText(getContext(),msg, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * The toggles are repainted only after the reply: on success the new scene is stored first and
     * drawn from state; on failure the stored scene is redrawn and the device message is shown.
     */
    public void changeScene(final String scene) {
        if (!SharedPrefUtils.obtainBooleanData(getContext(),"switch_serial",false)) {
            BoxBiz.changeScene(getActivity(), App.selectBoxDeviceNo, scene, (code, msg, data) -> {
                if (code == 0) {
                    systemState.scene = scene;
                    resetScene(systemState.scene);
                } else {
                    resetScene(systemState.scene);
                    Toast.makeText(getContext(),msg,Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the register call in onViewCreated, and comes first so a failing
        // dismissal below cannot keep the fragment registered.
        EventBus.getDefault().unregister(this);
        // Each dialog is dismissed and its field cleared. The try block keeps an exception from a
        // dismissal out of onDestroy and prints it instead.
        try {
            if (noticeDialog != null) {
                noticeDialog.dismiss();
                noticeDialog = null;
            }
            if (boxDialog != null) {
                boxDialog.dismiss();
                boxDialog = null;
            }
            if (runtimeDialog != null) {
                runtimeDialog.dismiss();
                runtimeDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the reading into the bean shared through BoxBiz.airQualityMap, in place. An empty
     * value, which the caller produces for a missing property, is skipped so the last reading
     * stays. Keys with no bean in the map are ignored, and views change only when the adapter is
     * notified.
     */
    private void updateAirQuality(String key, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        AirQualityBean airQualityBean = BoxBiz.airQualityMap.get(key);
        if (airQualityBean != null) {
            airQualityBean.value = value;
        }
    }

    /**
     * Delivered on a background thread, so every view change below is posted with runOnUiThread.
     * Messages are dispatched by topic suffix and ignored until a state exists. Any exception,
     * such as data that is not an MQTTMsgBean, is caught and printed so the subscriber keeps
     * receiving.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(MqttMsgEvent event) {
        try {
            if (systemState == null) {
                return;
            }
            Object data = event.getData();
            if(data==null){
                return;
            }
            MQTTMsgBean mqttMsgBean = (MQTTMsgBean)data;
            if (mqttMsgBean.topic.endsWith("/systemstate/sync")) {
                XLog.d("update system data");
                // All four fields are copied even when empty, but the views redraw only from
                // non-empty values. A mode is selected only when the switch is on and the mode is
                // non-empty; otherwise the selection is cleared and the fan winds down.
                requireActivity().runOnUiThread(() -> {
                    System.out.println("homeFragment onMessageEvent");
                    if (mqttMsgBean.content != null) {
                        // 系统状态更新
                        systemState.systemSwitch = mqttMsgBean.content.systemSwitch;
                        systemState.mode = mqttMsgBean.content.mode;
                        systemState.scene = mqttMsgBean.content.scene;
                        systemState.fanSpeed = mqttMsgBean.content.fanSpeed;

                        if (!TextUtils.isEmpty(mqttMsgBean.content.mode) && mqttMsgBean.content.systemSwitch) {
                            // 系统系统由关到开，加载上运行模式
                            modeAdapter.setSelectModeIndex(RalConstData.MODE_KEYS.indexOf(mqttMsgBean.content.mode));
                            scrollModeListview();
                            windspeed_img.startAnimation(initAnim());
                        } else {
                            // 系统由开到关
                            modeAdapter.setSelectModeIndex(-1);
                            if (windspeed_img.getAnimation() != null)
                                windspeed_img.getAnimation().setRepeatCount(0);
                        }

                        if (!TextUtils.isEmpty(mqttMsgBean.content.fanSpeed)) {
                            resetWindSpeed(mqttMsgBean.content.fanSpeed);
                        }
                        if (!TextUtils.isEmpty(mqttMsgBean.content.scene)) {
                            resetScene(mqttMsgBean.content.scene);
                        }
                    }
                });
            } else if (mqttMsgBean.topic.endsWith("/disconnected")) {
                // Connection changes are handed to MainActivity: checkBoxStatus(2) on a
                // disconnected topic, closeBoxStatus on a connected one.
                requireActivity().runOnUiThread(() -> {
                    ((MainActivity)requireActivity()).checkBoxStatus(2);
                });
            } else if (mqttMsgBean.topic.endsWith("/connected")) {
                requireActivity().runOnUiThread(() -> {
                    ((MainActivity)requireActivity()).closeBoxStatus();
                });
            } else if (mqttMsgBean.topic.endsWith("/properties/report")) {
                // Only reports from the device in the current state are applied. Each listed
                // property passes through updateAirQuality, and a single notifyDataSetChanged then
                // redraws the list.
                if (systemState.deviceNo.equals(mqttMsgBean.deviceId) && mqttMsgBean.properties != null) {
                    // 更新空气质量
                    XLog.d("update airquality data");
                    updateAirQuality("temperature", String.valueOf(mqttMsgBean.properties.get("temperature") == null ? "" : mqttMsgBean.properties.get("temperature")));
                    updateAirQuality("humidity", String.valueOf(mqttMsgBean.properties.get("humidity") == null ? "" : mqttMsgBean.properties.get("humidity")));
                    updateAirQuality("PM25", String.valueOf(mqttMsgBean.properties.get("PM25") == null ? "" : mqttMsgBean.properties.get("PM25")));
                    updateAirQuality("co2", String.valueOf(mqttMsgBean.properties.get("co2") == null ? "" : mqttMsgBean.properties.get("co2")));
                    updateAirQuality("vocLevel", String.valueOf(mqttMsgBean.properties.get("vocLevel") == null ? "" : mqttMsgBean.properties.get("vocLevel")));
                    updateAirQuality("tvocLevel", String.valueOf(mqttMsgBean.properties.get("tvocLevel") == null ? "" : mqttMsgBean.properties.get("tvocLevel")));
                    updateAirQuality("tvocCon", String.valueOf(mqttMsgBean.properties.get("tvocCon") == null ? "" : mqttMsgBean.properties.get("tvocCon")));
                    requireActivity().runOnUiThread(() -> qualityAdapter.notifyDataSetChanged());
                }
            } else if (mqttMsgBean.topic.endsWith("/others/reply")) {
                XLog.d("update other data");
                // Rebuilds the runtime schedule from the reply, renaming the device keys "start"
                // and "end" to "startTime" and "endTime", which the dialog and onClick read. The
                // list is rebuilt on this background thread, and only the icon and any open dialog
                // are updated on the UI thread. The dialog is updated only when an entry exists.
                if (mqttMsgBean.type.equals("sysRuntimeSet")) {
                    systemState.runtime.enable = mqttMsgBean.content.enable;
                    systemState.runtime.list.clear();
                    for (LinkedTreeMap<String, Object> map : mqttMsgBean.content.list) {
                        Map<String, String> entity = new HashMap<>();
                        for (String key : map.keySet()) {
                            if (key.equals("start")) {
                                entity.put("startTime", (String) map.get(key));
                            }
                            if (key.equals("end")) {
                                entity.put("endTime", (String) map.get(key));
                            }
                        }
                        systemState.runtime.list.add(entity);
                    }
                    requireActivity().runOnUiThread(() -> {
                        resetRuntime();
                        if (runtimeDialog != null) {
                            if (!systemState.runtime.list.isEmpty()) {
                                Map<String, String> runtime = systemState.runtime.list.get(0);
                                runtimeDialog.updateContent(runtime.get("startTime"), runtime.get("endTime"), systemState.runtime.enable);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stored state and redraws only the mode, fan animation, scene and fan speed. Air
     * quality, weather, notice and the runtime icon are left as they are, unlike
     * refreshData(SystemStateBean).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SystemStateBean systemStateBean) {
        systemState = systemStateBean;
        if (systemState.systemSwitch) {
            //有选择模式
            modeAdapter.setSelectModeIndex(RalConstData.MODE_KEYS.indexOf(systemState.mode));
            scrollModeListview();
            windspeed_img.startAnimation(initAnim());
        } else {
            modeAdapter.setSelectModeIndex(-1);
            if (windspeed_img.getAnimation() != null)
                windspeed_img.getAnimation().setRepeatCount(0);
        }

        resetScene(systemState.scene);
        // 风速
        resetWindSpeed(systemState.fanSpeed);
    }

    /**
     * Delivered on the main thread, so the text views are set directly; the weather icon is not
     * reloaded here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WeatherBean weatherBean) {
        weather_tv.setText(weatherBean.temp + "°");
        weather_desc_tv.setText(weatherBean.condition);
        local_tv.setText(weatherBean.province + "·" + weatherBean.city);
        humidity_tv.setText(weatherBean.humidity + "%");
        pm_tv.setText(weatherBean.pm25 + "μg/m³");
        air_tv.setText(weatherBean.aqiLevel);
    }


    /**
     * Java erases the list's element type, so EventBus matches this subscriber on List alone. The
     * posted list goes to the adapter, while the empty label is decided from the stored state's
     * airQualitys field.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(List<AirQualityBean> airQualityBeans) {
        qualityAdapter.setList(airQualityBeans);
        air_empty.setVisibility(systemState.airQualitys == null || systemState.airQualitys.size() == 0 ? View.VISIBLE : View.GONE);
        qualityAdapter.notifyDataSetChanged();
    }
}
