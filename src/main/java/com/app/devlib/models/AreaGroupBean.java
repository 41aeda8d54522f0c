/*
 * One class serves both levels: a group uses name and areaMap, and a device row uses the remaining
 * fields.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;

import java.util.List;
import java.util.Map;

/** 房间分组（name + areaMap），也是分组里的一个设备行 */
public class AreaGroupBean extends BaseBean {
    public String name;
    /** 分类id -> 设备行 */
    public Map<String, List<AreaGroupBean>> areaMap;
    public String deviceNo;
    public int deviceId;
    public boolean power;
    public String temperature;
    public String humidity;
    public String icon;
    /** 5 = 智能家居设备 */
    public int categoryId;
    public String brandName;
    public String modelType;
    public String totalElec;
    /**
     * Transient, so neither Java serialization nor Gson touches the row's redraw callback.
     */
    public transient BaseViewAdapter.OnItemRefreshListener itemRefreshListener;
}
