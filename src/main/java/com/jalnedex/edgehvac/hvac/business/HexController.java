/*
 * Controls the devices of the "hex" controller type. It builds a default scene file per device
 * with supply and return target temperatures for each mode, pushes scene targets to devices when
 * the scene changes, and switches devices, pumps and the www rate outputs on or off as the system
 * opens, closes and syncs. Each set method first writes to every property that the device's "bind"
 * relevancy list maps to its function type, then to the device's own property of that id, so both
 * a bound and a native property may be written. State is the devices map, the config map and the
 * inherited current scene, mode and system switch. Property-change events reach
 * noticeUpdatePropertyValue as a Guava subscriber and feed target temperatures back into the
 * current scene.
 */
package com.jalnedex.edgehvac.hvac.business;

import cn.hutool.core.io.FileUtil;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.scene.AutoScene;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.business.scene.SceneData;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import jakarta.annotation.Nonnull;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@Data
@EqualsAndHashCode(callSuper = true)
public class HexController extends ControllerExtend {
    /**
     * Looked up with an event's deviceId in noticeUpdatePropertyValue; every bulk operation
     * iterates its values.
     */
    private Map<String, Device> devices;
    /**
     * createScene parses the suTempHex and reTempHex entries as JSON objects holding one integer
     * per mode string.
     */
    private Map<String, String> config;

    /**
     * Config has to be set before createBaseSceneConfig, because createScene reads suTempHex and
     * reTempHex from it. Devices given here do not go through addDevice, so construction sends no
     * mode or switch command; they only get scene files, bind handling and enable flags.
     */
    public static HexController of(Map<String, Device> devices, Map<String, String> config) {
        HexController controller = new HexController();
        controller.setDevices(devices);
        controller.setConfig(config);
        controller.createBaseSceneConfig();
        // Runs once per device after the scene files exist; the Lombok setter keeps the caller's
        // map itself, so later changes to that map are seen here.
        devices.values().forEach(device -> {
            controller.handleBindRS(device);
            controller.handleEnable(device);
        });
        return controller;
    }

    @Override
    public Map<String, Device> getDevices() {
        return devices;
    }

    @Override
    public Map<String, String> getConfig() {
        return config;
    }


    /**
     * Returns the supply temperature of the last qualifying device visited, or null when no
     * qualifying device has a non-null reading. A device qualifies when its areaPath expansion is
     * a prefix of the requested path (a device at "/b1" serves "/b1/f2") and its switch property
     * is not off; a device with no areaPath or no switch value passes. Within one device a bound
     * suTemp property overrides the native reading, and a later device overrides an earlier one in
     * the map's iteration order.
     */
    public Object getDefaultSuTemp(@Nonnull String areaPath) {
        AtomicReference<Object> suTemp = new AtomicReference<>();
//        设备上有开关属性，开关就判定设备上下线
        getDevices().values().stream()
                .filter(device -> {
                    // The AtomicBoolean is only a mutable flag that the ifPresent lambdas can
                    // clear.
                    AtomicBoolean enable = new AtomicBoolean(true);
                    device.getDeviceExpand("areaPath").ifPresent(it -> {
                        if (!areaPath.startsWith(String.valueOf(it))) {
                            enable.set(false);
                        }
                    });
                    device.getPropertyMetadataWithId("switch").ifPresent(it -> {
                        if (it.getValue() != null) {
                            // parseBoolean is true only for the text "true" in any case, so a
                            // numeric 1 becomes "1" and counts as off, excluding the device.
                            if (!Boolean.parseBoolean(String.valueOf(it.getValue()))) {
                                enable.set(false);
                            }
                        }
                    });
                    return enable.get();
                }).forEach(device -> {
                    device.getPropertyMetadataWithId("suTemp").ifPresent(it -> {
                        if (it.getValue() != null) {
                            suTemp.set(it.getValue());
                        }
                    });
                    // The bind expansion is cast to a map whose relevancy list holds maps with
                    // funcType and sPropertyId; when relevancy is absent an empty list is used and
                    // the loop does nothing.
                    if (device.getMetaExpand("bind").isPresent()) {
                        LinkedHashMap<String, Object> bindCustom = (LinkedHashMap<String, Object>) device.getMetaExpand("bind").get();
                        var relevancy = bindCustom.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bindCustom.get("relevancy") : new ArrayList<LinkedHashMap<String, Object>>();

                        for (var cus : relevancy) {
                            String sPropertyId = "";
                            String funcType = cus.get("funcType") != null ? cus.get("funcType").toString() : "";
                            if (cus.get("sPropertyId") != null) {
                                sPropertyId = cus.get("sPropertyId").toString();
                            }
                            // Only suTemp entries count here; a bound property with a value
                            // replaces the native reading taken just above.
                            if (Objects.equals(funcType, "suTemp")) {
                                device.getPropertyMetadataWithId(sPropertyId).ifPresent(it -> {
                                    if (it.getValue() != null) {
                                        suTemp.set(it.getValue());
                                    }
                                });
                            }
                        }
                    }
                });

        return suTemp.get();
    }

