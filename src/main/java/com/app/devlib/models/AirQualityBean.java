/*
 * Holds one air-quality reading as plain public strings: its key, display name, value, unit and
 * icon.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class AirQualityBean extends BaseBean {
    //空气质量的key
    public String key;
    //空气质量的描述，比如pm2.5
    public String name;
    //空气质量的值
    public String value;
    //空气质量单位，比如:ug/m³
    public String unit;
    //显示的icon
    public String icon;
}
