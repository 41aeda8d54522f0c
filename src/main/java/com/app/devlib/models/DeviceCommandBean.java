/*
 * One command a device offers; its code is what sendDeviceCommand posts.
 */
package com.app.devlib.models;

/** 智能家居设备指令 */
public class DeviceCommandBean {
    public String code, name;
}
