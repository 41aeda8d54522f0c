/*
 * Keeps one MQTT 5 connection for the edge. The chained setters must run before open, because open
 * reads broker, port, clientid, credentials and edgeId once. open and close swap the client under
 * a lock, while publishers read the volatile field without one and check the copy they took.
 * Incoming command messages pass through Handler to the single MessageCallback. Failed device
 * publishes record their ids in resendSet.
 */
package com.jalnedex.edgehvac.core.server.mqtt;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.metadata.Jsonable;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The edge's MQTT 5 link to the cloud. On every connect it publishes CONNECTED, leaves a will on
 * DISCONNECTED (both {"edgeId","timestamp"}) and subscribes the command topics of its edgeId, as a
 * shared subscription so that with the dog client up too each command is handled once.
 * resendSet holds the ids of devices whose online/offline or report could not be published; a
 * report published later takes the id out.
 */
public class Mqtt5Client {

    /**
     * Default instance. The protected constructor lets DogMqtt5Client hold a second, independent
     * one.
     */
    private static final Mqtt5Client INSTANCE = new Mqtt5Client();

    /**
     * Concurrent set, so it can be read while publishing threads add and remove ids.
     */
    public final Set<String> resendSet = ConcurrentHashMap.newKeySet();

    private String clientid;
    private String username;
    private String password;
    private String edgeId;
    private String broker;
    private int port;
    private MessageCallback callback;
    /**
     * volatile so that another thread sees a client set or cleared by open or close without taking
     * the lock; null means not open.
     */
    private volatile MqttAsyncClient client;

    protected Mqtt5Client() {
    }

    public static Mqtt5Client getInstance() {
        return INSTANCE;
    }

    public Mqtt5Client setClientid(String clientid) {
        this.clientid = clientid;
        return this;
    }

    public Mqtt5Client setUsername(String username) {
        this.username = username;
        return this;
    }

    public Mqtt5Client setPassword(String password) {
        this.password = password;
        return this;
    }

    public Mqtt5Client setEdgeId(String edgeId) {
        this.edgeId = edgeId;
        return this;
    }

    public Mqtt5Client setBroker(String broker) {
        this.broker = broker;
        return this;
    }

    public Mqtt5Client setPort(int port) {
        this.port = port;
        return this;
    }

    public Mqtt5Client setCallback(MessageCallback callback) {
        this.callback = callback;
        return this;
    }

    /** Connects (closing a previous connection) and waits for it; then the client is ready. */
    public synchronized void open() throws MqttException {
        // The earlier client is torn down first, so this instance never holds two connections. If
        // the connect below fails, client stays null and isReady reports false.
        close();
        // With in-memory persistence, in-flight QoS 1 messages do not survive a process restart.
        MqttAsyncClient c = new MqttAsyncClient("tcp://" + broker + ":" + port, clientid, new MemoryPersistence());
        MqttConnectionOptions options = new MqttConnectionOptions();
        options.setUserName(username);
        if (password != null) {
            options.setPassword(password.getBytes(StandardCharsets.UTF_8));
        }
        // A clean start drops any broker session, so connectComplete renews the subscriptions on
        // each connect. Automatic reconnect lets Paho restore a lost link by itself.
        options.setCleanStart(true);
        options.setAutomaticReconnect(true);
        // Keep-alive is 30 s and the connect timeout 10 s; the wait below allows up to 15000 ms.
        options.setKeepAliveInterval(30);
        options.setConnectionTimeout(10);
        // The will payload is built now, so its timestamp is the time of open, not the time the
        // link drops. It is sent at QoS 1 and not retained.
        options.setWill(TopicType.DISCONNECTED.topic(edgeId), new MqttMessage(statusPayload(), 1, false, new MqttProperties()));
        // Handler captures this client and the current edgeId, so a later setEdgeId does not
        // change the topics of an open connection.
        c.setCallback(new Handler(c, edgeId));
        try {
            // On a connect error or a 15000 ms timeout, the half-built client is closed and the
            // original exception is rethrown.
            c.connect(options).waitForCompletion(15000);
        } catch (MqttException e) {
            try {
                c.close(true);
            } catch (MqttException ignored) {
                // the connect failure is what counts
            }
            throw e;
        }
        // Assigned only after a successful connect, so isReady never turns true for a failed
        // attempt.
        client = c;
    }

    /** Ends the connection without its will; isReady() is false until the next open(). */
    public synchronized void close() {
        // The field is cleared before the disconnect, so concurrent publishes fail at once and
        // record device ids instead of using a closing client.
        MqttAsyncClient old = client;
        client = null;
        if (old == null) {
            return;
        }
        try {
            // Quiesce 0 ms and disconnect timeout 1000 ms; the last argument sends a DISCONNECT
            // packet.
            old.disconnectForcibly(0, 1000, true);
        } catch (MqttException ignored) {
            // not connected: nothing to end
        }
        try {
            old.close(true);
        } catch (MqttException e) {
            XLog.e("mqtt close failure, exception->", e);
        }
    }

    /** True once open() has connected; lost connections are then recovered by recoverMqtt. */
    public boolean isReady() {
        return client != null;
    }

