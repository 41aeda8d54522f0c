/*
 * Holds one device as built from its JSON node: identity, controller, state and error, protocol,
 * model metadata, its own expands and its property list. fromJson fills a fresh instance and keeps
 * the field defaults for any key that is absent or null. The lookup methods wrap missing entries
 * in Optional instead of returning null.
 */
package com.jalnedex.edgehvac.core.device;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.common.ErrorType;
import com.jalnedex.edgehvac.core.metadata.Jsonable;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * A device as loaded from the device file: its properties, the metadata expands of its model, its
 * own expands (enable, runtime, areaPath, ...), its protocol and its state.
 */
@Getter
@Setter
public class Device {
    private String deviceId;
    /** The controller type that drives this device. */
    private String controller;
    /**
     * Defaults are ONLINE, no error, empty detail, no protocol, and empty metadata, expands and
     * properties. fromJson replaces only what the node supplies.
     */
    private DeviceState state = DeviceState.ONLINE;
    private ErrorType errorType = ErrorType.NONE;
    private String detail = "";
    private Protocol protocol;
    private DeviceMetadata deviceMetadata = new DeviceMetadata();
    private Map<String, Object> expands = new LinkedHashMap<>();
    /**
     * A copy-on-write list, so a stream or loop over it works on a snapshot while properties are
     * added.
     */
    private List<PropertyMetadata> properties = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public static Device fromJson(JsonNode node) {
        Device device = new Device();
        device.deviceId = node.path("deviceId").asText();
        // With asText(null), controller stays null when the key is missing.
        device.controller = node.path("controller").asText(null);
        if (node.hasNonNull("state")) {
            // valueOf throws IllegalArgumentException for any text other than ONLINE or OFFLINE,
            // so a bad state fails the whole load.
            device.state = DeviceState.valueOf(node.get("state").asText());
        }
        if (node.hasNonNull("protocol")) {
            device.protocol = Jsonable.MAPPER.convertValue(node.get("protocol"), Protocol.class);
        }
        if (node.hasNonNull("metadata")) {
            device.deviceMetadata = Jsonable.MAPPER.convertValue(node.get("metadata"), DeviceMetadata.class);
        }
        if (node.hasNonNull("expands")) {
            // The untyped LinkedHashMap conversion keeps the JSON key order. Nested values become
            // plain maps, lists, strings, numbers or booleans.
            device.expands = Jsonable.MAPPER.convertValue(node.get("expands"), LinkedHashMap.class);
        }
        // A missing properties key gives a missing node, which iterates nothing, so the list stays
        // empty.
        node.path("properties").forEach(p -> device.properties.add(PropertyMetadata.fromJson(p)));
        return device;
    }

    public Optional<PropertyMetadata> getPropertyMetadataWithId(String id) {
        // The first match wins when ids repeat. Every property needs a non-null id for this equals
        // call.
        return properties.stream().filter(p -> p.getId().equals(id)).findFirst();
    }

    public Optional<Object> getMetaExpand(String key) {
        // Reads the model's expands, not the device's own; a key mapped to null counts as absent.
        return Optional.ofNullable(deviceMetadata.getExpands().get(key));
    }

    public Optional<Object> getDeviceExpand(String key) {
        return Optional.ofNullable(expands.get(key));
    }

    public void addDeviceExpand(String key, Object value) {
        expands.put(key, value);
    }

    public Optional<Protocol> getProtocol() {
        return Optional.ofNullable(protocol);
    }

    /**
     * Replaces the protocol; passing null makes getProtocol empty.
     */
    public void updateProtocol(Protocol protocol) {
        this.protocol = protocol;
    }
}
