/*
 * Pushes the system's stop or run state onto each device that ReallinksEventBus holds, then onto
 * its eight sub-controllers. The stop path turns device switches off and calls setColiMode with
 * "close". The running path writes MODE on devices enabled for the current mode type and then sets
 * their mode flags. Device writes go through Controller, and each controller syncs its own stop or
 * run properties only after the device loop ends. One shared instance comes from getInstance.
 */
package com.jalnedex.edgehvac.hvac.business.syncset;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.hvac.business.Controller;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.PropertyType;

import java.util.Map;

public class SyncDeviceProperty {

    /**
     * Volatile so that a thread which finds it non-null without taking the lock sees a fully built
     * object.
     */
    private static volatile SyncDeviceProperty instance;

    public static SyncDeviceProperty getInstance() {
        if (instance == null) {
            synchronized (SyncDeviceProperty.class) {
                // Checked again under the lock because another thread may have created the
                // instance while this one waited.
                if (instance == null) {
                    instance = new SyncDeviceProperty();
                }
            }
        }
        return instance;
    }

    public void syncPropertiesInStop() {
        // There is no enable filter here, so every device is stopped, unlike the running path.
        ReallinksEventBus.getDevices().values().forEach(device -> {
            syncStopSwitch(device);
            setColiMode(device, "close");
        });
        ReallinksEventBus.energyController.syncStopProperties();
        ReallinksEventBus.freshAirController.syncStopProperties();
        ReallinksEventBus.hexController.syncStopProperties();
        ReallinksEventBus.hmiController.syncStopProperties();
        ReallinksEventBus.extendController.syncStopProperties();
        ReallinksEventBus.shController.syncStopProperties();
        ReallinksEventBus.scController.syncStopProperties();
        ReallinksEventBus.sprayController.syncStopProperties();
    }

    /**
     * Only devices whose "enable" map holds true for the current mode type are driven into the
     * mode; handleEnable gives every device an entry for each mode.
     */
    public void syncPropertiesInRunning(String mode) {
        // The enable value is cast and then unboxed, so a device with no entry for the current
        // mode type throws NullPointerException and ends the whole sync.
        ReallinksEventBus.getDevices().values().stream()
                .filter(device -> (Boolean) ((Map) device.getDeviceExpand("enable").get()).get(ReallinksEventBus.getCurrentModeType().toStr()))
                .forEach(device -> syncMode(device, mode));
        ReallinksEventBus.energyController.syncRunProperties();
        ReallinksEventBus.freshAirController.syncRunProperties();
        ReallinksEventBus.hexController.syncRunProperties();
        ReallinksEventBus.hmiController.syncRunProperties();
        ReallinksEventBus.extendController.syncRunProperties();
        // These are the same controllers as the stop path, but scController syncs before
        // shController here.
        ReallinksEventBus.scController.syncRunProperties();
        ReallinksEventBus.shController.syncRunProperties();
        ReallinksEventBus.sprayController.syncRunProperties();
    }

    private void syncStopSwitch(Device device) {
        // Feedback wins when it has a value. A true switchFdbk sends SWITCH false without the
        // check, even if SWITCH itself already reads false, while a false feedback sends nothing.
        if (device.getPropertyMetadataWithId(PropertyType.SWITCHFDBK).isPresent() && device.getPropertyMetadataWithId(PropertyType.SWITCHFDBK).get().getValue() != null) {
            Object value = device.getPropertyMetadataWithId(PropertyType.SWITCHFDBK).get().getValue();
            device.getPropertyMetadataWithId(PropertyType.SWITCH).ifPresent(propertyMetadata -> {
                if ((Boolean) value) {
                    Controller.controlBoolTypePropertyWithNoCheck(device, propertyMetadata, false);
                }
            });
        } else {
            // Without usable feedback, the write happens only when SWITCH itself reads true, and
            // it goes through the checked control call.
            device.getPropertyMetadataWithId(PropertyType.SWITCH)
                    .filter(propertyMetadata -> propertyMetadata.getValue() != null && (Boolean) propertyMetadata.getValue())
                    .ifPresent(propertyMetadata -> Controller.controlBoolTypeProperty(device, propertyMetadata, false));
        }
    }


    private void syncMode(Device device, String mode) {
        // Reads the current mode from MODEFDBK when the device has it, else from MODE, but always
        // writes to MODE.
        device.getPropertyMetadataWithId(device.getPropertyMetadataWithId(PropertyType.MODEFDBK).isPresent() ? PropertyType.MODEFDBK : PropertyType.MODE)
                .filter(propertyMetadata -> {
                    String elementKey = ((EnumType) propertyMetadata.getMetaDataType()).getElementKey(propertyMetadata.getValue());
                    // contains is a substring test, so a current key that includes the mode string
                    // skips the write, and a null key always writes.
                    return elementKey == null || !elementKey.contains(mode);
                })
                .ifPresent(propertyMetadata -> device.getPropertyMetadataWithId(PropertyType.MODE).ifPresent(modeProperty -> Controller.controlEnumTypeProperty(device, modeProperty, mode)));
        // Runs whether or not MODE was written, so the flags follow mode even when MODE already
        // matched.
        setColiMode(device, mode);
    }


    /**
     * Each of coolMode, heatMode and ventMode, when present and writable, is set true only if mode
     * equals its ModeType string, and false otherwise. For example, the heating string sets
     * heatMode true and the other two false.
     */
    public void setColiMode(Device device, String mode) {
        device.getPropertyMetadataWithId(PropertyType.COOLMODE).ifPresent(propertyMetadata -> {
            if (!propertyMetadata.isWritable()) {
                return;
            }
            Controller.controlBoolTypeProperty(device, propertyMetadata, mode.equals(ModeType.REFRIGERATION.toStr()));
        });
        device.getPropertyMetadataWithId(PropertyType.HEATMODE).ifPresent(propertyMetadata -> {
            if (!propertyMetadata.isWritable()) {
                return;
            }
            Controller.controlBoolTypeProperty(device, propertyMetadata, mode.equals(ModeType.HEATING.toStr()));
        });
        device.getPropertyMetadataWithId(PropertyType.VENTMODE).ifPresent(propertyMetadata -> {
            if (!propertyMetadata.isWritable()) {
                return;
            }
            Controller.controlBoolTypeProperty(device, propertyMetadata, mode.equals(ModeType.VENTILATE.toStr()));
        });
    }


}