    /**
     * Uses the same device selection as getDefaultSuTemp, but reads return temperatures: native
     * reTemp, then bound reTemp entries. The last non-null value wins, and the result is null when
     * nothing qualifies.
     */
    public Object getDefaultReTemp(@Nonnull String areaPath) {
        AtomicReference<Object> reTemp = new AtomicReference<>();

        getDevices().values().stream()
                .filter(device -> {
                    AtomicBoolean enable = new AtomicBoolean(true);
                    device.getDeviceExpand("areaPath").ifPresent(it -> {
                        if (!areaPath.startsWith(String.valueOf(it))) {
                            enable.set(false);
                        }
                    });
                    device.getPropertyMetadataWithId("switch").ifPresent(it -> {
                        if (it.getValue() != null) {
                            if (!Boolean.parseBoolean(String.valueOf(it.getValue()))) {
                                enable.set(false);
                            }
                        }
                    });
                    return enable.get();
                }).forEach(device -> {
                    device.getPropertyMetadataWithId("reTemp").ifPresent(it -> {
                        if (it.getValue() != null) {
                            reTemp.set(it.getValue());
                        }
                    });
                    if (device.getMetaExpand("bind").isPresent()) {
                        LinkedHashMap<String, Object> bindCustom = (LinkedHashMap<String, Object>) device.getMetaExpand("bind").get();
                        var relevancy = bindCustom.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bindCustom.get("relevancy") : new ArrayList<LinkedHashMap<String, Object>>();

                        for (var cus : relevancy) {
                            String sPropertyId = "";
                            String funcType = cus.get("funcType") != null ? cus.get("funcType").toString() : "";
                            if (cus.get("sPropertyId") != null) {
                                sPropertyId = cus.get("sPropertyId").toString();
                            }
                            // Bound reTemp properties are read after the native one, so they take
                            // precedence within a device.
                            if (Objects.equals(funcType, "reTemp")) {
                                device.getPropertyMetadataWithId(sPropertyId).ifPresent(it -> {
                                    if (it.getValue() != null) {
                                        reTemp.set(it.getValue());
                                    }
                                });
                            }
                        }
                    }
                });


        return reTemp.get();
    }


    /**
     * After the superclass registers the device, its scene file is always rewritten with defaults,
     * unlike createBaseSceneConfig, which keeps an existing file.
     */
    @Override
    public void addDevice(Device device) {
        super.addDevice(device);
        createBaseSceneConfigWithDevice(device);
        // While the system switch is off, the device gets no mode or switch command here.
        if (!getCurrentSysState().getSystemSwitch()) {
            return;
        }
        initDeviceCapacity(device);
    }

    /**
     * The requested type is only checked for visibility. Each device is then set to the
     * controller's current mode type, which initDeviceCapacity reads for itself.
     */
    @Override
    protected void open(ModeType type) {
        if (!checkIsVisible(type)) {
            XLog.i("open type not support!");
            return;
        }
        this.devices.values().forEach(device -> {
            initDeviceCapacity(device);
        });
    }

