package com.jalnedex.edgehvac.hvac.business;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.PropertyType;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Map;
import java.util.Optional;

/**
 * Fresh-air units: mode and switch follow the system, the system fan speed goes to the fan-speed
 * properties, and the fresh-air policies drive the dehumidify, reheat and humidify outputs.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FreshAirController extends ControllerExtend {

    private Map<String, Device> devices;
    private Map<String, String> config;

    public static FreshAirController of(Map<String, Device> devices, Map<String, String> config) {
        FreshAirController controller = new FreshAirController();
        controller.setDevices(devices);
        controller.setConfig(config);
        // For each device, handleBindRS runs before handleEnable.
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

    @Override
    public void createBaseSceneConfig() {
    }

    @Override
    protected void open(ModeType type) {
        // An unsupported mode is logged and nothing is written.
        if (!checkIsVisible(type)) {
            XLog.i("open type not support!");
            return;
        }
        devices.values().forEach(device -> {
            // Only enabled devices get the mode. runDevice then switches them on, or closes the
            // disabled ones.
            if (isEnabled(device)) {
                setMode(device, type);
            }
            runDevice(device);
        });
    }

    @Override
    protected void close() {
        devices.values().forEach(this::closeDevice);
    }

    /**
     * Like EnergyController: switched off, and writable mode properties set to "close" where the
     * enum has that key.
     */
    private void closeDevice(Device device) {
        // The switch goes off before the mode is closed.
        setSwitch(device, false);
        closeMode(device);
    }

    private void closeMode(Device device) {
        // The match is case-sensitive: "mode" and "runmode" match, while "runMode" and "modeFdbk"
        // do not.
        device.getProperties().stream()
                .filter(e -> e.getId().contains("mode") && !e.getId().endsWith("Fdbk") && e.isWritable())
                .forEach(e -> controlEnumTypeProperty(device, e, "close"));
    }

    @Override
    public void changeScene(Scene scene) {
        // This only records the scene. Nothing is written to the devices here.
        setCurrentScene(scene);
    }

    /**
     * A device disabled for the current mode is closed; the others are kept on at the system fan
     * speed. A hidden mode closes every device.
     */
    @Override
    public void syncRunProperties() {
        if (!checkIsVisible(getCurrentModeType())) {
            close();
            return;
        }
        devices.values().forEach(this::runDevice);
    }

    @SuppressWarnings("unchecked")
    private boolean isEnabled(Device device) {
        // The device must have an "enable" expand mapping each mode string to a Boolean. Without
        // that expand Optional.get throws, and a missing mode key unboxes null into a
        // NullPointerException.
        return ((Map<String, Boolean>) device.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr());
    }

    private void runDevice(Device device) {
        if (isEnabled(device)) {
            setSwitch(device, true);
            setFanSpeed(device);
        } else {
            closeDevice(device);
        }
    }

    @Override
    public void syncStopProperties() {
        // On stop only the modes are closed. The switches stay as they are.
        devices.values().forEach(this::closeMode);
    }

    @Override
    protected void updateDeviceState(Device device, Boolean state) {
        setSwitch(device, state);
    }

    @Override
    protected String getControllerType() {
        return "freshAir";
    }

    /**
     * The feedback switch when it has a value, else the switch; empty for an unknown device or a
     * null value.
     */
    public Optional<Boolean> getSwitchState(String deviceId) {
        Device device = devices.get(deviceId);
        if (device == null) {
            return Optional.empty();
        }
        // The feedback value wins whenever it is non-null.
        Object value = device.getPropertyMetadataWithId(PropertyType.SWITCHFDBK).map(p -> p.getValue()).orElse(null);
        if (value == null) {
            value = device.getPropertyMetadataWithId(PropertyType.SWITCH).map(p -> p.getValue()).orElse(null);
        }
        // Only "true" (in any case) gives true, so a value of 1 reads as false.
        return Optional.ofNullable(value).map(v -> Boolean.parseBoolean(String.valueOf(v)));
    }

    public void setSuAirDhSetRate(Device device, boolean state) {
        setBoolPropertyValue(device, PropertyType.SUAIRDHSETRATE, state);
    }

    public void setSuAirRhSwitch(Device device, boolean state) {
        setBoolPropertyValue(device, PropertyType.SUAIRRHSWITCH, state);
    }

    public void setSuAirDhSwitch(Device device, boolean state) {
        setBoolPropertyValue(device, PropertyType.SUAIRDHSWITCH, state);
    }

    public void setSuAirAhSwitch(Device device, boolean state) {
        setBoolPropertyValue(device, PropertyType.SUAIRAHSWITCH, state);
    }

    /**
     * The system fan speed (lowWind, mediWind or highWind) turns on the matching speed flag and
     * off the other two, and is written as the key of the fan-speed enum properties.
     */
    private void setFanSpeed(Device device) {
        String fanSpeed = getCurrentSysState().getFanSpeed();
        // With no system fan speed, no fan-speed property is touched.
        if (fanSpeed == null) {
            return;
        }
        for (String id : new String[]{PropertyType.LOWWIND, PropertyType.MEDIWIND, PropertyType.HIGHWIND}) {
            // The flag whose id equals fanSpeed goes true and the other two go false. A fanSpeed
            // equal to none of the ids turns all three off.
            device.getPropertyMetadataWithId(id).ifPresent(it -> controlBoolTypeProperty(device, it, id.equals(fanSpeed)));
        }
        for (String id : new String[]{PropertyType.WINDSPEEDSET, PropertyType.SUAIRSETFANSP, PropertyType.EXAIRSETFANSP}) {
            // The fan speed is written as the enum key. A device lacking one of these properties
            // simply skips it.
            device.getPropertyMetadataWithId(id).ifPresent(it -> controlEnumTypeProperty(device, it, fanSpeed));
        }
    }
}
