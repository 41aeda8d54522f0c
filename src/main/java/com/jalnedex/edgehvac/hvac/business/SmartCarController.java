/*
 * Keeps scene settings for car-type devices. For each such device it stores default goHome and
 * leaveHome scenes as JSON through CarSceneUtil when no scene file exists. On construction it
 * loads each device's stored data into sceneDatas, overlays the "scene" entries from the device
 * metadata expands, and stores the result again. A change to a LeaveHomeScene posts a "carScene"
 * message while the system is on. Per-device setters write the AC switch and temperature
 * properties. The open, close, sync and state hooks do nothing.
 */
package com.jalnedex.edgehvac.hvac.business;

import cn.hutool.core.io.FileUtil;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.scene.CarSceneData;
import com.jalnedex.edgehvac.hvac.business.scene.CarSceneUtil;
import com.jalnedex.edgehvac.hvac.business.scene.LeaveHomeScene;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.message.StrMessage;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@Data
@EqualsAndHashCode(callSuper = true)
public class SmartCarController extends ControllerExtend {

    private Map<String, Device> devices;
    private Map<String, String> config;

    /**
     * Keyed by the deviceId found in the stored data. It is filled only during construction, so
     * devices with no stored data are absent.
     */
    private Map<String, CarSceneData> sceneDatas = new HashMap<>();

