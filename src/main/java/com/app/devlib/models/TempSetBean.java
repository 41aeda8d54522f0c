package com.app.devlib.models;

/** 温度设置 */
public class TempSetBean {
    /** "int" 显示整数 */
    public String unit;
    /**
     * Held as strings, so parse min, max, value and step before doing arithmetic.
     */
    public String min, max, value, step;
}
