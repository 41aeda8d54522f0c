/*
 * Carries one device's current temperature and humidity, its identifiers, switch values, mode list
 * and map, and temperature and wind-speed setting objects as public fields. A nested Runtime holds
 * a list of string maps and a start flag. getTempByUnit turns a float into display text using the
 * unit string in tempSet.
 */
package com.app.devlib.models;

import android.text.TextUtils;

import com.app.devlib.base.BaseBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaDetailBean extends BaseBean {

    /**
     * 当前温度
     */
    public String temperature;
    /**
     * 当前湿度
     */
    public String humidity;
    /**
     * 设备名称
     */
    public String name;
    /**
     * 设备编号
     */
    public String deviceNo;
    /**
     * 温控补偿
     */
    public String tempConOffset;
    /**
     * 开关状态：true
     */
    public String switchTrueValue;

    /**
     * 风速设置
     */
    public WindSpeedSetBean windSpeedSet;
    /**
     * 冷设备类型
     */
    public String coEquipType;
    /**
     * 热设备类型
     */
    public String heEquipType;
    /**
     * 开关状态：false
     */
    public String switchFalseValue;
    /**
     * 设备ID
     */
    public int deviceId;
    /**
     * 开关状态：值
     */
    public String switchValue;
    /**
     * 温度设置
     */
    public TempSetBean tempSet;
    /**
     * 模式枚举
     */
    public List<ModeEleBean> modeEleList;

    /**
     * 模式字典
     */
    public Map<String, ModeEleBean> modeEleMap = new HashMap<>();
    /**
     * 模式翻译
     */
    public ModeEleBean mode;
    /**
     * 运行
     */
    public Runtime runtime;

    /**
     * 运行
     */
    public static class Runtime {
        /**
         * 日志
         */
        public List<Map<String, String>> list;
        /**
         * 开始标记
         */
        public Boolean enable;
    }

    /**
     * 根据目标单位显示
     *
     * @param temp 温度值
     * @return 按单位格式化后的温度，未设置单位时为空字符串
     */
    public String getTempByUnit(float temp) {
        // Stays the empty string when tempSet is null or its unit is null or empty, so callers get
        // "" rather than a number.
        String tempStr = "";
        if (tempSet != null && !TextUtils.isEmpty(tempSet.unit)) {
            switch (tempSet.unit) {
                // Unit "int" drops the fraction by truncating toward zero: 23.7f gives "23" and
                // -0.5f gives "0".
                case "int":
                    tempStr = String.valueOf((int) temp);
                    break;
                // Any other non-empty unit keeps the full float text, so 23.7f gives "23.7" and
                // 23f gives "23.0".
                default:
                    tempStr = String.valueOf(temp);
                    break;
            }
        }
        return tempStr;
    }
}
