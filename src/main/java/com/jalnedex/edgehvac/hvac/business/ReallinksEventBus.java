/*
 * Keeps the hub's state in static fields that controllers, policies and scenes read through the
 * static getters, and runs all work on one scheduled thread: load(), each tick and each cloud
 * command run there in the order they were submitted, so they never overlap. Cloud messages arrive
 * in onMessage, change newSysData or a device, and the answers go out through publish on the MQTT
 * client under licenseKey. Messages that controllers and policies post on the event bus reach the
 * @Subscribe methods and go to their topics the same way. applySystemState copies newSysData into
 * systemState, opens, closes or re-scenes the controllers, and posts a SystemStateMessage, which
 * onSystemState then publishes.
 */
package com.jalnedex.edgehvac.hvac.business;

import android.content.Context;

import cn.hutool.core.io.FileUtil;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.metadata.Jsonable;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.server.dog.DogMqtt5Client;
import com.jalnedex.edgehvac.core.server.mqtt.MessageCallback;
import com.jalnedex.edgehvac.core.server.mqtt.Mqtt5Client;
import com.jalnedex.edgehvac.core.server.mqtt.TopicType;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.devices.StandInDevices;
import com.jalnedex.edgehvac.hvac.business.scene.AutoScene;
import com.jalnedex.edgehvac.hvac.business.scene.LeaveHomeScene;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.business.syncset.SyncDeviceProperty;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.message.OthersMessageReply;
import com.jalnedex.edgehvac.hvac.common.message.RuleEngineUploadMessage;
import com.jalnedex.edgehvac.hvac.common.message.SystemStageMessage;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;
import com.jalnedex.edgehvac.hvac.common.model.SystemState;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.policy.PolicyManage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The edge controller hub. open() loads the files under getPath() (copied from the shipped assets
 * on first open), builds the eight controllers and starts one loop thread: every tick applies the
 * asked system state (newSysData) to the applied one (systemState), then runs the global rules,
 * and the protect rules alone while protected, else the running rules + run sync when on, the
 * stop rules + stop sync when off. Cloud commands run on the same thread. The loop skips its
 * ticks while the system property "edgehvac.loop" is "false" (tests that drive the policies
 * themselves).
 */
public class ReallinksEventBus implements MessageCallback {

    /**
     * Each name is looked for under path and, when it is absent, copied from the assets folder
     * edgehvac/ under the same name; load() fails on the first one that is neither on disk nor in
     * the assets.
     */
    private static final String[] FILES = {"baseconfig.json", "globalconfig.json", "devices.json", "productinfo.json"};
    /**
     * scheduleWithFixedDelay counts this delay from the end of one tick, so a slow tick pushes the
     * next one back instead of overlapping it.
     */
    private static final long TICK_MS = 1000;
    /**
     * Created eagerly; all the state it works on is static, so this one instance is just the
     * event-bus subscriber and the MQTT callback.
     */
    private static final ReallinksEventBus INSTANCE = new ReallinksEventBus();

    /**
     * Set by load() on the loop thread and null until then; sprayController is assigned after all
     * the others.
     */
    public static EnergyController energyController;
    public static FreshAirController freshAirController;
    public static HexController hexController;
    public static HMIController hmiController;
    public static ExtendController extendController;
    public static SmartHomeController shController;
    public static SmartCarController scController;
    public static SprayController sprayController;

    /** What was asked (cloud, policies); the loop applies it to systemState. */
    public static SystemState newSysData = new SystemState();
    /** What is applied. */
    public static SystemState systemState = new SystemState();
    public static RLEventType eventType = RLEventType.NORMAL;

    /**
     * Every device from devices.json, keyed by deviceId; it is concurrent because it is filled on
     * the loop thread and read from others through getDevices().
     */
    private static final Map<String, Device> devices = new ConcurrentHashMap<>();
    private static final Map<String, String> config = new ConcurrentHashMap<>();
    /**
     * productInfo and the controller fields are set in load(), path in open(), ip through setIp
     * and licenseKey through setLicenseKey; all are null until then.
     */
    private static RLProductInfo productInfo;
    private static String path;
    private static String ip;
    private static String licenseKey;
    /**
     * Non-null once open() has run, which is what makes later open() calls return at once.
     */
    private static ScheduledExecutorService loop;