    /**
     * Visibility of the current mode is checked again because addDevice reaches this method
     * without open's check. The mode is set before the switch goes on, and both pumps are then
     * requested on; the pump setters skip native pumps already in that state.
     */
    private void initDeviceCapacity(Device device) {
        var type = getCurrentModeType();

        if (!checkIsVisible(type)) {
            return;
        }

        XLog.i("set device->" + device.getDeviceId() + " mode type->" + type);
        this.setMode(device, type);
        XLog.i("open device->" + device.getDeviceId() + " switch");
        this.setSwitch(device, true);
        this.setPumpSetRate(device, true);
        this.setPumpSetRateHeat(device, true);
    }

    /**
     * Turns every device fully off: switch, both pumps, www rate to 0 and its switch off. Through
     * setWwwSetRateSwitch, bound wwwSetRateSwitchC properties are driven true, and the native one
     * is driven true only while the system switch is on.
     */
    @Override
    protected void close() {
        this.devices.values().forEach(device -> {
            this.setSwitch(device, false);
            this.setPumpSetRate(device, false);
            this.setPumpSetRateHeat(device, false);
            this.setWwwSetRate(device, 0);
            this.setWwwSetRateSwitch(device, false);
        });
    }

    /**
     * Keeps the stored targets of any device that already has a scene file, and writes defaults
     * only where none exists.
     */
    @Override
    public void createBaseSceneConfig() {
        devices.values().forEach(device -> {
            // The file path is Scene.getScenePath() followed directly by the device id, with no
            // separator added here.
            if (FileUtil.exist(Scene.getScenePath() + device.getDeviceId())) {
                return;
            }
            createBaseSceneConfigWithDevice(device);
        });
    }

    /**
     * Builds one SceneData of deviceType "hex" with four entries keyed "<auto scene name>-<mode
     * string>", the key form updateDeviceCapacity looks up, and stores it through AutoScene. Any
     * failure, such as a mode missing from the config JSON, is logged and swallowed, so callers go
     * on with the next device.
     */
    private void createBaseSceneConfigWithDevice(Device device) {
        try {
            var data = new SceneData();
            data.setDeviceType("hex");
            data.setDeviceId(device.getDeviceId());

            var coolScene = createScene(ModeType.REFRIGERATION);

            data.getSceneContent().put(SceneType.AUTO.getName()
                    + "-" + ModeType.REFRIGERATION.toStr(), coolScene);

            var heatScene = createScene(ModeType.HEATING);
            data.getSceneContent().put(SceneType.AUTO.getName()
                    + "-" + ModeType.HEATING.toStr(), heatScene);

            var dehumidityScene = createScene(ModeType.DEHUMIDITY);
            data.getSceneContent().put(SceneType.AUTO.getName()
                    + "-" + ModeType.DEHUMIDITY.toStr(), dehumidityScene);

            // The ventilate entry takes its targets from the refrigeration fields of the config
            // JSON.
            var ventScene = createScene(ModeType.REFRIGERATION);
            data.getSceneContent().put(SceneType.AUTO.getName()
                    + "-" + ModeType.VENTILATE.toStr(), ventScene);

            new AutoScene().storeDeviceSceneData(device.getDeviceId(), data.toJson(SceneData.class));
        } catch (Exception e) {
            XLog.e("create baseScene config", e);
        }

    }

    /**
     * Reads this mode's integer from two JSON config entries and stores them as the scene params
     * suTarTemp and reTarTemp. For example, with suTempHex = {"m": 7}, reTempHex = {"m": 12} and a
     * mode whose toStr() is "m", the params become suTarTemp=7 and reTarTemp=12.
     */
    private SceneData.Scene createScene(ModeType modeType) throws JsonProcessingException {
        var scene = new SceneData.Scene();

        var objectMapper = new ObjectMapper();
        // If the mode key is absent, get returns null and asInt throws, which the caller catches.
        // Jackson's asInt converts numeric text and falls back to 0 for text it cannot parse.
        int suTarTempValue = objectMapper.readTree(config.get("suTempHex")).get(modeType.toStr()).asInt();

        scene.getParams().put("suTarTemp", suTarTempValue);

        int reTarTempValue = objectMapper.readTree(config.get("reTempHex")).get(modeType.toStr()).asInt();
        scene.getParams().put("reTarTemp", reTarTempValue);

        return scene;
    }


