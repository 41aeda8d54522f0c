/*
 * Immutable wrapper carrying one parsed MQTT message as an untyped payload that receivers cast.
 */
package com.app.devlib.event;

/**
 * MQTT 消息事件，data 为解析后的 MQTTMsgBean
 */
public class MqttMsgEvent {
    private final Object data;

    public MqttMsgEvent(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