    /** Starts a reconnect when the connection is down; false when it was up and nothing was done. */
    public boolean recoverMqtt() {
        MqttAsyncClient c = client;
        // A null client means open never succeeded or close ran, so there is nothing to reconnect.
        if (c == null || c.isConnected()) {
            return false;
        }
        try {
            c.reconnect();
        } catch (MqttException e) {
            XLog.e("mqtt reconnect failure, exception->", e);
        }
        // This also returns true when reconnect throws; that failure is only logged.
        return true;
    }

    /** Publishes json on edge/&lt;edgeId&gt;/&lt;suffix&gt;; false when it could not be handed to the broker. */
    public boolean publishMessage(TopicType type, String edgeId, String json, int qos) {
        // The id is parsed before the send, so a failed publish can still record it. For all other
        // topic types it stays null and resendSet is left alone.
        String deviceId = type == TopicType.ONLINE || type == TopicType.OFFLINE || type == TopicType.PROPERTIES_REPORT ? deviceIdOf(json) : null;
        MqttAsyncClient c = client;
        try {
            if (c == null || !c.isConnected()) {
                throw new IllegalStateException("not connected");
            }
            // Not retained. Success here means Paho accepted the message, not that the broker
            // acknowledged it.
            c.publish(type.topic(edgeId), json.getBytes(StandardCharsets.UTF_8), qos, false);
            // Only a successful report clears an id; a successful ONLINE or OFFLINE leaves an
            // earlier entry in place.
            if (type == TopicType.PROPERTIES_REPORT && deviceId != null) {
                resendSet.remove(deviceId);
            }
            return true;
        } catch (MqttException | IllegalStateException e) {
            XLog.e("mqtt publish " + type + " failure->" + e.getMessage());
            // For example, a failed report for {"deviceId":"d1"} adds d1, and the next successful
            // report for d1 removes it. A duplicate add is a no-op, since this is a set.
            if (deviceId != null) {
                resendSet.add(deviceId);
            }
            return false;
        }
    }

    private static String deviceIdOf(String json) {
        try {
            // A missing deviceId or unparsable JSON gives null.
            return Jsonable.MAPPER.readTree(json).path("deviceId").asText(null);
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] statusPayload() {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("edgeId", edgeId);
        // Epoch milliseconds as a string, taken fresh at each call.
        payload.put("timestamp", String.valueOf(System.currentTimeMillis()));
        try {
            return Jsonable.MAPPER.writeValueAsBytes(payload);
        } catch (Exception e) {
            // Wrapped as unchecked, so open and connectComplete need no extra handler.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Works on the one MqttAsyncClient it was built for, not on the outer field, which a later
     * open may have replaced.
     */
    private class Handler implements MqttCallback {
        private final MqttAsyncClient c;
        private final String edgeId;

        Handler(MqttAsyncClient c, String edgeId) {
            this.c = c;
            this.edgeId = edgeId;
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // Called after the first connect and after every reconnect, so subscriptions and the
            // announcement repeat each time.
            XLog.i("mqtt connected->" + serverURI + " clientid->" + clientid + " reconnect->" + reconnect);
            try {
                String[] topics = new String[TopicType.COMMANDS.length];
                int[] qos = new int[topics.length];
                for (int i = 0; i < topics.length; i++) {
                    // For example, edgeId e1 gives $share/edgehvac/edge/e1/properties/write. The
                    // broker delivers each message to only one client in the edgehvac group.
                    topics[i] = "$share/edgehvac/" + TopicType.COMMANDS[i].topic(edgeId);
                    qos[i] = 1;
                }
                c.subscribe(topics, qos);
                // Sent after subscribing, with a fresh timestamp. If subscribe throws, this
                // announcement is skipped.
                c.publish(TopicType.CONNECTED.topic(edgeId), statusPayload(), 1, false);
            } catch (MqttException e) {
                XLog.e("mqtt subscribe or announce failure, exception->", e);
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            TopicType type = TopicType.fromTopic(topic);
            // callback is read once, so a concurrent setCallback cannot swap it between the null
            // check and the call.
            MessageCallback cb = callback;
            // Topics that do not match the edge/<edgeId>/<suffix> form, and messages that arrive
            // before a callback is set, are dropped.
            if (type == null || cb == null) {
                return;
            }
            try {
                // The payload is decoded as UTF-8. Exceptions from the callback are logged here
                // and do not propagate into Paho.
                cb.onMessage(type, TopicType.edgeIdOf(topic), new String(message.getPayload(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                XLog.e("mqtt handle " + topic + " failure, exception->", e);
            }
        }

        @Override
        public void disconnected(MqttDisconnectResponse response) {
            // Only logged. Recovery is left to automatic reconnect or to recoverMqtt.
            XLog.e("mqtt disconnected->" + response);
        }

        @Override
        public void mqttErrorOccurred(MqttException exception) {
            XLog.e("mqtt error, exception->", exception);
        }

        @Override
        public void deliveryComplete(IMqttToken token) {
        }

        @Override
        public void authPacketArrived(int reasonCode, MqttProperties properties) {
        }
    }
}
