package com.jalnedex.edgehvac.hvac.business.scene;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalnedex.edgehvac.core.metadata.Jsonable;

import lombok.Data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A car's scene file: a list of scenes, each named by its "sceneType" param (goHome, leaveHome).
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarSceneData implements Jsonable {
    private String deviceType;
    private String deviceId;
    /**
     * Scenes are a list, unlike SceneData's keyed map. Unknown fields are ignored when reading.
     */
    private List<Scene> sceneContent = new ArrayList<>();

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Scene {
        /**
         * The "sceneType" param names the scene.
         */
        private Map<String, Object> params = new LinkedHashMap<>();
    }
}