    /**
     * Reconciles each device with its desired state. If the current mode is not visible,
     * everything is closed. Otherwise, a device enabled for the current mode has each target
     * temperature re-sent whose setpoint (sValue) differs from its reported value, bound
     * properties first and native suTarTemp and reTarTemp after. A device not enabled for this
     * mode is switched off along with its pumps and www outputs.
     */
    @Override
    public void syncRunProperties() {
        if (!checkIsVisible(getCurrentModeType())) {
            this.close();
            return;
        }
        // The device's enable flag for the current mode string decides between re-sending targets
        // and shutting the device down.
        this.devices.values().forEach(device -> {
            // handleEnable gives every device an "enable" entry for each mode.
            if ((boolean) ((Map<String, Object>) device.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr())) {
                if (device.getMetaExpand("bind").isPresent()) {
                    LinkedHashMap<String, Object> bindCustom = (LinkedHashMap<String, Object>) device.getMetaExpand("bind").get();
                    var relevancy = bindCustom.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bindCustom.get("relevancy") : new ArrayList<LinkedHashMap<String, Object>>();

                    for (var cus : relevancy) {
                        String sPropertyId = "";
                        String funcType = cus.get("funcType") != null ? cus.get("funcType").toString() : "";
                        if (cus.get("sPropertyId") != null) {
                            sPropertyId = cus.get("sPropertyId").toString();
                        }
                        if (Objects.equals(funcType, "suTarTemp")) {
                            String finalSPropertyId = sPropertyId;
                            // Sends only when a setpoint exists and differs: sValue 18 with value
                            // 20 sends 18, while 18 against 18 sends nothing. equals also compares
                            // types, so an Integer 18 against a Double 18.0 counts as different
                            // and is sent again.
                            device.getPropertyMetadataWithId(sPropertyId)
                                    .filter(it -> it.getSValue() != null && !it.getSValue().equals(it.getValue()))
                                    .ifPresent(it -> {
                                        XLog.i("set device->" + device.getDeviceId() + " sPropertyId->" + finalSPropertyId + " suTarTemp, value->" + it.getValue() + " svalue->" + it.getSValue());
                                        this.controlNumTypeProperty(device, it, it.getSValue());
                                    });
                        }
                        if (Objects.equals(funcType, "reTarTemp")) {
                            String finalSPropertyId = sPropertyId;
                            device.getPropertyMetadataWithId(sPropertyId)
                                    .filter(it -> it.getSValue() != null && !it.getSValue().equals(it.getValue()))
                                    .ifPresent(it -> {
                                        XLog.i("set device->" + device.getDeviceId() + " sPropertyId->" + finalSPropertyId + " reTarTemp, value->" + it.getValue() + " svalue->" + it.getSValue());
                                        this.controlNumTypeProperty(device, it, it.getSValue());
                                    });
                        }
                    }
                }
                // Native target properties go through the same differs-from-reported check as the
                // bound ones above, so a device can receive both.
                device.getPropertyMetadataWithId("suTarTemp")
                        .filter(it -> it.getSValue() != null && !it.getSValue().equals(it.getValue()))
                        .ifPresent(it -> {
                            XLog.i("sync device->" + device.getDeviceId() + " property->" + it.getId() + " svalue->" + it.getSValue());
                            this.controlNumTypeProperty(device, it, it.getSValue());
                        });
                device.getPropertyMetadataWithId("reTarTemp")
                        .filter(it -> it.getSValue() != null && !it.getSValue().equals(it.getValue()))
                        .ifPresent(it -> {
                            XLog.i("sync device->" + device.getDeviceId() + " property->" + it.getId() + " svalue->" + it.getSValue());
                            this.controlNumTypeProperty(device, it, it.getSValue());
                        });
            } else {
                // Shut-down for a device disabled in this mode; unlike close(), it turns the www
                // switch off before zeroing the rate.
                this.setSwitch(device, false);
                this.setPumpSetRate(device, false);
                this.setPumpSetRateHeat(device, false);
                this.setWwwSetRateSwitch(device, false);
                this.setWwwSetRate(device, 0);
            }
        });
    }

