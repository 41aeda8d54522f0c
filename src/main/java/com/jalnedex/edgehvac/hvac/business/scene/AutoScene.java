package com.jalnedex.edgehvac.hvac.business.scene;

import com.jalnedex.edgehvac.hvac.common.SceneType;

/**
 * 智能场景: the set-points stored in the scene files.
 */
public class AutoScene extends Scene {
    public AutoScene() {
        // Uses the base lookup: only an auto entry stored for the mode applies.
        super(SceneType.AUTO);
    }
}
