/*
 * One point of an electricity series: a time label and its value.
 */
package com.app.devlib.models;

/** 用电记录点 */
public class ElecRecordBean {
    public String time;
    public float value;
}
