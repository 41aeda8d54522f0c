package com.jalnedex.edgehvac.core.device;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How a device is reached: a protocol type and its parameters, as given in the device file.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Protocol {
    private String type;
    /**
     * The no-args path keeps this empty map. The all-args constructor stores whatever map it is
     * given.
     */
    private Map<String, Object> params = new LinkedHashMap<>();
}
