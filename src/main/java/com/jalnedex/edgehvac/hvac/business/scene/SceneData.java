/*
 * Jackson reads a device's scene file into this class and writes it back with toJson; unknown
 * fields are ignored at both levels, and the LinkedHashMaps keep the file's key order.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalnedex.edgehvac.core.metadata.Jsonable;

import lombok.Data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A device's scene file: one entry per "<scene name>-<mode>" key.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SceneData implements Jsonable {
    private String deviceType;
    private String deviceId;
    private Map<String, Scene> sceneContent = new LinkedHashMap<>();

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Scene {
        private Map<String, Object> params = new LinkedHashMap<>();
    }
}