    public static SmartCarController of(Map<String, Device> devices, Map<String, String> config) {
        SmartCarController controller = new SmartCarController();
        controller.setDevices(devices);
        controller.setConfig(config);

        controller.createBaseSceneConfig();
        // Runs after createBaseSceneConfig has stored defaults for qualifying devices, and loads
        // each device's data through CarSceneUtil.
        controller.createSceneData();

        // 解析系统属性绑定关系
        devices.values().forEach(device -> {
            // 遍历解析设备属性绑定关联信息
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
    public void addDevice(Device device) {
        super.addDevice(device);
        // Unlike createBaseSceneConfig, this makes no file-existence or device-type check before
        // storing the defaults.
        createBaseSceneConfigWithDevice(device);
    }

    @Override
    public Map<String, String> getConfig() {
        return config;
    }

    /**
     * A device is skipped if its scene file already exists or it has no "deviceType" expand. It is
     * also skipped if the lower-cased type does not contain "car". For example, "SmartCar"
     * qualifies and "fan" does not.
     */
    @Override
    public void createBaseSceneConfig() {
        devices.values().forEach(device -> {
            // 1、 check scene file exist
            if (FileUtil.exist(Scene.getScenePath() + device.getDeviceId())) {
                return;
            }
            // 2、 判断设备类型是否是车机设备
            if (!device.getMetaExpand("deviceType").isPresent()) {
                return;
            }
            if (!((String) device.getMetaExpand("deviceType").get()).toLowerCase().contains("car")) {
                return;
            }
            // 3、 创建默认场景信息
            createBaseSceneConfigWithDevice(device);
        });
    }

    /**
     * Both default scenes start with status false. leaveHome also turns the AC on, sets both zones
     * to 22 and sets garageDoor true. A serialization or storage failure is only logged.
     */
    private void createBaseSceneConfigWithDevice(Device device) {
        try {
            CarSceneData scene = new CarSceneData();
            scene.setDeviceType("sc");
            scene.setDeviceId(device.getDeviceId());
            CarSceneData.Scene goHome = new CarSceneData.Scene();
            goHome.getParams().put("status", false);
            goHome.getParams().put("sceneType", "goHome");
            scene.getSceneContent().add(goHome);
            CarSceneData.Scene leaveHome = new CarSceneData.Scene();
            leaveHome.getParams().put("status", false);
            leaveHome.getParams().put("sceneType", "leaveHome");
            leaveHome.getParams().put("acSwitch", true);
            leaveHome.getParams().put("mainSetTemperature", 22);
            leaveHome.getParams().put("secSetTemperature", 22);
            leaveHome.getParams().put("garageDoor", true);
            scene.getSceneContent().add(leaveHome);
            CarSceneUtil.storeDeviceSceneData(device.getDeviceId(), scene.toJson(CarSceneData.class));
        }catch (Exception e){
            XLog.e("create baseScene config", e);
        }
    }

    /**
     * Every key of each metadata scene map is copied into the params of the stored scene whose
     * sceneType matches, overwriting existing values. For example, {sceneType: "leaveHome",
     * status: true} sets leaveHome's status to true and keeps its other params. The same object is
     * already held in sceneDatas, so the cached copy changes too. Nothing is stored again unless
     * the metadata has a "scene" entry.
     */
    private void updateSceneData(Device device, CarSceneData car) {
        Map<String, Object> extendsMap = device.getDeviceMetadata().getExpands();
        if(extendsMap != null && extendsMap.get("scene") != null){
            ArrayList<LinkedHashMap> sceneList = (ArrayList<LinkedHashMap>) extendsMap.get("scene");
            for(LinkedHashMap scene : sceneList){
                String sceneType = (String) scene.get("sceneType");
                car.getSceneContent().stream().filter(item -> {
                    return item.getParams().get("sceneType").toString().equals(sceneType);
                }).forEach(item -> {
                    scene.keySet().forEach(key -> {
                        Object value = scene.get(key);
                        item.getParams().put((String) key, value);
                    });
                });
            }
            try {
                CarSceneUtil.storeDeviceSceneData(device.getDeviceId(), car.toJson(CarSceneData.class));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null result means the device has no stored data, and that device is skipped.
     */
    private void createSceneData() {
        devices.values().forEach(device -> {
            CarSceneData carSceneData = CarSceneUtil.getSceneData(device.getDeviceId());
            if (carSceneData != null) {
                sceneDatas.put(carSceneData.getDeviceId(), carSceneData);
                // 将设备元数据中的场景数据和本地数据合并
                updateSceneData(device, carSceneData);
            }
        });
    }


    @Override
    public void changeScene(Scene scene) {
        // Scene changes are ignored while the system switch is off. The current scene is never
        // recorded, and only a LeaveHomeScene has any effect: it posts a StrMessage named
        // "carScene" with value "leaveHome".
        if(!getCurrentSysState().getSystemSwitch()){
            return;
        }
        if(scene instanceof LeaveHomeScene){
            // 发送离家消息
            StrMessage msg = new StrMessage();
            msg.setName("carScene");
            msg.setValue("leaveHome");
            EventBusUtil.post(msg);
        }
    }

    @Override
    protected String getControllerType() {
        return "smartcar";
    }

    /**
     * A deviceId that is not in devices causes a NullPointerException. A device without the
     * property is left untouched.
     */
    public void setACSwitch(String deviceId, Boolean status) {
        devices.get(deviceId).getPropertyMetadataWithId("acSwitch").ifPresent(propertyMetadata -> {
            XLog.i("open device->" + deviceId + " acSwitch, value->" + propertyMetadata.getValue() + " svalue->" + status);
            controlBoolTypeProperty(devices.get(deviceId), propertyMetadata, status);
        });
    }

    public void setTemperature(String deviceId, Object temperature) {
        devices.get(deviceId).getPropertyMetadataWithId("setTemperature").ifPresent(propertyMetadata -> {
            XLog.i("open device->" + deviceId + " setTemperature, value->" + propertyMetadata.getValue() + " svalue->" + temperature);
            controlNumTypeProperty(devices.get(deviceId), propertyMetadata, temperature);
        });
    }

    /**
     * Writes the main-zone target through the "mainSetTemperature" property.
     */
    public void setMainTemperature(String deviceId, Object temperature) {
        devices.get(deviceId).getPropertyMetadataWithId("mainSetTemperature").ifPresent(propertyMetadata -> {
            XLog.i("open device->" + deviceId + " mainSetTemperature, value->" + propertyMetadata.getValue() + " svalue->" + temperature);
            controlNumTypeProperty(devices.get(deviceId), propertyMetadata, temperature);
        });
    }

    public void setSecTemperature(String deviceId, Object temperature) {
        devices.get(deviceId).getPropertyMetadataWithId("setTemperature").ifPresent(propertyMetadata -> {
            XLog.i("open device->" + deviceId + " secSetTemperature, value->" + propertyMetadata.getValue() + " svalue->" + temperature);
            controlNumTypeProperty(devices.get(deviceId), propertyMetadata, temperature);
        });
    }

    /**
     * This controller does not act on system open, close, run or stop, or on per-device state
     * updates.
     */
    @Override
    protected void open(ModeType type) {

    }

    @Override
    protected void close() {



    }

    @Override
    public void syncRunProperties() {
    }

    @Override
    public void syncStopProperties() {

    }

    @Override
    protected void updateDeviceState(Device device, Boolean state) {
    }




}
