/*
 * Panel-wide state from getSystemState; its airQualitys fill BoxBiz.airQualityMap.
 */
package com.app.devlib.models;

import java.util.List;

/** 系统状态 */
public class SystemStateBean {
    public boolean systemSwitch;
    public String mode;
    public String scene;
    public String fanSpeed;
    /** 首页空气质量来自该设备 */
    public String deviceNo;
    public AreaDetailBean.Runtime runtime;
    public List<AirQualityBean> airQualitys;
}
