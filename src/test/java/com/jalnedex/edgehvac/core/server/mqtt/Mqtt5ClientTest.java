package com.jalnedex.edgehvac.core.server.mqtt;

import static org.junit.Assert.assertTrue;

import com.app.ral.TestEnv;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Mqtt5Client at the stand-in cloud's mosquitto, watched by an MQTT 3.1.1 client as the panel's. */
@RunWith(RobolectricTestRunner.class)
public class Mqtt5ClientTest {

    private static int port;

    @BeforeClass
    public static void cloud() {
        port = TestEnv.cloud().mqttPort();
    }

    @AfterClass
    public static void close() {
        Mqtt5Client.getInstance().close();
    }

    private static void waitFor(List<String> got, String prefix) {
        TestEnv.waitFor(() -> got.stream().anyMatch(s -> s.startsWith(prefix)), 5000);
    }

    @Test
    public void reportArrivesOnItsTopicAndCommandsReachTheCallback() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        List<String> commands = new CopyOnWriteArrayList<>();
        MqttAsyncClient watcher = new MqttAsyncClient("tcp://127.0.0.1:" + port, "core-watcher", new MemoryPersistence());
        watcher.connect().waitForCompletion(5000);
        watcher.subscribe("edge/E-1/#", 1, (topic, m) -> got.add(topic + " " + new String(m.getPayload()))).waitForCompletion(5000);

        Mqtt5Client.getInstance().setClientid("mqttedge_edgehvac_E-1").setUsername("hvac_E-1").setEdgeId("E-1")
                .setPassword("p").setBroker("127.0.0.1").setPort(port)
                .setCallback((type, edgeId, payload) -> commands.add(type + " " + edgeId + " " + payload)).open();
        waitFor(got, "edge/E-1/connected {\"edgeId\":\"E-1\"");

        ReportPropertyMessage report = new ReportPropertyMessage();
        report.setDeviceId("hmi-101");
        report.getProperties().put("temperature", 25.5);
        Mqtt5Client.getInstance().publishMessage(TopicType.PROPERTIES_REPORT, "E-1", report.toJson(ReportPropertyMessage.class), 1);
        waitFor(got, "edge/E-1/properties/report {\"messageId\":null,\"timestamp\":null,\"deviceId\":\"hmi-101\"");
        assertTrue(got.toString(), got.toString().contains("\"properties\":{\"temperature\":25.5}"));

        watcher.publish("edge/E-1/systemstate/set", "{\"messageId\":\"7\"}".getBytes(), 1, false).waitForCompletion(5000);
        waitFor(commands, "SYSTEMSTATE_SET E-1 {\"messageId\":\"7\"}");
        watcher.disconnect().waitForCompletion(5000);
    }
}
