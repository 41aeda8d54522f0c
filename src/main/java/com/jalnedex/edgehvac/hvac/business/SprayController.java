/*
 * Drives a group of spray devices held in a device map, alongside a string config map. The factory
 * stores both maps and then runs the inherited bind and enable handling on each device. After
 * that, stopping or closing switches every device off, and state updates go to the inherited
 * switch setter. Single properties are written by checking the property's metadata type and
 * calling the matching typed control method.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.NumberType;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class SprayController extends ControllerExtend {

    private Map<String, Device> devices;

    private Map<String, String> config;


    /**
     * Both maps are stored before the loop, so each device is bound and then enabled on a
     * controller that already holds them; a null devices map throws at devices.values().
     */
    public static SprayController of(Map<String, Device> devices, Map<String, String> config) {
        SprayController controller = new SprayController();
        controller.setDevices(devices);
        controller.setConfig(config);
        //初始化数据
        devices.values().forEach(device -> {
            controller.handleBindRS(device);
            controller.handleEnable(device);
        });
        return controller;
    }

    public Map<String, Device> getDevices() {
        return devices;
    }

    public Map<String, String> getConfig() {
        return config;
    }

    public void addDevice(Device device) {
        super.addDevice(device);
    }

    @Override
    protected void close() {
        // Switches off every device in the map, the same as syncStopProperties does.
        devices.values().forEach(device -> setSwitch(device, false));
    }

    @Override
    public void syncRunProperties() {

    }

    @Override
    public void syncStopProperties() {
        devices.values().forEach(device -> setSwitch(device, false));
    }

    @Override
    protected void updateDeviceState(Device device, Boolean state) {
        // A null state is handed to setSwitch unchanged.
        setSwitch(device, state);
    }

    @Override
    protected void open(ModeType type) {

    }

    @Override
    public void changeScene(Scene scene) {
        setCurrentScene(scene);
    }

    /**
     * Does nothing if the device has no metadata for propertyId. For an enum property the value
     * must be a String and for a boolean property a Boolean, or the cast throws
     * ClassCastException; number properties get the raw value.
     */
    public void setSprayProperty(Device device, String propertyId, Object value) {
        XLog.i("control device->" + device.getDeviceId() + " property-> " + propertyId + " value->" + value);
        device.getPropertyMetadataWithId(propertyId).ifPresent(propertyMetadata -> {
            if (propertyMetadata.getMetaDataType() instanceof EnumType) {
                controlEnumTypeProperty(device, propertyMetadata, (String) value);
            } else if (propertyMetadata.getMetaDataType() instanceof BooleanType) {
                controlBoolTypeProperty(device, propertyMetadata, (Boolean) value);
            } else if (propertyMetadata.getMetaDataType() instanceof NumberType) {
                controlNumTypeProperty(device, propertyMetadata, value);
            } else {
                XLog.e("don't support this metaDataType");
            }
        });
    }

    @Override
    public void createBaseSceneConfig() {

    }

    @Override
    protected String getControllerType() {
        return "spray";
    }
}
