package com.jalnedex.edgehvac.hvac.common.model;

import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import lombok.Data;

/**
 * System switch, mode, scene and fan speed, as asked (the hub's newSysData) or as applied
 * (systemState).
 */
@Data
public class SystemState {
    /**
     * The setters accept null, and toModeType or toSceneType return null for unknown text.
     */
    private Boolean systemSwitch = false;
    private ModeType mode = ModeType.REFRIGERATION;
    private SceneType sceneType = SceneType.AUTO;
    private String fanSpeed = "lowWind";
}
