/*
 * Controls home devices through boolean properties. All device work is gated on Android API level
 * N or higher: below it, of() skips the binding and enable parsing, and both setters do nothing.
 * The scene, open, close and sync hooks are empty, and updateDeviceState passes state changes to
 * the inherited per-device switch.
 */
package com.jalnedex.edgehvac.hvac.business;

import android.os.Build;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;

import jakarta.annotation.Nonnull;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

@Data
@EqualsAndHashCode(callSuper = true)
public class SmartHomeController extends ControllerExtend {

    private Map<String, Device> devices;
    private Map<String, String> config;

    public static SmartHomeController of(Map<String, Device> devices, Map<String, String> config) {
        SmartHomeController controller = new SmartHomeController();
        controller.setDevices(devices);
        controller.setConfig(config);
        // The binding and enable parsing that follows runs only on API N and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 解析系统属性绑定关系
            devices.values().forEach(device -> {
                // 遍历解析设备属性绑定关联信息
                controller.handleBindRS(device);
                controller.handleEnable(device);
            });
        }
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
     * No base scene files are created, and scene changes below are ignored.
     */
    @Override
    public void createBaseSceneConfig() {

    }

    @Override
    public void changeScene(Scene scene) {

    }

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
    protected String getControllerType() {
        return "smartHome";
    }

    @Override
    protected void updateDeviceState(Device device, Boolean state) {
        // Calls the inherited setSwitch(Device, Boolean), not the setSwitch(String, Boolean)
        // declared below.
        setSwitch(device, state);
    }

    /**
     * Looks the device up by id, so an unknown id causes a NullPointerException. Only the "switch"
     * property is written, with no bound properties.
     */
    public void setSwitch(String deviceId, Boolean status) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            devices.get(deviceId).getPropertyMetadataWithId("switch").ifPresent(propertyMetadata -> {
                XLog.i("open device->" + deviceId + " switch, value->" + propertyMetadata.getValue() + " svalue->" + status);
                controlBoolTypeProperty(devices.get(deviceId), propertyMetadata, status);
            });
        }
    }


    /**
     * Uses the same binding fan-out as numeric writes, but for booleans. For example, the
     * relevancy entry {funcType: "switch", sPropertyId: "power"} with propertyId "switch" sets
     * "power" and then "switch" to status, skipping either one if the device lacks it.
     */
    public void setBoolPropertyValue(Device device, String propertyId, @Nonnull  Boolean status) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(device.getMetaExpand("bind").isPresent()){
                LinkedHashMap metaInfo = (LinkedHashMap) device.getMetaExpand("bind").get();
                ArrayList<LinkedHashMap> bindValues = metaInfo.get("relevancy") != null ? (ArrayList<LinkedHashMap>) metaInfo.get("relevancy") : new ArrayList<LinkedHashMap>();
                for(LinkedHashMap bind : bindValues){
                    String funcType = bind.get("funcType") != null ? bind.get("funcType").toString() : "";
                    String sPropertyId = bind.get("sPropertyId") != null ? bind.get("sPropertyId").toString() : "";
                    if (Objects.equals(funcType, propertyId)) {
                        device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                            XLog.i("set device->" + device.getDeviceId() + " sPropertyId->" + sPropertyId + " " + propertyId + ", value->" + propertyMetadata.getValue() + " svalue->" + status);
                            controlBoolTypeProperty(device, propertyMetadata, status);
                        });
                    }
                }
            }
        }
        // The direct write is gated separately and happens whether or not any binding matched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            device.getPropertyMetadataWithId(propertyId).ifPresent(propertyMetadata -> {
                XLog.i("set device->" + device.getDeviceId() + " " + propertyId + ", value->" + propertyMetadata.getValue() +  " svalue->" + status);
                controlBoolTypeProperty(device, propertyMetadata, status);
            });
        }
    }

}
