/*
 * Drives the opened hub end to end and watches what it sends to the cloud. Once per class, an MQTT
 * listener subscribes to everything under this edge's topic and stores each message as a topic
 * suffix and text payload in one shared synchronized list. Tests start the cloud link, act through
 * BoxBiz calls or SYSTEMSTATE_SET messages fed straight into the hub, then poll device values.
 * They search the recorded publishes from newest to oldest. The list is cleared before each test
 * and again just before an action, so a search only sees what followed that action.
 */
package com.jalnedex.edgehvac.hvac.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.app.devlib.biz.BoxBiz;
import com.app.ral.TestEnv;
import com.app.ral.login.LoginActivity;
import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.Jsonable;
import com.jalnedex.edgehvac.core.server.dog.DogMqtt5Client;
import com.jalnedex.edgehvac.core.server.mqtt.Mqtt5Client;
import com.jalnedex.edgehvac.core.server.mqtt.TopicType;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.policy.action.AutoRestartPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.RestorePolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ReallinksEventBusTest {
    /**
     * This edge id appears in the topic filter, in injected system messages and in the BoxBiz
     * calls.
     */
    private static final String EDGE = "EDGE-HVAC-0001";
    /** Everything the edge publishes, as [suffix, payload]. */
    private static final List<String[]> edge = Collections.synchronizedList(new ArrayList<>());
    private static MqttClient listener;
    private Context context;

    @BeforeClass
    public static void cloud() throws Exception {
        // The nanoTime suffix keeps this client id from matching any other client, since a broker
        // drops an existing session when the same id connects.
        listener = new MqttClient(broker(), "hub-test-" + System.nanoTime(), new MemoryPersistence());
        listener.connect();
        // For example, topic "edge/EDGE-HVAC-0001/a/b" is stored as "a/b". Paho calls this on its
        // own thread, which is why the list is synchronized.
        listener.subscribe("edge/" + EDGE + "/#", (topic, m) ->
                edge.add(new String[]{topic.substring(("edge/" + EDGE + "/").length()), new String(m.getPayload(), StandardCharsets.UTF_8)}));
    }

    /** This class loader's broker (ral.mqtt.broker is shared by every sandbox's cloud in the JVM). */
    private static String broker() {
        return "tcp://127.0.0.1:" + TestEnv.cloud().mqttPort();
    }

    @AfterClass
    public static void close() throws Exception {
        // Switches the system off before the listener goes away, so later classes in the JVM start
        // from off.
        system("{\"systemSwitch\":false}");
        listener.disconnect();
        listener.close();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clearing here keeps one test's publishes out of the next test's searches.
        edge.clear();
        TestEnv.edge(context);
        ReallinksEventBus.of().setIp("192.0.2.7").open(context);
        // Waits up to 10 s for the spray controller to be set, as the sign that the hub has
        // opened.
        TestEnv.waitFor(() -> ReallinksEventBus.sprayController != null, 10000);
        // the hub may have been opened earlier in this JVM with another files dir
        Files.write(new File(ReallinksEventBus.getPath() + "baseconfig.json").toPath(),
                Files.readAllBytes(new File(context.getFilesDir(), "edgehvac/baseconfig.json").toPath()));
    }

    private static Device device(String id) {
        return ReallinksEventBus.getDevices().get(id);
    }

    private static Object value(String deviceId, String property) {
        return device(deviceId).getPropertyMetadataWithId(property).get().getValue();
    }

    private static void link() {
        // The restore policy brings the links up, and both the main and the watchdog MQTT clients
        // must report ready within 20 s.
        new RestorePolicy().process(new PolicyMode(PolicyType.RESTORE));
        TestEnv.waitFor(() -> Mqtt5Client.getInstance().isReady() && DogMqtt5Client.getInstance().isReady(), 20000);
    }

    /** The last payload the edge published on the suffix whose JSON passes the test. */
    private static JsonNode published(TopicType type, Predicate<JsonNode> test) {
        // Iterating a Collections.synchronizedList needs a lock on the list itself, or the paho
        // thread could add during the loop.
        synchronized (edge) {
            // Walking backwards returns the latest match, not an earlier publish on the same
            // suffix.
            for (int i = edge.size() - 1; i >= 0; i--) {
                if (!edge.get(i)[0].equals(type.getSuffix())) continue;
                try {
                    // A payload that is not JSON is skipped, not treated as a failure.
                    JsonNode node = Jsonable.MAPPER.readTree(edge.get(i)[1]);
                    if (test.test(node)) return node;
                } catch (Exception ignored) {
                }
            }
        }
        // Returns null when nothing matches. Callers either wait for a non-null result or assert
        // null.
        return null;
    }

    private static void system(String content) {
        // Bypasses the broker. For example, system("{\"systemSwitch\":false}") delivers
        // {"messageId":"t","content":{"systemSwitch":false}}.
        ReallinksEventBus.of().onMessage(TopicType.SYSTEMSTATE_SET, EDGE, "{\"messageId\":\"t\",\"content\":" + content + "}");
    }

    @Test
    public void loginOpensHubWithControllersAndFiles() {
        // The checks after this line expect the activity's setup to open the hub with the
        // activity's own IP address and files.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(login.getDeviceIpAddress(), ReallinksEventBus.getIp());
        String path = ReallinksEventBus.getPath();
        assertTrue(path.endsWith("/edgehvac/"));
        for (String f : new String[]{"baseconfig.json", "globalconfig.json", "devices.json", "productinfo.json", "temp/custom.properties", "scene/energy-201"}) {
            assertTrue(f, new File(path + f).exists());
        }
        // Seven devices are expected from devices.json.
        assertEquals(7, ReallinksEventBus.getDevices().size());
        assertTrue(ReallinksEventBus.hmiController.getDevices().keySet().containsAll(List.of("hmi-101", "hmi-102")));
        // assertSame shows the controller holds the same Device objects as the hub's map, not
        // copies.
        assertSame(device("energy-201"), ReallinksEventBus.energyController.getDevices().get("energy-201"));
        assertSame(device("freshair-401"), ReallinksEventBus.freshAirController.getDevices().get("freshair-401"));
        assertSame(device("sh-601"), ReallinksEventBus.shController.getDevices().get("sh-601"));
        // Spaces are removed so the expected text matches the compact JSON stored under "energy".
        assertEquals("{\"refrigeration\": true, \"heating\": true, \"dehumidity\": true, \"ventilate\": false}".replace(" ", ""),
                ReallinksEventBus.getConfig().get("energy"));
    }

    @Test
    public void cloudLinkConnectsAndReportsOnline() throws Exception {
        link();
        // the link may have come up before this class listened: take its session over, so it
        // reconnects and announces itself again
        edge.clear();
        // Uses the edge link's own client id.
        MqttClient intruder = new MqttClient(broker(), "mqttedge_edgehvac_" + EDGE, new MemoryPersistence());
        intruder.connect();
        intruder.disconnect();
        intruder.close();
        // Passes only once a CONNECTED message naming this edge arrives, within 15 s.
        TestEnv.waitFor(() -> published(TopicType.CONNECTED, n -> EDGE.equals(n.path("edgeId").asText())) != null, 15000);
    }

    @Test
    public void switchOnWithModeDrivesDevicesAndPublishesState() throws Exception {
        link();
        system("{\"systemSwitch\":false}");
        // Starting from off makes the heating change a real switch-on.
        TestEnv.waitFor(() -> !ReallinksEventBus.getSystemState().getSystemSwitch(), 5000);
        edge.clear();
        BoxBiz.changeMode(context, EDGE, "heating", true, (code, msg, data) -> {});
        // Heating puts the heat pump in mode 2 and switches the heat pump, the exchanger and
        // hmi-102 on.
        TestEnv.waitFor(() -> Objects.equals(value("energy-201", "mode"), 2) && Objects.equals(value("energy-201", "switch"), true)
                && Objects.equals(value("hex-301", "switch"), true) && Objects.equals(value("hmi-102", "switch"), true), 10000);
        TestEnv.waitFor(() -> published(TopicType.SYSTEMSTATE_SYNC, n -> n.path("content").path("systemSwitch").asBoolean()
                && n.path("content").path("mode").asText().equals("heating")) != null, 5000);

        // ventilate hides the heat pump and the exchanger: they are closed once, then left alone
        BoxBiz.changeMode(context, EDGE, "ventilate", true, (code, msg, data) -> {});
        TestEnv.waitFor(() -> Objects.equals(value("energy-201", "mode"), 0) && Objects.equals(value("hex-301", "switch"), false), 10000);
        // The first sleep lets the closing writes and their reports finish. After clearing, a 2.5
        // s window must pass with no report from either device. String.matches needs the whole id
        // to match one of the two alternatives.
        Thread.sleep(1000);
        edge.clear();
        Thread.sleep(2500);
        assertNull(published(TopicType.PROPERTIES_REPORT, n -> n.path("deviceId").asText().matches("energy-201|hex-301")));
    }

    @Test
    public void switchOffStopsDevices() {
        link();
        // Sets up an on state through an injected message, so only the switch-off goes through
        // BoxBiz.
        system("{\"systemSwitch\":true,\"mode\":\"refrigeration\"}");
        TestEnv.waitFor(() -> Objects.equals(value("energy-201", "switch"), true), 10000);
        edge.clear();
        BoxBiz.changeMode(context, EDGE, "refrigeration", false, (code, msg, data) -> {});
        // Switching off must close the heat pump to mode 0 and switch both it and the exchanger
        // off.
        TestEnv.waitFor(() -> Objects.equals(value("energy-201", "switch"), false) && Objects.equals(value("energy-201", "mode"), 0)
                && Objects.equals(value("hex-301", "switch"), false), 10000);
        TestEnv.waitFor(() -> published(TopicType.SYSTEMSTATE_SYNC, n -> !n.path("content").path("systemSwitch").asBoolean()) != null, 5000);
    }

    @Test
    public void cloudPropertyWriteReachesDeviceAndComesBack() {
        link();
        // The target always differs from the current value: 27 becomes 26, and anything else
        // becomes 27. The write therefore always causes a change and a new report.
        int target = Objects.equals(value("hmi-101", "tempSet"), 27) ? 26 : 27;
        BoxBiz.setTemp(context, "hmi-101", EDGE, String.valueOf(target), (code, msg, data) -> {});
        TestEnv.waitFor(() -> Objects.equals(value("hmi-101", "tempSet"), target), 10000);
        TestEnv.waitFor(() -> published(TopicType.PROPERTIES_REPORT, n -> n.path("deviceId").asText().equals("hmi-101")
                && n.path("properties").path("tempSet").asInt() == target) != null, 5000);
        // The write reply must echo a message id starting "cloud-" and carry the new value.
        TestEnv.waitFor(() -> published(TopicType.PROPERTIES_WRITE_REPLY, n -> n.path("deviceId").asText().equals("hmi-101")
                && n.path("messageId").asText().startsWith("cloud-") && n.path("properties").path("tempSet").asInt() == target) != null, 5000);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void runtimeSetIsStoredAndAnswered() throws Exception {
        link();
        // One runtime is set on a device and one on the whole edge, and each is answered with its
        // own reply type.
        BoxBiz.setRuntime(context, "hmi-102", false, "08:00", "18:30", (code, msg, data) -> {});
        BoxBiz.setRuntime(context, EDGE, false, "06:30", "22:00", (code, msg, data) -> {});
        TestEnv.waitFor(() -> published(TopicType.OTHERS_REPLY, n -> n.path("type").asText().equals("sysRuntimeSet")) != null
                && published(TopicType.OTHERS_REPLY, n -> n.path("type").asText().equals("deviceRuntimeSet")) != null, 10000);
        // The device runtime is kept in the device's "runtime" expand as a list of start and end
        // entries.
        Map<String, Object> runtime = (Map<String, Object>) device("hmi-102").getDeviceExpand("runtime").get();
        assertEquals("18:30", ((List<Map<String, Object>>) runtime.get("list")).get(0).get("end"));
        JsonNode reply = published(TopicType.OTHERS_REPLY, n -> n.path("type").asText().equals("deviceRuntimeSet"));
        assertEquals("hmi-102", reply.path("content").path("deviceId").asText());
        assertEquals("08:00", reply.path("content").path("list").get(0).path("start").asText());
        assertEquals("22:00", ReallinksEventBus.getProductInfo().getEdge().getRuntime().getList().get(0).getEnd());
        // The edge runtime must also reach productinfo.json on disk, not just the in-memory
        // product info.
        String disk = new String(Files.readAllBytes(new File(ReallinksEventBus.getPath() + "productinfo.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(disk.contains("\"06:30\""));
    }

    @Test
    public void deviceAddedWhileOnGetsCurrentMode() throws Exception {
        system("{\"systemSwitch\":true,\"mode\":\"heating\",\"scene\":\"default\"}");
        // The injected scene "default" is expected to appear as SceneType.AUTO on the energy
        // controller.
        TestEnv.waitFor(() -> ReallinksEventBus.getSystemState().getSystemSwitch() && ReallinksEventBus.getCurrentModeType() == ModeType.HEATING
                && ReallinksEventBus.energyController.getCurrentScene().getSceneType() == SceneType.AUTO, 5000);
        Device added = Device.fromJson(Jsonable.MAPPER.readTree("{\"deviceId\":\"energy-202\",\"controller\":\"energy\","
                + "\"protocol\":{\"type\":\"stub\",\"params\":{\"address\":21}},\"properties\":["
                + "{\"id\":\"mode\",\"value\":0,\"writable\":true,\"dataType\":{\"type\":\"enum\",\"elements\":[{\"key\":\"close\",\"value\":0},{\"key\":\"heating\",\"value\":2}]}},"
                + "{\"id\":\"suTarTemp\",\"value\":30,\"writable\":true,\"dataType\":{\"type\":\"int\"}}]}"));
        // The device goes into the hub's map before the controller adds it, matching how loaded
        // devices are registered.
        ReallinksEventBus.getDevices().put("energy-202", added);
        try {
            ReallinksEventBus.energyController.addDevice(added);
            // Adding while the system is on in heating sets mode to code 2 and changes suTarTemp
            // from 30 to 34.
            assertEquals(2, value("energy-202", "mode"));
            assertEquals(34, value("energy-202", "suTarTemp"));
        } finally {
            // Removed from both the controller and the map, so other tests still see seven
            // devices.
            ReallinksEventBus.energyController.removeDeviceWithId("energy-202");
            ReallinksEventBus.getDevices().remove("energy-202");
        }
    }

    @Test
    public void lastModeAndSceneRoundTripThroughTempConfig() {
        system("{\"systemSwitch\":true,\"mode\":\"dehumidity\",\"scene\":\"leaveHome\"}");
        TestEnv.waitFor(() -> ReallinksEventBus.getCurrentModeType() == ModeType.DEHUMIDITY, 5000);
        // The switch-off message carries refrigeration and default, but the saved file must keep
        // dehumidity and leaveHome from the on state.
        system("{\"systemSwitch\":false,\"mode\":\"refrigeration\",\"scene\":\"default\"}");
        TestEnv.waitFor(() -> ReallinksEventBus.getCurrentModeType() == ModeType.REFRIGERATION, 5000);
        Map<String, String> saved = CommonUtils.getAllProperties(ReallinksEventBus.getPath() + "temp/tempconfig.properties");
        assertEquals("dehumidity", saved.get("lmode"));
        assertEquals("leaveHome", saved.get("scenetype"));
        // The restart policy must switch the system back on with the mode and scene read from the
        // saved file.
        new AutoRestartPolicy().process(new PolicyMode(PolicyType.RESTART));
        TestEnv.waitFor(() -> ReallinksEventBus.getSystemState().getSystemSwitch() && ReallinksEventBus.getCurrentModeType() == ModeType.DEHUMIDITY
                && ReallinksEventBus.getScene() == SceneType.LEAVEHOME, 5000);
    }
}