    public static ReallinksEventBus of() {
        return INSTANCE;
    }

    public ReallinksEventBus setIp(String ip) {
        ReallinksEventBus.ip = ip;
        return this;
    }

    /**
     * Starts the hub once (context: the application's); later calls do nothing. Returns at once:
     * the work runs on the loop thread.
     */
    public synchronized void open(Context context) {
        // synchronized makes this check and the assignment below one step, so two threads calling
        // open() cannot start two loops.
        if (loop != null) {
            return;
        }
        // Ends with a slash, so file names are appended to it directly.
        path = context.getFilesDir().getAbsolutePath() + "/edgehvac/";
        loop = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "edgehvac-loop"));
        // Queued before the schedule on a single thread, so load() finishes before the first tick;
        // if it throws, sprayController stays null and every tick returns at once.
        loop.execute(() -> {
            try {
                load(context);
            } catch (Exception e) {
                XLog.e("edge hub start failure, exception->", e);
            }
        });
        loop.scheduleWithFixedDelay(this::tick, 0, TICK_MS, TimeUnit.MILLISECONDS);
    }

    private void load(Context context) throws Exception {
        for (String name : FILES) {
            File file = new File(path + name);
            if (!file.exists()) {
                FileUtil.writeFromStream(context.getAssets().open("edgehvac/" + name), file);
            }
        }
        // Top-level fields only: text is stored as is and any other value as its JSON text, e.g.
        // {"a":"x","b":5,"c":{"d":1}} gives a→x, b→5 and c→{"d":1}.
        Jsonable.MAPPER.readTree(new File(path + "globalconfig.json")).fields().forEachRemaining(e ->
                config.put(e.getKey(), e.getValue().isTextual() ? e.getValue().asText() : e.getValue().toString()));
        productInfo = Jsonable.MAPPER.readValue(new File(path + "productinfo.json"), RLProductInfo.class);
        // Groups devices by their controller name; a device whose name matches none of the eight
        // below stays in devices but goes to no controller.
        Map<String, Map<String, Device>> parts = new HashMap<>();
        for (JsonNode node : Jsonable.MAPPER.readTree(new File(path + "devices.json"))) {
            Device device = Device.fromJson(node);
            devices.put(device.getDeviceId(), device);
            parts.computeIfAbsent(device.getController(), k -> new ConcurrentHashMap<>()).put(device.getDeviceId(), device);
        }
        // every device is in getDevices() before any controller resolves its bindings
        energyController = EnergyController.of(part(parts, "energy"), config);
        // part() gives an empty map for a controller name no device uses, so each controller is
        // built even with no devices of its own.
        freshAirController = FreshAirController.of(part(parts, "freshAir"), config);
        hexController = HexController.of(part(parts, "hex"), config);
        hmiController = HMIController.of(part(parts, "hmi"), config);
        extendController = ExtendController.of(part(parts, "extend"), config);
        shController = SmartHomeController.of(part(parts, "smartHome"), config);
        scController = SmartCarController.of(part(parts, "smartcar"), config);
        // Kept in a local variable so that sprayController stays null, and ticks keep skipping,
        // until load() has finished.
        SprayController spray = SprayController.of(part(parts, "spray"), config);
        List<Controller> all = Arrays.asList(energyController, freshAirController, hexController, hmiController,
                extendController, shController, scController, spray);
        // Registers the controllers and the hub on the bus, so their @Subscribe methods get posted
        // messages from now on.
        all.forEach(EventBusUtil::register);
        EventBusUtil.register(this);
        // Called once here, before the hub counts as ready, so whatever getInstance() sets up
        // happens during load() and not in the first tick.
        PolicyManage.getInstance();
        // the scene is recorded while off; open applies it
        Scene scene = scene(systemState.getSceneType());
        all.forEach(c -> c.changeScene(scene));
        // set last: a non-null sprayController means the hub is ready
        sprayController = spray;
    }

    /**
     * computeIfAbsent also stores the empty map in parts, so a second call for the same name
     * returns the same map.
     */
    private static Map<String, Device> part(Map<String, Map<String, Device>> parts, String type) {
        return parts.computeIfAbsent(type, k -> new ConcurrentHashMap<>());
    }

    /**
     * Built again on every call from the static fields, so it reflects the controllers set by
     * load().
     */
    private static List<Controller> controllers() {
        return Arrays.asList(energyController, freshAirController, hexController, hmiController,
                extendController, shController, scController, sprayController);
    }

    /**
     * Any type other than LEAVEHOME, null included, gives an AutoScene; each call makes a new
     * instance.
     */
    private static Scene scene(SceneType type) {
        return type == SceneType.LEAVEHOME ? new LeaveHomeScene() : new AutoScene();
    }

    private void tick() {
        // The property is read on every tick, so setting it to "false" at runtime pauses the loop
        // and any other value resumes it.
        if (sprayController == null || "false".equals(System.getProperty("edgehvac.loop"))) {
            return;
        }
        try {
            // Applied first, so the rules below see this tick's switch, mode and scene.
            applySystemState();
            PolicyManage policies = PolicyManage.getInstance();
            policies.executeGlobalRule();
            // While protected, neither the running nor the stop rules run, whatever the switch is.
            if (policies.getIsProtected()) {
                policies.executeProtectRule();
            } else if (systemState.getSystemSwitch()) {
                policies.executeRunningRule();
                SyncDeviceProperty.getInstance().syncPropertiesInRunning(getCurrentModeType().toStr());
            } else {
                policies.executeStopRule();
                SyncDeviceProperty.getInstance().syncPropertiesInStop();
            }
        } catch (Exception e) {
            XLog.e("edge hub loop failure, exception->", e);
        }
    }

    /** newSysData → systemState: controllers opened/closed/given the scene, lmode/scenetype kept, state published. */
    private static void applySystemState() {
        // A null switch counts as off.
        boolean on = Boolean.TRUE.equals(newSysData.getSystemSwitch());
        // A null mode or scene in the request keeps the applied one, while the fan speed below is
        // copied as it is, null included.
        ModeType mode = newSysData.getMode() != null ? newSysData.getMode() : systemState.getMode();
        SceneType sceneType = newSysData.getSceneType() != null ? newSysData.getSceneType() : systemState.getSceneType();
        boolean switched = on != systemState.getSystemSwitch();
        boolean modeChanged = mode != systemState.getMode();
        boolean sceneChanged = sceneType != systemState.getSceneType();
        // Nothing changed: no controller call and no SystemStateMessage; the fan speeds are
        // compared with Objects.equals, so null equals null.
        if (!switched && !modeChanged && !sceneChanged && Objects.equals(newSysData.getFanSpeed(), systemState.getFanSpeed())) {
            return;
        }
        systemState.setSystemSwitch(on);
        systemState.setMode(mode);
        systemState.setSceneType(sceneType);
        systemState.setFanSpeed(newSysData.getFanSpeed());
        // Example: off → on with mode M opens every controller with M and then gives each a new
        // scene; when it is on and only the fan speed changes, neither happens, but the state is
        // still published.
        if (on && (switched || modeChanged)) {
            controllers().forEach(c -> c.open(mode));
        } else if (!on && switched) {
            controllers().forEach(Controller::close);
        }
        // Runs after open() so each controller gets the scene for the mode it was just opened in;
        // a scene change while off is also handed out here.
        if (sceneChanged || on && (switched || modeChanged)) {
            Scene scene = scene(sceneType);
            controllers().forEach(c -> c.changeScene(scene));
        }
        if (on) {
            // Written only while on, so the file keeps the last mode and scene that were actually
            // run.
            CommonUtils.setProperty(path + "temp/tempconfig.properties", "lmode", mode.toStr());
            CommonUtils.setProperty(path + "temp/tempconfig.properties", "scenetype", sceneType.getName());
        }
        // Posted on the bus rather than published directly; onSystemState forwards it to
        // SYSTEMSTATE_SYNC.
        EventBusUtil.post(new SystemStateMessage().setSSMessageId("")
                .setSSTimestamp(String.valueOf(System.currentTimeMillis()))
                .setSystemSwitch(on)
                .setMode(mode.toStr())
                .setScene(sceneType.getName())
                .setFanSpeed(systemState.getFanSpeed()));
    }

    // ---- cloud commands (Mqtt5Client / DogMqtt5Client callback), carried out on the loop thread

    @Override
    public void onMessage(TopicType type, String edgeId, String payload) {
        // Handed to the loop thread so a command never runs during a tick and the two cannot
        // interleave their updates to newSysData and systemState.
        loop.execute(() -> {
            try {
                JsonNode msg = Jsonable.MAPPER.readTree(payload);
                // A missing messageId becomes an empty string, which the replies then carry.
                String messageId = msg.path("messageId").asText("");
                JsonNode content = msg.path("content");
                // Only the fields present and non-null overwrite the request; applySystemState
                // runs at once instead of waiting for the next tick.
                if (type == TopicType.SYSTEMSTATE_SET) {
                    if (content.hasNonNull("systemSwitch")) newSysData.setSystemSwitch(content.get("systemSwitch").asBoolean());
                    if (content.hasNonNull("mode")) newSysData.setMode(ModeType.toModeType(content.get("mode").asText()));
                    if (content.hasNonNull("scene")) newSysData.setSceneType(SceneType.toSceneType(content.get("scene").asText()));
                    if (content.hasNonNull("fanSpeed")) newSysData.setFanSpeed(content.get("fanSpeed").asText());
                    applySystemState();
                } else if (type == TopicType.PROPERTIES_WRITE) {
                    // deviceId and properties are read from the top level of the message, not from
                    // content.
                    writeProperties(messageId, msg.path("deviceId").asText(), msg.path("properties"));
                } else if (type == TopicType.OTHERS_SET) {
                    setRuntime(messageId, msg.path("type").asText(), content);
                }
            } catch (Exception e) {
                XLog.e("edge hub command failure, topic->" + type + " exception->", e);
            }
        });
    }

    /**
     * An unknown device is only logged: no reply and no notice go out.
     */
    private void writeProperties(String messageId, String deviceId, JsonNode properties) {
        Device device = devices.get(deviceId);
        if (device == null) {
            XLog.e("write properties, unknown device->" + deviceId);
            return;
        }
        HashMap<String, Object> notice = new HashMap<>();
        notice.put("deviceId", deviceId);
        ReportPropertyMessage reply = new ReportPropertyMessage();
        reply.setMessageId(messageId);
        reply.setTimestamp(String.valueOf(System.currentTimeMillis()));
        reply.setDeviceId(deviceId);
        reply.setRetCode(HVACError.NONE.code);
        reply.setRetMsg("");
        // Only ids the device has metadata for are written; any other id is skipped silently and
        // appears in neither notice nor reply.
        properties.fields().forEachRemaining(e -> device.getPropertyMetadataWithId(e.getKey()).ifPresent(p -> {
            // The JSON value becomes a plain Java value, e.g. 5 → Integer, 2.5 → Double, "on" →
            // String.
            Object value = Jsonable.MAPPER.convertValue(e.getValue(), Object.class);
            if (p.getMetaDataType() instanceof BooleanType) {
                // The value goes through its text, so only "true" in any case gives true; 1 or
                // "yes" gives false.
                Controller.controlBoolTypeProperty(device, p, Boolean.valueOf(String.valueOf(value)));
            } else if (p.getMetaDataType() instanceof EnumType) {
                Controller.controlEnumTypeProperty(device, p, ((EnumType) p.getMetaDataType()).getElementKey(value));
            } else {
                Controller.controlNumTypeProperty(device, p, value);
            }
            // notice holds the value as asked, while the reply below holds the property's value
            // after the write.
            notice.put(p.getId(), value);
            // the device's feedback has come back by now (the bus is synchronous)
            reply.getProperties().put(p.getId(), p.getValue());
        }));
        // Posted even when no property matched, in which case it holds only deviceId.
        EventBusUtil.post(notice);
        publish(TopicType.PROPERTIES_WRITE_REPLY, reply);
    }

    /**
     * A LinkedHashMap keeps enable before list in the stored runtime and in the reply; a missing
     * enable reads as false.
     */
    private void setRuntime(String messageId, String type, JsonNode content) throws Exception {
        HashMap<String, Object> runtime = new LinkedHashMap<>();
        runtime.put("enable", content.path("enable").asBoolean());
        runtime.put("list", Jsonable.MAPPER.convertValue(content.path("list"), ArrayList.class));
        if ("sysRuntimeSet".equals(type)) {
            // The system runtime is stored in the product info and saved to disk.
            productInfo.getEdge().setRuntime(Jsonable.MAPPER.convertValue(runtime, RLProductInfo.Edge.RunTime.class));
            productInfo.updateProductInfoToDisk();
        } else if ("deviceRuntimeSet".equals(type)) {
            String deviceId = content.path("deviceId").asText();
            Device device = devices.get(deviceId);
            if (device == null) {
                XLog.e("runtime set, unknown device->" + deviceId);
                return;
            }
            // A copy is stored before deviceId is added, so the device keeps only enable and list
            // while the reply also carries deviceId.
            device.addDeviceExpand("runtime", new LinkedHashMap<>(runtime));
            runtime.put("deviceId", deviceId);
        } else {
            // Any other type is ignored and gets no reply.
            return;
        }
        publish(TopicType.OTHERS_REPLY, OthersMessageReply.of(messageId, String.valueOf(System.currentTimeMillis()),
                HVACError.NONE.code, "", type, "", runtime));
    }

    // ---- what the controllers, policies and devices post

    @Subscribe
    public void onWrite(WritePropertyCommand command) {
        // Every WritePropertyCommand posted through EventBusUtil reaches this subscriber,
        // registered in load(), and is passed on unchanged to StandInDevices.write.
        StandInDevices.write(command);
    }

    /**
     * This and the subscribers below each map one posted message class to one MQTT topic and add
     * nothing to the message.
     */
    @Subscribe
    public void onReport(ReportPropertyMessage message) {
        publish(TopicType.PROPERTIES_REPORT, message);
    }

    @Subscribe
    public void onSystemState(SystemStateMessage message) {
        publish(TopicType.SYSTEMSTATE_SYNC, message);
    }

    @Subscribe
    public void onStage(SystemStageMessage message) {
        publish(TopicType.STAGE, message);
    }

    @Subscribe
    public void onOthersReply(OthersMessageReply message) {
        publish(TopicType.OTHERS_REPLY, message);
    }

    @Subscribe
    public void onRuleUpload(RuleEngineUploadMessage message) {
        publish(TopicType.RULE_UPLOAD, message);
    }

    /**
     * Serialised as its runtime class and sent under the current licenseKey; a failure is logged
     * and the message is dropped, with no retry.
     */
    private static void publish(TopicType type, Jsonable message) {
        try {
            Mqtt5Client.getInstance().publishMessage(type, licenseKey, message.toJson(message.getClass()), 0);
        } catch (Exception e) {
            XLog.e("edge hub publish " + type + " failure, exception->", e);
        }
    }

    // ---- shared state read by controllers and policies

    public static Map<String, Device> getDevices() {
        // The live map, not a copy: callers see devices that load() adds later.
        return devices;
    }

    public static Map<String, String> getConfig() {
        return config;
    }

    public static RLProductInfo getProductInfo() {
        return productInfo;
    }

    public static String getPath() {
        return path;
    }

    public static String getIp() {
        return ip;
    }

    public static String getLicenseKey() {
        return licenseKey;
    }

    /** A new key is a new edge identity: the cloud links of the old one are closed (RestorePolicy relinks). */
    public static void setLicenseKey(String licenseKey) {
        // Example: null → A or A → A closes nothing; A → B closes both clients before B is stored.
        if (ReallinksEventBus.licenseKey != null && !ReallinksEventBus.licenseKey.equals(licenseKey)) {
            Mqtt5Client.getInstance().close();
            DogMqtt5Client.getInstance().close();
        }
        ReallinksEventBus.licenseKey = licenseKey;
    }

    /** The asked switch: a shutdown asked in this tick already counts. */
    public static boolean getSystemSwitch() {
        // Unlike getSystemState(), this does not wait for applySystemState to copy the request.
        return Boolean.TRUE.equals(newSysData.getSystemSwitch());
    }

    public static SystemState getSystemState() {
        return systemState;
    }

    /**
     * The applied mode; a mode asked through newSysData shows here only after the next
     * applySystemState.
     */
    public static ModeType getCurrentModeType() {
        return systemState.getMode();
    }

    public static SceneType getScene() {
        return systemState.getSceneType();
    }

    /**
     * Only asks for the scene: getScene() keeps returning the old one until the next tick or cloud
     * command applies it.
     */
    public static void setScene(SceneType scene) {
        newSysData.setSceneType(scene);
    }
}
