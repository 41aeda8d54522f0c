/*
 * Bean serialized through Jsonable. properties keeps insertion order, and retCode and retMsg stay
 * null unless set.
 */
package com.jalnedex.edgehvac.core.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * A device's property values, keyed by property id.
 */
@Data
public class ReportPropertyMessage implements Jsonable {
    private String messageId;
    private String timestamp;
    private String deviceId;
    private Integer retCode;
    private String retMsg;
    private Map<String, Object> properties = new LinkedHashMap<>();
}
