/*
 * Static request helpers for the central panel (box), its system-wide settings and control of
 * single devices. Most calls pass the listener straight through. Four of them first post-process
 * the reply inside the callback: the box choice kept in App.selectBoxDeviceNo, the two shared
 * caches of air-quality entries and device rows (each rebuilt from the newest reply), and the mode
 * index of a room detail. getWeather reads the selected box number, so getBoxs has to have
 * succeeded first.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.app.App;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AirQualityBean;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.models.BoxBean;
import com.app.devlib.models.DeviceCommandBean;
import com.app.devlib.models.ElecRecordBean;
import com.app.devlib.models.ModeEleBean;
import com.app.devlib.models.NoticeBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.models.TempTendBean;
import com.app.devlib.models.WeatherBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Urls;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.app.devlib.util.retrofit.ApiRequest.getInstace;
import static com.app.devlib.util.retrofit.ApiRequest.params;

/** 中控面板、系统与设备相关请求 */
public class BoxBiz {
    /** 首页空气质量，key -> 最近一次系统状态里的同一实例 */
    public static final Map<String, AirQualityBean> airQualityMap = Collections.synchronizedMap(new HashMap<>());
    /** 设备编号 -> 最近一次房间列表里的同一设备行实例 */
    public static final Map<String, AreaGroupBean> allAreaMap = Collections.synchronizedMap(new HashMap<>());
    /** 设备风速（Urls 里没有） */
    public static final String set_wind_speed = Urls.url_server + "system/writeProperties/windSpeedSet";

    /** 选中的面板：保存的 select_box 仍在列表里则用它，否则第一个 */
    public static void getBoxs(Context context, OnHttpRequestListener<List<BoxBean>> listener) {
        getInstace().get(context, Urls.box_list, null, new TypeToken<List<BoxBean>>() {}.getType(), (OnHttpRequestListener<List<BoxBean>>) (code, msg, data) -> {
            // A null or empty list leaves the previous selection untouched, but the listener is
            // still called.
            if (data != null && !data.isEmpty()) {
                // The saved choice is only read here; nothing in this method writes select_box.
                String saved = SharedPrefUtils.obtainData(context, "select_box", null);
                // Defaults to the first box, and a match on the saved number overrides it: for
                // boxes [A, B] with B saved the result is B, and with C or nothing saved it is A.
                App.selectBoxDeviceNo = data.get(0).edgeNo;
                for (BoxBean box : data) {
                    if (box.edgeNo.equals(saved)) App.selectBoxDeviceNo = saved;
                }
            }
            listener.onResult(code, msg, data);
        });
    }

    public static void getSystemState(Context context, String boxNo, OnHttpRequestListener<SystemStateBean> listener) {
        getInstace().get(context, Urls.system_state, params("edgeNo", boxNo), SystemStateBean.class, (OnHttpRequestListener<SystemStateBean>) (code, msg, data) -> {
            if (data != null && data.airQualitys != null) {
                // Clearing and refilling under the map's own lock means readers that also
                // synchronize on it see the old set or the new one, never a half-built one; a
                // reply without airQualitys keeps the old entries, and a repeated key keeps the
                // last bean.
                synchronized (airQualityMap) {
                    airQualityMap.clear();
                    for (AirQualityBean bean : data.airQualitys) airQualityMap.put(bean.key, bean);
                }
            }
            listener.onResult(code, msg, data);
        });
    }

    public static void getWeather(Context context, OnHttpRequestListener<WeatherBean> listener) {
        // Takes no box number and sends App.selectBoxDeviceNo, which stays null until getBoxs
        // receives a non-empty list.
        getInstace().get(context, Urls.home_weather, params("edgeNo", App.selectBoxDeviceNo), WeatherBean.class, listener);
    }

    public static void getNoticeList(Context context, int page, OnHttpRequestListener<List<NoticeBean>> listener) {
        getInstace().get(context, Urls.notice_list, params("page", page), new TypeToken<List<NoticeBean>>() {}.getType(), listener);
    }

    public static void changeWindSpeed(Context context, String boxNo, String windValue, OnHttpRequestListener<Object> listener) {
        // System-wide fan speed, sent as fanSpeed; fan speed for one device goes through
        // setWindSpeed instead.
        getInstace().post(context, Urls.change_wind_speed, params("edgeNo", boxNo, "fanSpeed", windValue), Object.class, listener);
    }

    /** on 为 false 时关闭系统 */
    public static void changeMode(Context context, String boxNo, String modeKey, boolean on, OnHttpRequestListener<Object> listener) {
        // Switching off uses its own endpoint; the on branch sends only the mode and no
        // systemSwitch value.
        if (on) {
            getInstace().post(context, Urls.change_mode, params("edgeNo", boxNo, "mode", modeKey), Object.class, listener);
        } else {
            getInstace().post(context, Urls.change_system_switch, params("edgeNo", boxNo, "systemSwitch", false), Object.class, listener);
        }
    }

    public static void changeScene(Context context, String boxNo, String scene, OnHttpRequestListener<Object> listener) {
        getInstace().post(context, Urls.change_scene, params("edgeNo", boxNo, "scene", scene), Object.class, listener);
    }

    /** no 为面板编号时设置系统运行时段，否则设置该设备的 */
    public static void setRuntime(Context context, String no, boolean enable, String start, String end, OnHttpRequestListener<Object> listener) {
        // One endpoint serves both levels, and the server tells them apart by the number passed in
        // no.
        getInstace().post(context, Urls.runtime, params("no", no, "enable", enable, "start", start, "end", end), Object.class, listener);
    }

