/*
 * Runs as an Android service that owns one MQTT client, connects it with the static userName and
 * passWord, and passes connection and message events to a single registered IMqttCallBack.
 * onCreate connects and starts a task that checks the network, foreground state and connection
 * every 10 seconds. When all three call for it, the task posts to a main-thread Handler, which
 * discards the client and builds a new one. Bound callers reach the service through CustomBinder,
 * then set the callback and subscribe to topics. The client field is shared: the timer thread only
 * reads it, and the main thread replaces it.
 */
package com.app.devlib.util.mqtt;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.app.devlib.app.App;
import com.app.devlib.util.Utils;
import com.elvishew.xlog.XLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttService extends Service {

    public static final String TAG = MqttService.class.getSimpleName();

    /**
     * Must be set before the service is created, because init calls passWord.toCharArray() and a
     * null passWord throws there.
     */
    public static String userName;
    public static String passWord;

    private MqttAndroidClient client;

    private IMqttCallBack mIMqttCallBack;

    private ScheduledExecutorService pool = Executors.newScheduledThreadPool(1);

    /**
     * Created on the main thread with the no-argument constructor, so each rebuild runs on the
     * main looper. Messages carry no data, and each one releases any existing client and calls
     * init.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            XLog.i("release old client and reinit new mqtt client");
            try {
                if (client != null) {
                    client.unregisterResources();
                    client.disconnect();
                    client = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                XLog.e("release old client failure, exception->", e);
            }
            init();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        init();
        startTask();
    }

    private void startTask() {
        Runnable runnable = () -> {
            // client is null while the handler rebuilds it, or after onDestroy
            MqttAndroidClient current = client;
            XLog.i("startTask isNetworkAvailable()->" + isNetworkAvailable() + " isAppForeground->" + Utils.isAppForeground(MqttService.this) + " isConnected->" + (current != null && current.isConnected()));
            // A rebuild is posted only when the network is up, the app is in the foreground and a
            // client exists but is not connected. A failed connect leaves such a client in place,
            // so it is retried on the next tick.
            if (isNetworkAvailable() && Utils.isAppForeground(MqttService.this) && current != null && !current.isConnected()) {
                XLog.i("app in foreground and client disconnected");
                Message message = new Message();
                handler.sendMessage(message);
            }
        };
        // The first run comes 10 seconds after creation, then one every 10 seconds. Automatic
        // reconnect is turned off in init, so this task is what brings the connection back.
        pool.scheduleAtFixedRate(runnable, 10, 10, TimeUnit.SECONDS);
    }

    private void init() {
        XLog.i("start init mqtt client username->" + userName);
        // The client id joins the app version name and the device's Android id, so version "1.2.0"
        // with id "abc" gives "mqttandroid_1.2.0_abc".
        client = new MqttAndroidClient(this, System.getProperty("ral.mqtt.broker", "tcp://203.0.113.10:1883"), "mqttandroid_" + Utils.obtainVersionName(MqttService.this) + "_" + App.androidId);
        MqttConnectOptions options = new MqttConnectOptions();
        client.setCallback(new RMqttCallback());
        // With a clean session the broker keeps no subscriptions between connections, so topics
        // must be subscribed again after each successful connect.
        options.setCleanSession(true);
        options.setAutomaticReconnect(false);
        // A connect attempt times out after 10 seconds, and the keep-alive interval is 30 seconds.
        options.setConnectionTimeout(10);
        options.setKeepAliveInterval(30);
        options.setUserName(userName);
        options.setPassword(passWord.toCharArray());
        try {
            // The connect call is asynchronous, and RMqttActionListener receives the result.
            client.connect(options, null, new RMqttActionListener(this));
        } catch (MqttException e) {
            e.printStackTrace();
            Log.e(TAG, "client connect failure", e);
            XLog.e("init mqtt client failure, exception->", e);
        }
    }

    public void subscribeTopic(String topic) {
        if (client != null) {
            try {
                // Subscribes at QoS 0, which means at-most-once delivery. Does nothing while no
                // client exists, such as during a rebuild or after onDestroy.
                client.subscribe(topic, 0);
                XLog.i("subscribeTopic topic->" + topic);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    public void unSubscribeTopic(String topic) {
        if (client != null) {
            try {
                client.unsubscribe(topic);
                XLog.i("unSubscribeTopic topic->" + topic);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every binder returns this same service instance.
        return new CustomBinder();
    }

    public class CustomBinder extends Binder {
        public MqttService getService() {
            return MqttService.this;
        }
    }

    public void setMqttCallBack(IMqttCallBack callBack) {
        // Only one listener is held, so a later call replaces the earlier one.
        this.mIMqttCallBack = callBack;
    }

    public class RMqttCallback implements MqttCallback {

        @Override
        public void connectionLost(Throwable cause) {
            XLog.i("connect mqtt lost");
            if (mIMqttCallBack != null) {
                mIMqttCallBack.onConnectLost();
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            if (mIMqttCallBack != null) {
                // message.toString() gives the payload as text.
                mIMqttCallBack.onRecMessage(topic, message.toString());
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {

            XLog.i("delivery Complete");

        }

    }

    public class RMqttActionListener implements IMqttActionListener {
        private final MqttService service;

        public RMqttActionListener(MqttService service) {
            this.service = service;
        }

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            XLog.i("connect mqtt success");

            //断开连接时缓冲待发送的消息
            DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
            disconnectedBufferOptions.setBufferEnabled(true);
            // Up to 100 publishes are held in memory while disconnected and are not persisted.
            // With deleting of the oldest turned off, publishes beyond 100 are refused rather than
            // pushing out earlier ones.
            disconnectedBufferOptions.setBufferSize(100);
            disconnectedBufferOptions.setPersistBuffer(false);
            disconnectedBufferOptions.setDeleteOldestMessages(false);
            client.setBufferOpts(disconnectedBufferOptions);

            if (mIMqttCallBack != null) {
                // The listener receives this service and false on every successful connect.
                mIMqttCallBack.onConnectSuccess(service, false);
            }

        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            // A failure is only logged, and the periodic task retries once its conditions hold.
            XLog.e("onFailure, exception->", exception);
        }

    }

    /**
     * 检查网络连接是否正常
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network or the active network reports itself unavailable.
        if (info != null && info.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 销毁服务
     */
    @Override
    public void onDestroy() {
        XLog.i("destroy mqttservice");
        this.stopSelf();
        if (this.client != null) {
            try {
                // The listener is cleared first so no events reach it during teardown.
                this.mIMqttCallBack = null;
                this.client.unregisterResources();
                this.client.disconnect();
                this.client = null;
            } catch (Exception e) {
                e.printStackTrace();
                XLog.e("release mqttservice failure, exception->", e);
            }
        }
        // Shutting down the executor stops the periodic reconnect check after the service is
        // destroyed.
        pool.shutdown();
        pool = null;
        super.onDestroy();
    }

}
