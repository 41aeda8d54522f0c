package com.jalnedex.edgehvac.core.device;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * Metadata of a device model; its expands hold keys such as deviceType, bind and scene.
 */
@Data
public class DeviceMetadata {
    /**
     * The default empty map lets getMetaExpand work when the device file has no "metadata" or no
     * expands.
     */
    private Map<String, Object> expands = new LinkedHashMap<>();
}
