/*
 * Base class for HVAC controllers. It holds the current scene and a device map that each subclass
 * supplies, and it turns requested switch, mode, numeric, enum and bit-array values into
 * WritePropertyCommands posted on the event bus. Every control helper leaves alone a property that
 * is not writable, and sends nothing for a device whose error type is not NONE. Otherwise it
 * stores the requested value as the property's sValue and passes it to sendWriteCommand. That
 * method picks the target protocol from the device's "bind" relevancy list. Visibility per mode
 * comes from a JSON config keyed by controller type.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.common.ErrorType;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.model.SystemState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class Controller {

    protected Scene currentScene;

    public void setCurrentScene(Scene scene) {
        this.currentScene = scene;
    }

    public Scene getCurrentScene() {
        return currentScene;
    }
    protected static ModeType getCurrentModeType() {
        return ReallinksEventBus.getCurrentModeType();
    }

    protected SystemState getCurrentSysState() {
        return ReallinksEventBus.getSystemState();
    }


    protected abstract void open(ModeType type);

    protected abstract void close();

    /**
     * Devices are keyed by deviceId, so removing an unknown id changes nothing.
     */
    public void removeDeviceWithId(String deviceId) {
        this.getDevices().remove(deviceId);
    }

    /**
     * A device whose id is already present replaces the earlier entry.
     */
    public void addDevice(Device device) {
        this.getDevices().put(device.getDeviceId(), device);
    }

    public abstract Map<String, Device> getDevices();

    protected abstract Map<String, String> getConfig();

    protected abstract String getControllerType();

    /**
     * Returns true when the mode is null, when there is no config for this controller type, or
     * when anything fails. A config such as {"<mode>": false} hides the controller only for that
     * mode.
     */
    protected boolean checkIsVisible(ModeType modeType) {
        if (modeType == null) {
            return true;
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            String config = getConfig().get(getControllerType());
            if (config == null) {
                return true;
            }
            JsonNode rootNode = mapper.readTree(config);
            // A mode key missing from the JSON makes get return null, so asBoolean throws. The
            // catch below logs this and treats the controller as visible.
            return rootNode.get(modeType.toStr()).asBoolean();
        } catch (Exception e) {
            XLog.e("open read visible config failure, exception->", e);
            return true;
        }

    }

    public abstract void syncRunProperties();
    public abstract void syncStopProperties();
    protected abstract void updateDeviceState(Device device, Boolean enable);
    /**
     * When switchFdbk has a reported value, the request is compared against that feedback, not
     * against the switch property's own value. The NoCheck variant then writes even if switch
     * already holds the value. A feedback value of another type, such as a string, never equals
     * the Boolean, so the write always goes out.
     */
    public void setSwitch(Device device, Boolean value) {

        if (device.getPropertyMetadataWithId("switchFdbk").isPresent() && device.getPropertyMetadataWithId("switchFdbk").get().getValue() != null) {
            Object val = device.getPropertyMetadataWithId("switchFdbk").get().getValue();
            device.getPropertyMetadataWithId("switch").ifPresent(property -> {
                if (!Objects.equals(val, value)) {
                    controlBoolTypePropertyWithNoCheck(device, property, value);
                }
            });
        } else {
            // Without feedback, every writable property whose id contains "switch" and does not
            // end in "Fdbk" gets the value, each skipped if unchanged.
            device.getProperties().stream().filter(item -> item.getId().contains("switch") && !item.getId().endsWith("Fdbk") && item.isWritable()).forEach(property -> {
                controlBoolTypeProperty(device, property, value);
            });
        }
    }

    public void setMode(Device device, ModeType modeType) {
        // contains is case-sensitive, so ids like coolMode or heatMode are not matched here;
        // setColiMode handles those flags afterwards.
        device.getProperties().stream().filter(item -> item.getId().contains("mode") && !item.getId().endsWith("Fdbk") && item.isWritable()).forEach(property -> {
            controlEnumTypeProperty(device, property, modeType.toStr());
        });
        setColiMode(device, modeType.toStr());

    }

    /**
     * This overload writes only the enum mode properties and leaves the coolMode/heatMode/ventMode
     * flags untouched.
     */
    public void setMode(Device device, String modeType) {
        device.getProperties().stream().filter(item -> item.getId().contains("mode") && !item.getId().endsWith("Fdbk") && item.isWritable()).forEach(property -> {
            controlEnumTypeProperty(device, property, modeType);
        });

    }

    /**
     * Sets at most one of the three flags true. For example, REFRIGERATION gives coolMode true and
     * the other two false, while a mode such as DEHUMIDITY sets all three false. Each write is
     * skipped if the flag already holds that value.
     */
    public void setColiMode(Device device, String modeType) {
        device.getPropertyMetadataWithId("coolMode").ifPresent(property -> {
            if (!property.isWritable()) {
                return;
            }
            controlBoolTypeProperty(device, property, modeType.equals(ModeType.REFRIGERATION.toStr()));
        });

        device.getPropertyMetadataWithId("heatMode").ifPresent(property -> {
            if (!property.isWritable()) {
                return;
            }
            controlBoolTypeProperty(device, property, modeType.equals(ModeType.HEATING.toStr()));
        });

        device.getPropertyMetadataWithId("ventMode").ifPresent(property -> {
            if (!property.isWritable()) {
                return;
            }
            controlBoolTypeProperty(device, property, modeType.equals(ModeType.VENTILATE.toStr()));
        });

    }

    public abstract void changeScene(Scene currentScene);

    public abstract void createBaseSceneConfig();

    /**
     * Only the first relevancy entry with a non-empty deviceId and an sPropertyId equal to this
     * property decides the route. If that bound device is loaded, the command goes out on the
     * bound device's protocol and the method returns. Otherwise the loop stops and the device's
     * own protocol is used.
     */
    private static void sendWriteCommand(Device device, PropertyMetadata propertyMetadata) {
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap bindMap = (LinkedHashMap) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap> datas = bindMap.get("relevancy") != null ? (ArrayList<LinkedHashMap>) bindMap.get("relevancy") : new ArrayList<>();
            for (LinkedHashMap item : datas) {
                String deviceId = "", sPropertyId = "";
                if (item.get("deviceId") != null) {
                    deviceId = item.get("deviceId").toString();
                }

                if (item.get("sPropertyId") != null) {
                    sPropertyId = item.get("sPropertyId").toString();
                }
                if (!deviceId.isEmpty() && Objects.equals(propertyMetadata.getId(), sPropertyId)) {
                    if (ReallinksEventBus.getDevices().get(deviceId) != null) {

                        // The command names this device as the source and the bound device as the
                        // target, carrying the bound device's protocol.
                        WritePropertyCommand command = WritePropertyCommand.of(null, device.getDeviceId(), deviceId, ReallinksEventBus.getDevices().get(deviceId).getProtocol().get());
                        command.addProperty(propertyMetadata);
                        EventBusUtil.post(command);
                        return;
                    }
                    // bound device is not loaded: fall back to the device's own protocol
                    break;
                }
            }
        }

        WritePropertyCommand command = WritePropertyCommand.of(null, device.getDeviceId(), null, device.getProtocol().get());
        command.addProperty(propertyMetadata);
        EventBusUtil.post(command);

    }

    /**
     * Skips a null value, a value equal to the current one, or a non-writable property. When the
     * device is in error, it only logs: the sValue is not set and no command is sent.
     */
    public static void controlBoolTypeProperty(Device device, PropertyMetadata property, Boolean value) {
        if (value == null || value.equals(property.getValue()) || !property.isWritable()) {
            return;
        }
        XLog.i("controlBoolTypeProperty id->" + property.getId() + " value->" + property.getValue() + " svalue->" + value);
        if (!device.getErrorType().equal(ErrorType.NONE)) {
            XLog.e("controlBoolTypeProperty failure, because device code->" + device.getErrorType().code);
            return;
        }
        property.setSValue(value);
        sendWriteCommand(device, property);

    }
    /**
     * Same as controlBoolTypeProperty, but a null or unchanged value is still written.
     */
    public static void controlBoolTypePropertyWithNoCheck(Device device, PropertyMetadata property, Boolean value) {
        if (!property.isWritable()) {
            return;
        }
        XLog.i("controlBoolTypePropertyWithNoCheck id->" + property.getId() + " value->" + property.getValue() + " svalue->" + value);
        if (!device.getErrorType().equal(ErrorType.NONE)) {
            XLog.e("controlBoolTypePropertyWithNoCheck failure, because device code->" + device.getErrorType().code);
            return;
        }
        property.setSValue(value);
        sendWriteCommand(device, property);

    }

    /**
     * Looks up the enum element whose key equals code and writes that element's value. If no key
     * matches, nothing happens. If the current value already equals the element's value, nothing
     * is sent either; the error check comes only after this comparison.
     */
    public static void controlEnumTypeProperty(Device device, PropertyMetadata property, String code) {
        if (!(property.getMetaDataType() instanceof EnumType)) {
            return;
        }
        if (!property.isWritable()) {
            return;
        }

        ((EnumType) property.getMetaDataType()).getElements()
                .stream()
                .filter(item -> item.getKey().equals(code))
                .forEach(item -> {
                    if (item.getValue().equals(property.getValue())) {
                        return;
                    }

                    XLog.i("controlEnumTypeProperty id->" + property.getId() + " value->" + property.getValue() + " svalue->" + item.getValue());
                    if (!device.getErrorType().equal(ErrorType.NONE)) {
                        XLog.e("controlEnumTypeProperty failure, because device code->" + device.getErrorType().code);
                        return;
                    }
                    property.setSValue(item.getValue());
                    sendWriteCommand(device, property);
                });


    }

    /**
     * Equality uses the value's own equals. An Integer 1 against a stored Double 1.0 therefore
     * counts as a change and is written.
     */
    public static void controlNumTypeProperty(Device device, PropertyMetadata property, Object value) {
        if (value == null || value.equals(property.getValue()) || !property.isWritable()) {
            return;
        }
        XLog.i("controlNumTypeProperty id->" + property.getId() + " value->" + property.getValue() + " svalue->" + value);
        if (!device.getErrorType().equal(ErrorType.NONE)) {
            XLog.e("controlNumTypeProperty failure, because device code->" + device.getErrorType().code);
            return;
        }
        property.setSValue(value);
        sendWriteCommand(device, property);

    }

    /**
     * With a current value and a key, the key is an index into the property's current list. That
     * list is changed in place before the write.
     */
    public static void controlArrayTypeProperty(Device device, PropertyMetadata property, Object value, Integer key) {
        if (value == null || value.equals(property.getValue()) || !property.isWritable()) {
            return;
        }
        if (!device.getErrorType().equal(ErrorType.NONE)) {
            XLog.e("controlArrayTypeProperty failure, because device code->" + device.getErrorType().code);
            return;
        }
        if (property.getValue() != null && key != null) {
            // the value is a list of bit strings; join them and parse as a binary number
            List original = (List) property.getValue();
            original.set(key, value);
            // Example: current ["0","1","0"], key 0, value "1" gives the list ["1","1","0"].
            // Joined this reads "110", which parses to 6, and 6 is sent. Without a key or a
            // current value, the value is sent unchanged.
            value = Integer.valueOf(String.join("", original), 2);
        }

        property.setSValue(value);
        sendWriteCommand(device, property);

    }
}
