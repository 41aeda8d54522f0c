/*
 * A process-wide singleton starts and binds MqttService with the credentials held in ApiRequest.
 * It keeps one subscription, edge/<App.selectBoxDeviceNo>/#, alive. Subscribing is attempted both
 * when the binder arrives and on every successful connect, because either may come first. Incoming
 * messages are parsed into MQTTMsgBean and posted on the default EventBus. open must precede
 * subscribing, and close resets all state so the next open starts over.
 */
package com.app.devlib.util.mqtt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.app.devlib.app.App;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.models.BoxBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.util.retrofit.ApiRequest;
import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 盒子的 MQTT 连接：启动并绑定 MqttService，订阅所选盒子的 edge/&lt;edgeNo&gt;/#，把收到的消息作为 MqttMsgEvent 发出
 */
public class MqttBiz implements IMqttCallBack {
    /**
     * Eagerly created single instance; all state below is shared by every caller of getInstance.
     */
    private static final MqttBiz instance = new MqttBiz();
    /**
     * Untyped JSON numbers become Long when integral and Double otherwise, instead of always
     * Double.
     */
    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private List<BoxBean> boxs;
    /**
     * Non-null means the service was started and bound by open. close sets it back to null.
     */
    private Context context;
    private MqttService service;
    /** 当前已订阅的主题，换盒子时退订它 */
    private String subscribedTopic;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Ignores a binder of another type and leaves service null, so subscribeTopics keeps
            // returning early.
            if (!(binder instanceof MqttService.CustomBinder)) {
                return;
            }
            service = ((MqttService.CustomBinder) binder).getService();
            service.setMqttCallBack(MqttBiz.this);
            // 绑定前可能已连上（onConnectSuccess 当时没有回调），这里补订阅
            subscribeTopics();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the reference makes subscribe calls no-ops until the binder or
            // onConnectSuccess supplies the service again.
            service = null;
        }
    };

    public static MqttBiz getInstance() {
        return instance;
    }

    public MqttBiz setBoxs(List<BoxBean> boxs) {
        this.boxs = boxs;
        return this;
    }

    /**
     * 启动并绑定 MqttService（订阅 App.selectBoxDeviceNo 的主题）；返回服务能否启动
     */
    public boolean open(Context context) {
        // Already open, so only the subscription is refreshed. For example, switching the selected
        // box from 12 to 34 drops edge/12/# and subscribes edge/34/#.
        if (this.context != null) {
            unSubscribeTopics();
            subscribeTopics();
            return true;
        }
        // Credentials are copied into MqttService's static fields before the service is started.
        MqttService.userName = ApiRequest.username;
        MqttService.passWord = ApiRequest.password == null ? "" : ApiRequest.password;
        Intent intent = new Intent(context, MqttService.class);
        // On failure, context stays null, so a later open tries the whole start-and-bind again.
        if (context.startService(intent) == null || !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return false;
        }
        this.context = context;
        return true;
    }

    public void close() {
        if (context == null) {
            return;
        }
        // Unbinds first so that stopService can actually destroy the service.
        context.unbindService(connection);
        context.stopService(new Intent(context, MqttService.class));
        context = null;
        service = null;
        // Clearing the topic keeps unSubscribeTopics from touching a dropped service after the
        // next open.
        subscribedTopic = null;
    }

    public void subscribeTopics() {
        // Needs both a service reference and a selected box. Otherwise it returns silently, and a
        // later bind or connect retries.
        if (service == null || App.selectBoxDeviceNo == null) {
            return;
        }
        // The topic is recorded before subscribing, so a later unsubscribe targets it even if this
        // subscribe fails.
        subscribedTopic = "edge/" + App.selectBoxDeviceNo + "/#";
        try {
            service.subscribeTopic(subscribedTopic);
        } catch (RuntimeException e) {
            // 客户端还没连上（没绑定到 paho 服务）：连上后 onConnectSuccess 会再订阅
            XLog.e("subscribe before connected, topic->" + subscribedTopic, e);
        }
    }

    public void unSubscribeTopics() {
        try {
            if (service != null && subscribedTopic != null) {
                service.unSubscribeTopic(subscribedTopic);
            }
        } catch (RuntimeException e) {
            XLog.e("unsubscribe while not connected, topic->" + subscribedTopic, e);
        }
        // Cleared even when unsubscribing threw, so the old topic is never retried.
        subscribedTopic = null;
    }

    @Override
    public void onConnectLost() {
        // Only logs. The subscription is restored by onConnectSuccess when the connection comes
        // back.
        XLog.i("mqtt connect lost, topic->" + subscribedTopic);
    }

    @Override
    public void onRecMessage(String topic, String message) {
        try {
            // A message that is not a JSON object throws here, and an empty message yields null
            // from Gson and fails at the next line. The catch logs and drops both cases.
            MQTTMsgBean bean = gson.fromJson(message, MQTTMsgBean.class);
            bean.topic = topic;
            // Posted on the thread that delivered the message; subscribers choose their own thread
            // mode.
            EventBus.getDefault().post(new MqttMsgEvent(bean));
        } catch (Exception e) {
            XLog.e("mqtt message not parsed, topic->" + topic, e);
        }
    }

    @Override
    public void onConnectSuccess(MqttService service, boolean reconnect) {
        // Takes the service from the callback as well, since a connection can succeed before
        // onServiceConnected runs.
        this.service = service;
        subscribeTopics();
    }
}
