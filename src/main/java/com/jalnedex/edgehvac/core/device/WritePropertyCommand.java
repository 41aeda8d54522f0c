package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A write to one device: the properties to write carry their target in sValue. bindDeviceId names
 * the device whose protocol carries the write when the device is bound to another one.
 */
@Getter
public class WritePropertyCommand {
    private String messageId;
    private String deviceId;
    private String bindDeviceId;
    private Protocol protocol;
    /**
     * The getter returns this live list. Writes collect here through addProperty, starting from
     * empty.
     */
    private final List<PropertyMetadata> properties = new ArrayList<>();

    /**
     * The command starts with no properties.
     */
    public static WritePropertyCommand of(String messageId, String deviceId, String bindDeviceId, Protocol protocol) {
        WritePropertyCommand command = new WritePropertyCommand();
        command.messageId = messageId;
        command.deviceId = deviceId;
        command.bindDeviceId = bindDeviceId;
        command.protocol = protocol;
        return command;
    }

    public void addProperty(PropertyMetadata property) {
        properties.add(property);
    }
}
