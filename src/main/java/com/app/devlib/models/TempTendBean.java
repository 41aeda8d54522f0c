/*
 * One point of a temperature trend series.
 */
package com.app.devlib.models;

/** 温度趋势点 */
public class TempTendBean {
    public String time;
    public float value;
}