    /**
     * Stops the pumps and www outputs on every device but leaves the main switch and mode alone,
     * unlike close().
     */
    @Override
    public void syncStopProperties() {
        this.devices.values().forEach(device -> {
            this.setPumpSetRate(device, false);
            this.setPumpSetRateHeat(device, false);
            this.setWwwSetRateSwitch(device, false);
            this.setWwwSetRate(device, 0);
        });
    }

    /**
     * Turning on changes only the switch and both pumps; the www rate and its switch change only
     * on turning off. state is unboxed, so a null Boolean throws here.
     */
    @Override
    protected void updateDeviceState(Device device, Boolean state) {
        if (state) {
            this.setSwitch(device, true);
            this.setPumpSetRate(device, true);
            this.setPumpSetRateHeat(device, true);
        } else {
            this.setSwitch(device, false);
            this.setPumpSetRate(device, false);
            this.setPumpSetRateHeat(device, false);
            this.setWwwSetRate(device, 0);
            this.setWwwSetRateSwitch(device, false);
        }
    }

    /**
     * Guava EventBus handler for property-change maps that carry deviceId plus any target fields.
     * Events are dropped while the system switch is off or when the deviceId is not in this
     * controller's map. suTarTempCo and suTarTempHe are written under the same scene key,
     * suTarTemp. With suTarTemp=20 and suTarTempCo=18 in a refrigeration mode, 20 is written first
     * and then 18.
     */
    @Subscribe
    public void noticeUpdatePropertyValue(HashMap<String, Object> content) {
        if (!this.getCurrentSysState().getSystemSwitch()) {
            return;
        }

        try {
            // A deviceId that is not a String raises ClassCastException, which the catch below
            // logs.
            String deviceId = (String) content.get("deviceId");
            if (this.devices.get(deviceId) == null) {
                return;
            }
            if (content.get("suTarTemp") != null) {
                getCurrentScene().updateSceneData(deviceId, "suTarTemp", content.get("suTarTemp"));
            }
            // The cooling variant applies only when the current mode's main type equals
            // refrigeration's; the heating variant below applies only for heating's main type.
            if (content.get("suTarTempCo") != null && this.getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                getCurrentScene().updateSceneData(deviceId, "suTarTemp", content.get("suTarTempCo"));
            }
            if (content.get("suTarTempHe") != null && this.getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
                getCurrentScene().updateSceneData(deviceId, "suTarTemp", content.get("suTarTempHe"));
            }
            if (content.get("reTarTemp") != null) {
                getCurrentScene().updateSceneData(deviceId, "reTarTemp", content.get("reTarTemp"));
            }
        } catch (Exception e) {
            XLog.e("hex notice update propertyValue failure, exception->", e);

        }
    }

    /**
     * The scene is stored before either check. Later getCurrentScene calls therefore see the new
     * scene even while the mode is hidden or the system is off, but device targets are pushed only
     * when both checks pass.
     */
    @Override
    public void changeScene(Scene scene) {

        this.setCurrentScene(scene);
        if (!checkIsVisible(getCurrentModeType())) {
            return;
        }
        if (!this.getCurrentSysState().getSystemSwitch()) {
            return;
        }

        this.devices.values().forEach(device -> {
            this.updateDeviceCapacity(device);
        });
    }

    /**
     * Lets the current scene process the device's stored scene JSON, then reads the params of the
     * entry keyed "<scene type name>-<scene's current mode>". The auto scene in heating mode uses
     * the same key that createBaseSceneConfigWithDevice wrote. The values go out in order:
     * suTarTemp, then its cooling or heating copy, then reTarTemp.
     */
    private void updateDeviceCapacity(Device device) {
        var sceneJson = getCurrentScene().getDeviceSceneData(device.getDeviceId());
        var sceneDataResult = (SceneData) getCurrentScene().process(device, sceneJson);
        // A null result from process skips this device. A missing content key, by contrast, makes
        // the get(...).getParams() chain below throw NullPointerException, which changeScene does
        // not catch.
        if (sceneDataResult == null) {
            return;
        }
        this.setSuTarTemp(device, sceneDataResult.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("suTarTemp"));
        // The variant is chosen by the controller's current mode type, not the scene's; any main
        // type other than refrigeration's gets the heating variant.
        if (this.getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
            this.setCoSuTarTemp(device, sceneDataResult.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("suTarTemp"));
        } else {
            this.setHeSuTarTemp(device, sceneDataResult.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("suTarTemp"));
        }
        this.setReTarTemp(device, sceneDataResult.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("reTarTemp"));
    }

