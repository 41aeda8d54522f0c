/*
 * Lets MqttService report connection loss, incoming messages with their topic, and a successful
 * connection, including whether it was a reconnect.
 */
package com.app.devlib.util.mqtt;

/**
 * MqttService 的连接与消息回调
 */
public interface IMqttCallBack {
    void onConnectLost();

    void onRecMessage(String topic, String message);

    void onConnectSuccess(MqttService service, boolean reconnect);
}
