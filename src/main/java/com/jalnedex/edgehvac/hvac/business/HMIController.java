package com.jalnedex.edgehvac.hvac.business;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Map;

/**
 * Room panels and temperature/humidity sensors: they take the system mode and switch on open and
 * are switched off on close; their readings feed the HMI, energy and fresh-air policies.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class HMIController extends ControllerExtend {

    private Map<String, Device> devices;
    private Map<String, String> config;

    public static HMIController of(Map<String, Device> devices, Map<String, String> config) {
        HMIController controller = new HMIController();
        controller.setDevices(devices);
        controller.setConfig(config);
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

    /**
     * Panels enabled for the mode take it and are switched on; the others are switched off.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void open(ModeType type) {
        // A mode that is not visible leaves every panel as it is. Only a log line is written.
        if (!checkIsVisible(type)) {
            XLog.i("open type not support!");
            return;
        }
        devices.values().forEach(device -> {
            // Each device's "enable" expand must map every mode string passed here to a Boolean. A
            // missing entry unboxes null and throws, which stops the loop over the remaining
            // devices.
            if (((Map<String, Boolean>) device.getDeviceExpand("enable").get()).get(type.toStr())) {
                // The mode is set before the switch, so a panel comes on already in the new mode.
                setMode(device, type);
                setSwitch(device, true);
            } else {
                setSwitch(device, false);
            }
        });
    }

    @Override
    protected void close() {
        // Every panel goes off, whether or not it is enabled for the mode.
        devices.values().forEach(device -> setSwitch(device, false));
    }

    @Override
    public void changeScene(Scene scene) {
        // Only the scene is recorded. Panels keep no scene data of their own.
        setCurrentScene(scene);
    }

    /**
     * The mode itself is synced for every device by SyncDeviceProperty; here a hidden mode closes
     * all panels and a panel disabled for the mode is kept off. A panel the user switched off
     * stays off.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void syncRunProperties() {
        if (!checkIsVisible(getCurrentModeType())) {
            close();
            return;
        }
        // Enabled panels are left untouched, so this never switches one back on.
        devices.values().stream()
                .filter(device -> !((Map<String, Boolean>) device.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr()))
                .forEach(device -> setSwitch(device, false));
    }

    @Override
    public void syncStopProperties() {
        close();
    }

    @Override
    protected void updateDeviceState(Device device, Boolean state) {
        // The requested device state is used directly as the panel's switch.
        setSwitch(device, state);
    }

    @Override
    protected String getControllerType() {
        return "hmi";
    }
}
