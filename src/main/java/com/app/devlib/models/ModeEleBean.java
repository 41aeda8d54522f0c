/*
 * One option of a device mode list; getAreaDetail indexes these by value.
 */
package com.app.devlib.models;

/** 模式枚举项 */
public class ModeEleBean {
    public String key, text, value;
}