    public static void getAreaGroupList(Context context, String boxNo, OnHttpRequestListener<List<AreaGroupBean>> listener) {
        getInstace().get(context, Urls.area_group_list, params("edgeNo", boxNo), new TypeToken<List<AreaGroupBean>>() {}.getType(), (OnHttpRequestListener<List<AreaGroupBean>>) (code, msg, data) -> {
            if (data != null) {
                synchronized (allAreaMap) {
                    allAreaMap.clear();
                    for (AreaGroupBean group : data) {
                        // A group without areaMap adds no rows, and a null reply leaves the
                        // previous map as it was.
                        if (group.areaMap == null) continue;
                        for (List<AreaGroupBean> rows : group.areaMap.values()) {
                            // Rows from every group and category go into one map, so a deviceNo
                            // seen twice keeps the last row; groups holding {"1": [r1, r2]} and
                            // {"5": [r3]} give three entries.
                            for (AreaGroupBean row : rows) allAreaMap.put(row.deviceNo, row);
                        }
                    }
                }
            }
            listener.onResult(code, msg, data);
        });
    }

    /** 应答 data 为设备开关的新状态 */
    public static void setPower(Context context, String deviceNo, String boxNo, String value, OnHttpRequestListener<Boolean> listener) {
        // data is parsed as Boolean here, while the other setters take the body as an untyped
        // Object.
        getInstace().post(context, Urls.set_power, params("deviceNo", deviceNo, "edgeNo", boxNo, "value", value), Boolean.class, listener);
    }

    public static void setTemp(Context context, String deviceNo, String boxNo, String temp, OnHttpRequestListener<Object> listener) {
        getInstace().post(context, Urls.set_temp, params("deviceNo", deviceNo, "edgeNo", boxNo, "value", temp), Object.class, listener);
    }

    public static void setMode(Context context, String deviceNo, String boxNo, String modeValue, OnHttpRequestListener<Object> listener) {
        getInstace().post(context, Urls.set_mode, params("deviceNo", deviceNo, "edgeNo", boxNo, "value", modeValue), Object.class, listener);
    }

    public static void setWindSpeed(Context context, String deviceNo, String boxNo, String windValue, OnHttpRequestListener<Object> listener) {
        // Uses the URL built locally in this class instead of one from Urls.
        getInstace().post(context, set_wind_speed, params("deviceNo", deviceNo, "edgeNo", boxNo, "value", windValue), Object.class, listener);
    }

    /** modeEleMap 由 modeEleList 按 value 建立 */
    public static void getAreaDetail(Context context, int deviceId, OnHttpRequestListener<AreaDetailBean> listener) {
        getInstace().get(context, Urls.room_info, params("deviceId", deviceId), AreaDetailBean.class, (OnHttpRequestListener<AreaDetailBean>) (code, msg, data) -> {
            if (data != null && data.modeEleList != null) {
                // Keys are the entries' value strings, so a repeated value keeps the last entry;
                // modeEleMap must already exist on the parsed object.
                for (ModeEleBean mode : data.modeEleList) data.modeEleMap.put(mode.value, mode);
            }
            listener.onResult(code, msg, data);
        });
    }

    /** type: 0 日, 1 月, 2 年 */
    public static void getTempTrend(Context context, int deviceId, int type, OnHttpRequestListener<List<TempTendBean>> listener) {
        getInstace().get(context, Urls.area_temp_logs, params("deviceId", deviceId, "type", type), new TypeToken<List<TempTendBean>>() {}.getType(), listener);
    }

    /** type: 0 日, 1 月, 2 年 */
    public static void getElecRecord(Context context, String boxNo, int type, OnHttpRequestListener<List<ElecRecordBean>> listener) {
        getInstace().get(context, Urls.energy_monitor, params("edgeNo", boxNo, "type", type), new TypeToken<List<ElecRecordBean>>() {}.getType(), listener);
    }

    public static void getTodayElecLogs(Context context, String boxNo, OnHttpRequestListener<List<ElecRecordBean>> listener) {
        getInstace().get(context, Urls.elec_history, params("edgeNo", boxNo), new TypeToken<List<ElecRecordBean>>() {}.getType(), listener);
    }

    public static void getDeviceStatus(Context context, String deviceNo, OnHttpRequestListener<Map<String, Object>> listener) {
        // Parsed into a plain map rather than a model class, so callers read the properties by
        // name.
        getInstace().get(context, Urls.device_status, params("deviceNo", deviceNo), new TypeToken<Map<String, Object>>() {}.getType(), listener);
    }

    public static void getDeviceCommands(Context context, String deviceNo, OnHttpRequestListener<List<DeviceCommandBean>> listener) {
        // The same URL serves both calls: GET lists a device's commands, and POST in
        // sendDeviceCommand sends one of their codes.
        getInstace().get(context, Urls.device_commands, params("deviceNo", deviceNo), new TypeToken<List<DeviceCommandBean>>() {}.getType(), listener);
    }

    /** 云端把指令转成对设备的属性写入 */
    public static void sendDeviceCommand(Context context, String deviceNo, String code, OnHttpRequestListener<Object> listener) {
        getInstace().post(context, Urls.device_commands, params("deviceNo", deviceNo, "code", code), Object.class, listener);
    }
}
