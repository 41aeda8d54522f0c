/*
 * Coordinates a group of energy devices against the shared mode, scene and system switch state
 * kept by ControllerExtend. The static factory stores the device and config maps, then writes
 * default scene files and runs the per-device bind and enable handlers. open sets each supporting
 * device's mode, and close or disabled modes turn switches off and set writable mode properties to
 * "close". Scene changes push supply and return target temperatures plus the deenergy and denoise
 * settings from the scene's params to each device. Event-bus property notices write target
 * temperatures back into the current scene data, and getDefaultSuTemp/getDefaultReTemp read values
 * for one area.
 */
package com.jalnedex.edgehvac.hvac.business;

import cn.hutool.core.io.FileUtil;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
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
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * equals and hashCode include the devices and config maps as well as the superclass state.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class EnergyController extends ControllerExtend {

    /**
     * The map reference is stored as given, and every open, close, sync and scene method walks all
     * of its values.
     */
    private Map<String, Device> devices;
    /**
     * Must hold "energySuTemp" and "energyReTemp" as JSON objects keyed by ModeType.toStr()
     * values; createBaseSceneConfigWithDevice reads both when it builds default scenes.
     */
    private Map<String, String> config;

    /**
     * Both maps are set before createBaseSceneConfig because it reads devices and config; a null
     * devices map throws there before any device is handled.
     */
    public static EnergyController of(Map<String, Device> devices, Map<String, String> config) {
        EnergyController controller = new EnergyController();
        controller.setDevices(devices);
        controller.setConfig(config);
        controller.createBaseSceneConfig();
        devices.values().forEach(dev -> {
            controller.handleBindRS(dev);
            controller.handleEnable(dev);
        });
        return controller;
    }

    /**
     * Overrides the superclass accessor, so base-class calls to getDevices() resolve to this
     * controller's map.
     */
    @Override
    public Map<String, Device> getDevices() {
        return this.devices;
    }

    @Override
    public Map<String, String> getConfig() {
        return this.config;
    }

    //获取指定区域默认设定温度
    public Object getDefaultSuTemp(@Nonnull String area) {
        AtomicReference sTarTemp = new AtomicReference();
        this.getDevices().values().stream()
                .filter(device -> {
                    AtomicBoolean flag = new AtomicBoolean(true);
                    device.getDeviceExpand("areaPath").ifPresent(e -> {
                        if (!area.startsWith(String.valueOf(e))) {
                            flag.set(false);
                        }
                    });
                    device.getPropertyMetadataWithId("switch").ifPresent(property -> {
                        // parseBoolean treats any text other than "true" (ignoring case) as false,
                        // so a switch value of "1" filters the device out.
                        if (property.getValue() != null && !Boolean.parseBoolean(String.valueOf(property.getValue()))) {
                            flag.set(false);
                        }
                    });
                    return flag.get();
                })
                .forEach(device -> {
                    //获取suTemp属性
                    Optional<PropertyMetadata> suTemp = device.getPropertyMetadataWithId("suTemp");
                    suTemp.ifPresent(x -> {
                        if(x.getValue()!=null){
                            sTarTemp.set(x.getValue());
                        }
                    });
                    //处理绑定属性
                    if (device.getMetaExpand("bind").isPresent()) {
                        // The "bind" expand must be a LinkedHashMap whose optional "relevancy"
                        // entry is a list of maps; any other shape throws ClassCastException.
                        LinkedHashMap<Object, Object> bind = (LinkedHashMap<Object, Object>) device.getMetaExpand("bind").get();
                        ArrayList<LinkedHashMap<Object, Object>> reList;
                        if (bind.get("relevancy") != null) {
                            reList = (ArrayList) bind.get("relevancy");
                        } else {
                            reList = new ArrayList<>();
                        }

                        for (LinkedHashMap<Object, Object> re : reList) {
                            // A missing funcType becomes "", which never equals "suTemp", so that
                            // entry is skipped.
                            String fType = re.get("funcType") != null ? re.get("funcType").toString() : "";
                            String pId = re.get("sPropertyId") != null ? re.get("sPropertyId").toString() : "";
                            // A bound property runs after the plain suTemp read, so its non-null
                            // value replaces the device's own suTemp.
                            if (Objects.equals(fType, "suTemp")) {
                                Optional<PropertyMetadata> property = device.getPropertyMetadataWithId(pId);
                                property.ifPresent(x->{
                                    if(x.getValue()!=null){
                                        sTarTemp.set(x.getValue());
                                    }
                                });
                            }
                        }
                    }

                });
        return sTarTemp.get();
    }
    //获取指定区域默认回风温度
    public Object getDefaultReTemp(@Nonnull String area) {
        AtomicReference sTarTemp = new AtomicReference();
        this.getDevices().values().stream()
                .filter(device -> {
                    AtomicBoolean flag = new AtomicBoolean(true);
                    device.getDeviceExpand("areaPath").ifPresent(e -> {
                        if (!area.startsWith(String.valueOf(e))) {
                            flag.set(false);
                        }
                    });
                    device.getPropertyMetadataWithId("switch").ifPresent(property -> {
                        if (property.getValue() != null && !Boolean.parseBoolean(String.valueOf(property.getValue()))) {
                            flag.set(false);
                        }
                    });
                    return flag.get();
                })
                .forEach(device -> {
                    //获取reTemp属性
                    Optional<PropertyMetadata> sTemp = device.getPropertyMetadataWithId("reTemp");
                    sTemp.ifPresent(x -> {
                        if(x.getValue()!=null){
                            sTarTemp.set(x.getValue());
                        }
                    });
                    //处理绑定属性
                    if (device.getMetaExpand("bind").isPresent()) {
                        LinkedHashMap<Object, Object> bind = (LinkedHashMap<Object, Object>) device.getMetaExpand("bind").get();
                        ArrayList<LinkedHashMap<Object, Object>> reList;
                        if (bind.get("relevancy") != null) {
                            reList = (ArrayList) bind.get("relevancy");
                        } else {
                            reList = new ArrayList<>();
                        }

                        for (LinkedHashMap<Object, Object> re : reList) {
                            String fType = re.get("funcType") != null ? re.get("funcType").toString() : "";
                            String pId = re.get("sPropertyId") != null ? re.get("sPropertyId").toString() : "";
                            if (Objects.equals(fType, "reTemp")) {
                                Optional<PropertyMetadata> property = device.getPropertyMetadataWithId(pId);
                                property.ifPresent(x->{
                                    if(x.getValue()!=null){
                                        sTarTemp.set(x.getValue());
                                    }
                                });
                            }
                        }
                    }

                });
        return sTarTemp.get();
    }



    @Override
    public void addDevice(Device device) {
        super.addDevice(device);
        this.createBaseSceneConfigWithDevice(device);
        // Mode and scene values are applied at once only while the system switch is on; otherwise
        // the device waits for a later open or scene change.
        if (this.getCurrentSysState().getSystemSwitch()) {
            this.initDeviceCapacity(device);
            this.updateDeviceCapacity(device);
        }
    }

    @Override
    protected void open(ModeType type) {
        if (!this.checkIsVisible(type)) {
            XLog.i("open type not support!");
            return;
        }
        this.devices.values().forEach(this::initDeviceCapacity);
    }

    /**
     * checkIsSupportModel runs before the visibility check, but the mode is written only when both
     * pass.
     */
    private void initDeviceCapacity(Device device) {
        ModeType mode = this.getCurrentModeType();
        boolean supportModel = this.checkIsSupportModel(mode, device);
        if (!this.checkIsVisible(mode)) {
            return;
        }
        if (supportModel) {
            XLog.i("set device->" + device.getDeviceId() + " mode type->" + mode);
            this.setMode(device, mode);
        }
    }

    @Override
    protected void close() {
        // Turns off the main switch, the mode-dependent and bound switches, then sets every
        // writable property whose id contains "mode" and does not end in "Fdbk" to "close".
        this.devices.values().forEach(device -> {
            this.setSwitch(device, false);
            this.setOtherSwitch(device, false);
            device.getProperties().stream()
                    .filter(e -> e.getId().contains("mode") && !e.getId().endsWith("Fdbk") && e.isWritable())
                    .forEach(e -> this.controlEnumTypeProperty(device, e, "close"));
        });
    }

    // 创建基础场景
    @Override
    public void createBaseSceneConfig() {
        this.devices.values().forEach((device) -> {
            // Devices that already have a scene file at Scene.getScenePath() plus their id keep
            // it, so only devices without stored scene data get defaults.
            if(FileUtil.exist(Scene.getScenePath()+device.getDeviceId())){
                return;
            }
            this.createBaseSceneConfigWithDevice(device);
        });
    }

    /**
     * Builds four auto scenes keyed as SceneType.AUTO name, a dash, and ModeType.toStr(), the same
     * key format updateDeviceCapacity looks up. A missing config key or mode entry causes an
     * exception that is caught and logged, and then no scene file is written for that device.
     */
    private void createBaseSceneConfigWithDevice(Device device) {
        try {
            SceneData base = new SceneData();
            base.setDeviceType("energy");
            base.setDeviceId(device.getDeviceId());

            ObjectMapper mapper = new ObjectMapper();

            String suTemps = this.config.get("energySuTemp");
            String retemps = this.config.get("energyReTemp");
            // Each temperature is the integer under the mode's string in the parsed config JSON;
            // asInt yields 0 when that node is not numeric.
            SceneData.Scene coolScene = this.createScene(
                    mapper.readTree(suTemps).get(ModeType.REFRIGERATION.toStr()).asInt(),
                    mapper.readTree(retemps).get(ModeType.REFRIGERATION.toStr()).asInt());
            base.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.REFRIGERATION.toStr(), coolScene);

            SceneData.Scene heatScene = this.createScene(
                    mapper.readTree(suTemps).get(ModeType.HEATING.toStr()).asInt(),
                    mapper.readTree(retemps).get(ModeType.HEATING.toStr()).asInt());
            base.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.HEATING.toStr(), heatScene);

            SceneData.Scene drierScene = this.createScene(
                    mapper.readTree(suTemps).get(ModeType.DEHUMIDITY.toStr()).asInt(),
                    mapper.readTree(retemps).get(ModeType.DEHUMIDITY.toStr()).asInt());
            base.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.DEHUMIDITY.toStr(), drierScene);

            // The ventilate scene takes the refrigeration entries of both configs, since no
            // ventilate temperatures are read.
            SceneData.Scene ventScene = this.createScene(
                    mapper.readTree(suTemps).get(ModeType.REFRIGERATION.toStr()).asInt(),
                    mapper.readTree(retemps).get(ModeType.REFRIGERATION.toStr()).asInt());
            base.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.VENTILATE.toStr(), ventScene);

            new AutoScene().storeDeviceSceneData(device.getDeviceId(), base.toJson(SceneData.class));
        } catch (Exception ex) {
            XLog.e("create baseScene config", ex);
        }
    }

    /**
     * deenergy and denoise start as "close"; updateDeviceCapacity later sends them to the matching
     * enum properties.
     */
    private SceneData.Scene createScene(int suTarTemp, int reTarTemp) {
        SceneData.Scene base = new SceneData.Scene();
        base.getParams().put("suTarTemp", suTarTemp);
        base.getParams().put("reTarTemp", reTarTemp);
        base.getParams().put("deenergy", "close");
        base.getParams().put("denoise", "close");
        return base;
    }

    @Override
    public void syncRunProperties() {
        if (!this.checkIsVisible(this.getCurrentModeType())) {
            this.close();
            return;
        }
        this.devices.values().forEach(device -> {
            // Requires the "enable" expand to be a map holding a Boolean for the current mode
            // string; a missing expand throws NoSuchElementException and a missing key throws
            // NullPointerException.
            if (!(Boolean) ((Map) device.getDeviceExpand("enable").get()).get(this.getCurrentModeType().toStr())) {
                this.setSwitch(device, false);
                this.setOtherSwitch(device, false);
                device.getProperties().stream()
                        .filter(e -> e.getId().contains("mode") && !e.getId().endsWith("Fdbk") && e.isWritable())
                        .forEach(e -> this.controlEnumTypeProperty(device, e, "close"));
            } else {
                boolean hasSuTarTempCo = device.getPropertyMetadataWithId("suTarTempCo").isPresent();
                boolean hasSuTarTempHe = device.getPropertyMetadataWithId("suTarTempHe").isPresent();

                ModeType mode = this.getCurrentModeType();
                String id;
                // Cooling-type modes use suTarTempCo and heating-type modes use suTarTempHe only
                // when the device has them; otherwise suTarTemp is used. Example: heating mode on
                // a device with only suTarTemp and suTarTempCo picks "suTarTemp".
                if (mode.getMain().equals(ModeType.REFRIGERATION.getMain()) && hasSuTarTempCo) {
                    id = "suTarTempCo";
                } else if (mode.getMain().equals(ModeType.HEATING.getMain()) && hasSuTarTempHe) {
                    id = "suTarTempHe";
                } else {
                    id = "suTarTemp";
                }
                // Sends the setpoint only when one is stored and it differs from the reported
                // value; equals compares the raw objects, so an Integer 24 and a Double 24.0 count
                // as different and are resent.
                device.getPropertyMetadataWithId(id).filter((property) -> {
                    return property.getSValue() != null;
                }).filter((property) -> {
                    return !property.getSValue().equals(property.getValue());
                }).ifPresent((property) -> {
                    XLog.i("sync device->" + device.getDeviceId() + " property->" + property.getId() + " svalue->" + property.getSValue());
                    this.controlNumTypeProperty(device, property, property.getSValue());
                });
                device.getPropertyMetadataWithId("reTarTemp").filter((property) -> {
                    return property.getSValue() != null;
                }).filter((property) -> {
                    return !property.getSValue().equals(property.getValue());
                }).ifPresent((property) -> {
                    XLog.i("sync device->" + device.getDeviceId() + " property->" + property.getId() + " svalue->" + property.getSValue());
                    this.controlNumTypeProperty(device, property, property.getSValue());
                });
                // Switches are turned on only after the target temperatures have been sent.
                this.setSwitch(device, true);
                this.setOtherSwitch(device, true);
            }

        });
    }

    @Override
    public void syncStopProperties() {
        this.devices.values().forEach((device) -> {
            device.getProperties().stream()
                    .filter(e -> e.getId().contains("mode") && !e.getId().endsWith("Fdbk") && e.isWritable())
                    .forEach(e -> this.controlEnumTypeProperty(device, e, "close"));
        });
    }

    @Override
    protected void updateDeviceState(Device device, Boolean state) {
        this.setSwitch(device, state);
        this.setOtherSwitch(device, state);
    }

    @Override
    public void changeScene(Scene scene) {
        // The scene is stored before the visibility and system-switch checks, so later addDevice
        // calls use it even when nothing is pushed now.
        this.setCurrentScene(scene);
        if (!this.checkIsVisible(this.getCurrentModeType())) {
            return;
        }
        if (!this.getCurrentSysState().getSystemSwitch()) {
            return;
        }
        this.devices.values().forEach(this::updateDeviceCapacity);
    }

    /**
     * Loads the device's scene JSON from the current scene and lets process turn it into
     * SceneData; null leaves the device untouched. The params entry is keyed by the scene's own
     * type name and mode, not by the controller's getCurrentModeType, and a missing entry throws
     * NullPointerException here.
     */
    private void updateDeviceCapacity(Device device) {
        String sceneJson = this.getCurrentScene().getDeviceSceneData(device.getDeviceId());
        SceneData scene = (SceneData) this.getCurrentScene().process(device, sceneJson);
        if (scene == null) {
            return;
        } else {
            this.setSuTarTemp(device, scene.getSceneContent().get(this.getCurrentScene().getSceneType().getName() + "-" + this.getCurrentScene().getCurrentMode().toStr()).getParams().get("suTarTemp"));
            this.setReTarTemp(device, scene.getSceneContent().get(this.getCurrentScene().getSceneType().getName() + "-" + this.getCurrentScene().getCurrentMode().toStr()).getParams().get("reTarTemp"));
            // deenergy and denoise must be stored as strings, or the casts throw
            // ClassCastException.
            this.setDeenergy(device, (String) scene.getSceneContent().get(this.getCurrentScene().getSceneType().getName() + "-" + this.getCurrentScene().getCurrentMode().toStr()).getParams().get("deenergy"));
            this.setDenoise(device, (String) scene.getSceneContent().get(this.getCurrentScene().getSceneType().getName() + "-" + this.getCurrentScene().getCurrentMode().toStr()).getParams().get("denoise"));
        }
    }

    @Subscribe
    public void noticeUpdatePropertyValue(HashMap<String, Object> content) {
        if (!this.getCurrentSysState().getSystemSwitch()) {
            return;
        }

        try {
            String suTarTempKey = null;
            String suTarTemp1Key = null;
            String suTarTemp2Key = null;
            String suTarTempCoKey = null;
            String suTarTempHeKey = null;

            String deviceId = (String) content.get("deviceId");
            if (content.get("suTarTemp") != null) {
                suTarTempKey = "suTarTemp";
            }

            if (content.get("suTarTemp1") != null) {
                suTarTemp1Key = "suTarTemp1";
            } else {
                suTarTemp1Key = suTarTempKey;
            }

            if (content.get("suTarTemp2") != null) {
                suTarTemp2Key = "suTarTemp2";
            } else {
                suTarTemp2Key = suTarTemp1Key;
            }

            if (content.get("suTarTempCo") != null && this.getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                suTarTempCoKey = "suTarTempCo";
            } else {
                suTarTempCoKey = suTarTemp2Key;
            }

            if (content.get("suTarTempHe") != null && this.getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
                suTarTempHeKey = "suTarTempHe";
            } else {
                suTarTempHeKey = suTarTempCoKey;
            }

            // A null key means the notice held no supply setpoint, so the scene's suTarTemp is
            // left unchanged.
            if (suTarTempHeKey != null) {
                this.getCurrentScene().updateSceneData(deviceId, "suTarTemp", content.get(suTarTempHeKey));
            }

            // Return setpoints use the shorter chain reTarTempHe, then reTarTempCo, then
            // reTarTemp, with no numbered variants.
            String reTarTempKey = null;
            String reTarTempCoKey = null;
            String reTarTempHeKey = null;

            if (content.get("reTarTemp") != null) {
                reTarTempKey = "reTarTemp";
            }

            if (content.get("reTarTempCo") != null && this.getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                reTarTempCoKey = "reTarTempCo";
            } else {
                reTarTempCoKey = reTarTempKey;
            }

            if (content.get("reTarTempHe") != null && this.getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
                reTarTempHeKey = "reTarTempHe";
            } else {
                reTarTempHeKey = reTarTempCoKey;
            }

            if (reTarTempHeKey != null) {
                this.getCurrentScene().updateSceneData(deviceId, "reTarTemp", content.get(reTarTempHeKey));
            }
        } catch (Exception ex) {
            XLog.e("energy notice update propertyValue failure, exception->", ex);
        }

    }

    /**
     * True when a property with id exactly "mode" has an enum element whose key contains
     * mode.getMain() as a substring; "mode" metadata that is not an EnumType throws
     * ClassCastException.
     */
    private boolean checkIsSupportModel(ModeType mode, Device device) {
        AtomicBoolean flag = new AtomicBoolean(false);
        device.getProperties().stream()
                .filter(e -> e.getId().equals("mode"))
                .forEach(e -> {
                    ((EnumType) e.getMetaDataType()).getElements().stream()
                            .filter(el -> el.getKey().contains(mode.getMain()))
                            .findFirst().ifPresent(el -> flag.set(true));
                });
        return flag.get();
    }

    /**
     * Cooling-type modes drive the reSwitch group and heating-type modes the heSwitch group; other
     * modes drive neither. Bound "switch" entries and openSwitch get the state, and closeSwitch
     * gets its inverse. Example: state false writes openSwitch=false and closeSwitch=true.
     */
    private void setOtherSwitch(Device device, Boolean state) {
        if (this.getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
            this.setReSwitch(device, state);
        } else if (this.getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
            this.setHeSwitch(device, state);
        }

        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap<Object, Object> bind = (LinkedHashMap<Object, Object>) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap<Object, Object>> reList;
            if (bind.get("relevancy") != null) {
                reList = (ArrayList) bind.get("relevancy");
            } else {
                reList = new ArrayList<>();
            }

            for (LinkedHashMap<Object, Object> re : reList) {
                String fType = re.get("funcType") != null ? re.get("funcType").toString() : "";
                String pId = re.get("sPropertyId") != null ? re.get("sPropertyId").toString() : "";
                if (Objects.equals(fType, "switch")) {
                    device.getPropertyMetadataWithId(pId)
                            .ifPresent(property -> this.controlBoolTypeProperty(device, property, state));
                }
            }
        }
        device.getPropertyMetadataWithId("openSwitch")
                .ifPresent(property -> this.controlBoolTypeProperty(device, property, state));
        device.getPropertyMetadataWithId("closeSwitch")
                .ifPresent(property -> this.controlBoolTypeProperty(device, property, !state));
    }

    /**
     * Drives relevancy entries with funcType "reSwitch" and every writable property whose id
     * starts with "reSwitch" and does not end in "Fdbk", so reSwitch1 and reSwitch2 follow
     * together.
     */
    private void setReSwitch(Device device, Boolean state) {
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap<Object, Object> bind = (LinkedHashMap<Object, Object>) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap<Object, Object>> reList;
            if (bind.get("relevancy") != null) {
                reList = (ArrayList) bind.get("relevancy");
            } else {
                reList = new ArrayList<>();
            }

            for (LinkedHashMap<Object, Object> re : reList) {
                String fType = re.get("funcType") != null ? re.get("funcType").toString() : "";
                String pId = re.get("sPropertyId") != null ? re.get("sPropertyId").toString() : "";
                if (Objects.equals(fType, "reSwitch")) {
                    device.getPropertyMetadataWithId(pId)
                            .ifPresent(property -> this.controlBoolTypeProperty(device, property, state));
                }
            }
        }
        device.getProperties().stream()
                .filter(e -> e.getId().startsWith("reSwitch") && !e.getId().endsWith("Fdbk") && e.isWritable())
                .forEach(e -> this.controlBoolTypeProperty(device, e, state));
    }

    /**
     * Same as setReSwitch, for relevancy entries with funcType "heSwitch" and writable ids that
     * start with "heSwitch".
     */
    private void setHeSwitch(Device device, Boolean state) {
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap<Object, Object> bind = (LinkedHashMap<Object, Object>) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap<Object, Object>> reList;

            if (bind.get("relevancy") != null) {
                reList = (ArrayList) bind.get("relevancy");
            } else {
                reList = new ArrayList<>();
            }

            for (LinkedHashMap<Object, Object> re : reList) {
                String fType = re.get("funcType") != null ? re.get("funcType").toString() : "";
                String pId = re.get("sPropertyId") != null ? re.get("sPropertyId").toString() : "";
                if (Objects.equals(fType, "heSwitch")) {
                    device.getPropertyMetadataWithId(pId)
                            .ifPresent(property -> this.controlBoolTypeProperty(device, property, state));
                }
            }
        }
        device.getProperties().stream()
                .filter(e -> e.getId().startsWith("heSwitch") && !e.getId().endsWith("Fdbk") && e.isWritable())
                .forEach(e -> this.controlBoolTypeProperty(device, e, state));
    }

    /**
     * Uses the same id choice as syncRunProperties, but matches ids that contain it, so
     * "suTarTemp" also writes suTarTemp1, suTarTemp2 and any other id containing that text.
     */
    public void setSuTarTemp(Device device, Object sValue) {
        boolean hasSuTarTempCo = device.getPropertyMetadataWithId("suTarTempCo").isPresent();
        boolean hasSuTarTempHe = device.getPropertyMetadataWithId("suTarTempHe").isPresent();
        ModeType mode = this.getCurrentModeType();
        String id;
        if (mode.getMain().equals(ModeType.REFRIGERATION.getMain()) && hasSuTarTempCo) {
            id = "suTarTempCo";
        } else if (mode.getMain().equals(ModeType.HEATING.getMain()) && hasSuTarTempHe) {
            id = "suTarTempHe";
        } else {
            id = "suTarTemp";
        }
        device.getProperties().stream()
                .filter(e -> e.getId().contains(id))
                .forEach(e -> {
                    XLog.i("set device->" + device.getDeviceId() + " propertyId->" + e.getId() + ", value->" + e.getValue() + " svalue->" + sValue);
                    this.controlNumTypeProperty(device, e, sValue);
                });
    }

    /**
     * Unlike setSuTarTemp, matches only the exact chosen id, so numbered return setpoints are not
     * written.
     */
    public void setReTarTemp(Device device, Object sValue) {
        boolean hasReTarTempCo = device.getPropertyMetadataWithId("reTarTempCo").isPresent();
        boolean hasReTarTempHe = device.getPropertyMetadataWithId("reTarTempHe").isPresent();
        ModeType mode = this.getCurrentModeType();
        String id;
        if (mode.getMain().equals(ModeType.REFRIGERATION.getMain()) && hasReTarTempCo) {
            id = "reTarTempCo";
        } else if (mode.getMain().equals(ModeType.HEATING.getMain()) && hasReTarTempHe) {
            id = "reTarTempHe";
        } else {
            id = "reTarTemp";
        }
        device.getProperties().stream()
                .filter(e -> e.getId().equals(id))
                .forEach(e -> {
                    XLog.i("set device->" + device.getDeviceId() + " propertyId->" + id + ", value->" + e.getValue() + " svalue->" + sValue);
                    this.controlNumTypeProperty(device, e, sValue);
                });
    }

    /**
     * The key comes from the scene params, "close" by default; a device without a deenergy
     * property is skipped.
     */
    public void setDeenergy(Device device, String key) {
        device.getPropertyMetadataWithId("deenergy").ifPresent(property -> {
            XLog.i("set device->" + device.getDeviceId() + " deenergy, key->" + key);
            this.controlEnumTypeProperty(device, property, key);
        });
    }

    /**
     * Same as setDeenergy, for the denoise property.
     */
    public void setDenoise(Device device, String key) {
        device.getPropertyMetadataWithId("denoise").ifPresent(property -> {
            XLog.i("set device->" + device.getDeviceId() + " denoise, key->" + key);
            this.controlEnumTypeProperty(device, property, key);
        });
    }

    @Override
    protected String getControllerType() {
        return "energy";
    }

    /**
     * Assignment keeps the caller's map, so later changes the caller makes to it are seen here.
     */
    public void setConfig(Map<String, String> config) {
        this.config = config;
    }

    /**
     * Assignment keeps the caller's map, so devices the caller adds later are included in every
     * later pass over devices.
     */
    public void setDevices(Map<String, Device> devices) {
        this.devices = devices;
    }
}
