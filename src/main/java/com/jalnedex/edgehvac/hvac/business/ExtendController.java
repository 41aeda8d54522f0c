/*
 * Drives fan-type devices under system on/off commands. open() switches every device on and then
 * replays the fan rates cached in the inherited allProperties map; close() switches every device
 * off and zeroes fanSetRate on fans. While the system switch is on, event-bus notices carrying
 * fanRate or fanSetRate are written to a properties file and cached, and those cached values are
 * what initFanDevice reads on the next open. Every numeric write goes through setNumPropertyValue,
 * which also writes to the properties linked through the device's "bind" metadata.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.elvishew.xlog.XLog;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;

import jakarta.annotation.Nonnull;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

@Data
@EqualsAndHashCode(callSuper = true)
public class ExtendController extends ControllerExtend {

    private Map<String, Device> devices;
    private Map<String, String> config;

    /**
     * Both maps are stored before any setup call runs. The device loop then hands each device to
     * the inherited binding and enable parsers, so a null devices map fails here with a
     * NullPointerException.
     */
    public static ExtendController of(Map<String, Device> devices, Map<String, String> config) {
        ExtendController controller = new ExtendController();
        controller.setDevices(devices);
        controller.setConfig(config);

        controller.createBaseSceneConfig();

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
    public Map<String, String> getConfig() {
        return config;
    }


    /**
     * No base scene files are created for this controller type.
     */
    @Override
    public void createBaseSceneConfig() {

    }

    @Override
    public void addDevice(Device device) {
        super.addDevice(device);
    }

    @Override
    protected void open(ModeType type) {
        // When the inherited visibility check rejects the mode, nothing is switched and no fan
        // rates are restored.
        if(!checkIsVisible(type)){
            XLog.i("open type not support!");
            return;
        }
        // Devices are switched on first, and only then are the cached fan rates replayed.
        setSwitch(true);
        initFanDevice();
    }

    @Override
    protected void close() {
        setSwitch(false);
        // Only devices whose "deviceType" expand equals "fan" exactly are matched. A device with
        // no such expand maps to null and is skipped. Routing through setNumPropertyValue zeroes
        // any bound properties as well.
        devices.values().stream().filter(device -> Objects.equals(device.getMetaExpand("deviceType").orElse(null), "fan")).forEach(device -> setNumPropertyValue(device, "fanSetRate", 0));
    }

    @Override
    public void syncStopProperties() {
        // Does the same fan zeroing as close(), but leaves the device switches alone.
        devices.values().stream().filter(device -> Objects.equals(device.getMetaExpand("deviceType").orElse(null), "fan")).forEach(device -> setNumPropertyValue(device, "fanSetRate", 0));
    }

    @Override
    public void syncRunProperties() {
    }

    @Override
    protected String getControllerType() {
        return "extend";
    }

    @Override
    protected void updateDeviceState(Device device, Boolean state) {
        setSwitch(device, state);
    }


    @Override
    public void changeScene(Scene scene) {
        setCurrentScene(scene);
    }

    /**
     * Called by the Guava EventBus for HashMap payloads, and ignored while the system switch is
     * off. Each key is handled on its own and stored in its String form. For example, {fanRate: 3}
     * writes "3" to the file and to allProperties. The file write runs before the cache update, so
     * if the write throws, the cache keeps its old value and the error is only logged.
     */
    @Subscribe
    public void noticeUpdatePropertyValue(HashMap<String, Object> content) {
        if(!getCurrentSysState().getSystemSwitch()){
            return;
        }
        try {
            if(content.get("fanRate") != null){
                CommonUtils.setProperty(ReallinksEventBus.getPath() + "temp/custom.properties", "fanRate", String.valueOf(content.get("fanRate")));
                allProperties.put("fanRate", String.valueOf(content.get("fanRate")));
            }
            if(content.get("fanSetRate") != null){
                CommonUtils.setProperty(ReallinksEventBus.getPath() + "temp/custom.properties", "fanSetRate", String.valueOf(content.get("fanSetRate")));
                allProperties.put("fanSetRate", String.valueOf(content.get("fanSetRate")));
            }
        }catch(Exception e){
            XLog.e("extend notice update propertyValue failure, exception->", e);
        }

    }

    /**
     * Applies to every device, not only fans.
     */
    public void setSwitch(Boolean state) {
        devices.values().forEach(device -> {
                XLog.i("control device->" + device.getDeviceId() + " switch, value->" + state);
                setSwitch(device, state);
        });
    }


    /**
     * The cached values must be integer strings, because Integer.parseInt is used. For example,
     * "3" works, but "3.5" throws a NumberFormatException out of open().
     */
    private void initFanDevice() {
        devices.values().stream().filter(device -> Objects.equals(device.getMetaExpand("deviceType").orElse(null), "fan")).forEach(device -> {
            if(allProperties.get("fanRate") != null)
            setNumPropertyValue(device, "fanRate", Integer.parseInt(allProperties.get("fanRate")));
            if(allProperties.get("fanSetRate") != null)
            setNumPropertyValue(device, "fanSetRate", Integer.parseInt(allProperties.get("fanSetRate")));
        });
    }

    /**
     * The value is written once for each "relevancy" entry whose funcType equals propertyId, to
     * that entry's sPropertyId property, and then to propertyId itself. For example, the entry
     * {funcType: "fanSetRate", sPropertyId: "speed"} with propertyId "fanSetRate" sets "speed" and
     * then "fanSetRate", skipping either one if the device lacks it.
     */
    public void setNumPropertyValue(Device device, String propertyId, @Nonnull  Object value) {
        if(device.getMetaExpand("bind").isPresent()){
            LinkedHashMap metaInfo = (LinkedHashMap) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap> bindValues = metaInfo.get("relevancy") != null ? (ArrayList<LinkedHashMap>) metaInfo.get("relevancy") : new ArrayList<LinkedHashMap>();
            for(LinkedHashMap bind : bindValues){
                String funcType = bind.get("funcType") != null ? bind.get("funcType").toString() : "";
                String sPropertyId = bind.get("sPropertyId") != null ? bind.get("sPropertyId").toString() : "";
                if (Objects.equals(funcType, propertyId)) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        XLog.i("set device->" + device.getDeviceId() + " sPropertyId->" + sPropertyId + " " + propertyId + ", value->" + propertyMetadata.getValue() + " svalue->" + value);
                        controlNumTypeProperty(device, propertyMetadata, value);
                    });
                }
            }
        }
        // The direct write happens whether or not any binding matched.
        device.getPropertyMetadataWithId(propertyId).ifPresent(propertyMetadata -> {
            XLog.i("set device->" + device.getDeviceId() + " " + propertyId + ", value->" + propertyMetadata.getValue() +  " svalue->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });
    }

}