    /**
     * Writes value to every property that a bound suTarTemp entry points at, then to the device's
     * own suTarTemp property if it has one. Unlike syncRunProperties, it writes even when the
     * value already matches.
     */
    public void setSuTarTemp(Device device, Object value) {
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap<String, Object> bindCustom = (LinkedHashMap<String, Object>) device.getMetaExpand("bind").get();
            var relevancy = bindCustom.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bindCustom.get("relevancy") : new ArrayList<LinkedHashMap<String, Object>>();

            for (var cus : relevancy) {
                String sPropertyId = "";
                String funcType = cus.get("funcType") != null ? cus.get("funcType").toString() : "";
                if (cus.get("sPropertyId") != null) {
                    sPropertyId = cus.get("sPropertyId").toString();
                }
                if (Objects.equals(funcType, "suTarTemp")) {
                    String finalSPropertyId = sPropertyId;
                    device.getPropertyMetadataWithId(sPropertyId)
                            .ifPresent(it -> {
                                XLog.i("set device->" + device.getDeviceId() + " sPropertyId->" + finalSPropertyId + " suTarTemp, value->" + it.getValue() + " svalue->" + value);
                                this.controlNumTypeProperty(device, it, value);
                            });
                }
            }
        }

        device.getPropertyMetadataWithId("suTarTemp")
                .ifPresent(it -> {
                    XLog.i("set device->" + device.getDeviceId() + " suTarTemp, value->" + it.getValue() + " svalue->" + value);
                    this.controlNumTypeProperty(device, it, value);
                });
    }

    /**
     * Same bind-then-native write for the cooling variant, using the funcType and property id
     * suTarTempCo.
     */
    public void setCoSuTarTemp(Device device, Object value) {
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap<String, Object> bindCustom = (LinkedHashMap<String, Object>) device.getMetaExpand("bind").get();
            var relevancy = bindCustom.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bindCustom.get("relevancy") : new ArrayList<LinkedHashMap<String, Object>>();

            for (var cus : relevancy) {
                String sPropertyId = "";
                String funcType = cus.get("funcType") != null ? cus.get("funcType").toString() : "";
                if (cus.get("sPropertyId") != null) {
                    sPropertyId = cus.get("sPropertyId").toString();
                }
                if (Objects.equals(funcType, "suTarTempCo")) {
                    String finalSPropertyId = sPropertyId;
                    device.getPropertyMetadataWithId(sPropertyId)
                            .ifPresent(it -> {
                                XLog.i("set device->" + device.getDeviceId() + " sPropertyId->" + finalSPropertyId + " coSuTarTemp, value->" + it.getValue() + " svalue->" + value);
                                this.controlNumTypeProperty(device, it, value);
                            });
                }
            }
        }

        device.getPropertyMetadataWithId("suTarTempCo")
                .ifPresent(it -> {
                    XLog.i("set device->" + device.getDeviceId() + " coSuTarTemp, value->" + it.getValue() + " svalue->" + value);
                    this.controlNumTypeProperty(device, it, value);
                });
    }

    /**
     * Same bind-then-native write for the heating variant, using the funcType and property id
     * suTarTempHe.
     */
    public void setHeSuTarTemp(Device device, Object value) {
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap<String, Object> bindCustom = (LinkedHashMap<String, Object>) device.getMetaExpand("bind").get();
            var relevancy = bindCustom.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bindCustom.get("relevancy") : new ArrayList<LinkedHashMap<String, Object>>();

            for (var cus : relevancy) {
                String sPropertyId = "";
                String funcType = cus.get("funcType") != null ? cus.get("funcType").toString() : "";
                if (cus.get("sPropertyId") != null) {
                    sPropertyId = cus.get("sPropertyId").toString();
                }
                if (Objects.equals(funcType, "suTarTempHe")) {
                    String finalSPropertyId = sPropertyId;
                    device.getPropertyMetadataWithId(sPropertyId)
                            .ifPresent(it -> {
                                XLog.i("set device->" + device.getDeviceId() + " sPropertyId->" + finalSPropertyId + " heSuTarTemp, value->" + it.getValue() + " svalue->" + value);
                                this.controlNumTypeProperty(device, it, value);
                            });
                }
            }
        }

        device.getPropertyMetadataWithId("suTarTempHe")
                .ifPresent(it -> {
                    XLog.i("set device->" + device.getDeviceId() + " heSuTarTemp, value->" + it.getValue() + " svalue->" + value);
                    this.controlNumTypeProperty(device, it, value);
                });
    }

    /**
     * Same pattern for the return target reTarTemp; updateDeviceCapacity calls it last.
     */
    public void setReTarTemp(Device device, Object value) {

        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap<String, Object> bindCustom = (LinkedHashMap<String, Object>) device.getMetaExpand("bind").get();
            var relevancy = bindCustom.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bindCustom.get("relevancy") : new ArrayList<LinkedHashMap<String, Object>>();

            for (var cus : relevancy) {
                String sPropertyId = "";
                String funcType = cus.get("funcType") != null ? cus.get("funcType").toString() : "";
                if (cus.get("sPropertyId") != null) {
                    sPropertyId = cus.get("sPropertyId").toString();
                }
                if (Objects.equals(funcType, "reTarTemp")) {
                    String finalSPropertyId = sPropertyId;
                    device.getPropertyMetadataWithId(sPropertyId)
                            .ifPresent(it -> {
                                XLog.i("set device->" + device.getDeviceId() + " sPropertyId->" + finalSPropertyId + " reTarTemp, value->" + it.getValue() + " svalue->" + value);
                                this.controlNumTypeProperty(device, it, value);
                            });
                }
            }

        }

        device.getPropertyMetadataWithId("reTarTemp")
                .ifPresent(it -> {
                    XLog.i("set device->" + device.getDeviceId() + " reTarTemp, value->" + it.getValue() + " svalue->" + value);
                    this.controlNumTypeProperty(device, it, value);
                });
    }

    /**
     * Writes value through controlNumTypeProperty to both the wwwSetRate and wwwSetRateR function
     * types, bound or native; every call in this class passes 0.
     */
    public void setWwwSetRate(Device device, Object value) {
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap<String, Object> bindCustom = (LinkedHashMap<String, Object>) device.getMetaExpand("bind").get();
            var relevancy = bindCustom.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bindCustom.get("relevancy") : new ArrayList<LinkedHashMap<String, Object>>();

            for (var cus : relevancy) {
                String sPropertyId = "";
                String funcType = cus.get("funcType") != null ? cus.get("funcType").toString() : "";
                if (cus.get("sPropertyId") != null) {
                    sPropertyId = cus.get("sPropertyId").toString();
                }

                if (Objects.equals(funcType, "wwwSetRate") || Objects.equals(funcType, "wwwSetRateR")) {
                    device.getPropertyMetadataWithId(sPropertyId)
                            .ifPresent(it -> this.controlNumTypeProperty(device, it, value));
                }

            }

        }

        // A device may have both native rate properties, and each is written.
        device.getPropertyMetadataWithId("wwwSetRate")
                .ifPresent(it -> this.controlNumTypeProperty(device, it, value));
        device.getPropertyMetadataWithId("wwwSetRateR")
                .ifPresent(it -> this.controlNumTypeProperty(device, it, value));

    }

    /**
     * The plain and O variants follow state, and bound C entries get its inverse, so turning off
     * (false) drives them true.
     */
    public void setWwwSetRateSwitch(Device device, Boolean state) {
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap<String, Object> bindCustom = (LinkedHashMap<String, Object>) device.getMetaExpand("bind").get();
            var relevancy = bindCustom.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bindCustom.get("relevancy") : new ArrayList<LinkedHashMap<String, Object>>();

            for (var cus : relevancy) {
                String sPropertyId = "";
                String funcType = cus.get("funcType") != null ? cus.get("funcType").toString() : "";
                if (cus.get("sPropertyId") != null) {
                    sPropertyId = cus.get("sPropertyId").toString();
                }
                if (Objects.equals(funcType, "wwwSetRateSwitch")) {
                    device.getPropertyMetadataWithId(sPropertyId)
                            .ifPresent(it -> this.controlBoolTypeProperty(device, it, state));
                }
                if (Objects.equals(funcType, "wwwSetRateSwitchO")) {
                    device.getPropertyMetadataWithId(sPropertyId)
                            .ifPresent(it -> this.controlBoolTypeProperty(device, it, state));
                }
                if (Objects.equals(funcType, "wwwSetRateSwitchC")) {
                    device.getPropertyMetadataWithId(sPropertyId)
                            .ifPresent(it -> this.controlBoolTypeProperty(device, it, !state));
                }
            }

        }
        device.getPropertyMetadataWithId("wwwSetRateSwitch")
                .ifPresent(it -> this.controlBoolTypeProperty(device, it, state));
        device.getPropertyMetadataWithId("wwwSetRateSwitchO")
                .ifPresent(it -> this.controlBoolTypeProperty(device, it, state));
        // The native C property also requires the system switch to be on: with the system on, a
        // call with false drives it true; with the system off, it is driven false.
        device.getPropertyMetadataWithId("wwwSetRateSwitchC")
                .ifPresent(it -> this.controlBoolTypeProperty(device, it, this.getCurrentSysState().getSystemSwitch() && !state));
    }

    /**
     * Bound pumpSetRate properties are always written. The native pumpSetRate is written only when
     * state is non-null and differs from its reported value, so asking for true on a pump already
     * reporting Boolean true sends nothing.
     */
    public void setPumpSetRate(Device device, Boolean state) {
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap<String, Object> bindCustom = (LinkedHashMap<String, Object>) device.getMetaExpand("bind").get();
            var relevancy = bindCustom.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bindCustom.get("relevancy") : new ArrayList<LinkedHashMap<String, Object>>();

            for (var cus : relevancy) {
                String sPropertyId = "";
                String funcType = cus.get("funcType") != null ? cus.get("funcType").toString() : "";
                if (cus.get("sPropertyId") != null) {
                    sPropertyId = cus.get("sPropertyId").toString();
                }
                if (Objects.equals(funcType, "pumpSetRate")) {
                    device.getPropertyMetadataWithId(sPropertyId)
                            .ifPresent(it -> this.controlBoolTypeProperty(device, it, state));
                }
            }

        }

        device.getPropertyMetadataWithId("pumpSetRate")
                .ifPresent(it -> {
                    // Boolean.equals matches only a Boolean, so a reported value held as the text
                    // "true" counts as different and is written.
                    if (state != null && !state.equals(it.getValue())) {
                        this.controlBoolTypeProperty(device, it, state);
                    }
                });
    }

    /**
     * Same rules as setPumpSetRate, applied to the heating pump's bound and native pumpSetRateHeat
     * properties.
     */
    public void setPumpSetRateHeat(Device device, Boolean state) {
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap<String, Object> bindCustom = (LinkedHashMap<String, Object>) device.getMetaExpand("bind").get();
            var relevancy = bindCustom.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bindCustom.get("relevancy") : new ArrayList<LinkedHashMap<String, Object>>();

            for (var cus : relevancy) {
                String sPropertyId = "";
                String funcType = cus.get("funcType") != null ? cus.get("funcType").toString() : "";
                if (cus.get("sPropertyId") != null) {
                    sPropertyId = cus.get("sPropertyId").toString();
                }
                if (Objects.equals(funcType, "pumpSetRateHeat")) {
                    device.getPropertyMetadataWithId(sPropertyId)
                            .ifPresent(it -> this.controlBoolTypeProperty(device, it, state));
                }
            }

        }

        device.getPropertyMetadataWithId("pumpSetRateHeat")
                .ifPresent(it -> {
                    if (state != null && !state.equals(it.getValue())) {
                        this.controlBoolTypeProperty(device, it, state);
                    }
                });
    }

    /**
     * Same string as the deviceType written into each default SceneData.
     */
    @Override
    protected String getControllerType() {
        return "hex";
    }

}
