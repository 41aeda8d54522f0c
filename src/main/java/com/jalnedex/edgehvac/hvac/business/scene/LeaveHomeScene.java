package com.jalnedex.edgehvac.hvac.business.scene;

import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 离家场景. Until a leave-home entry is stored for a mode, it is derived from the auto entry with
 * the temperature set-points relaxed by RELAX degrees (lower when heating, higher otherwise).
 */
public class LeaveHomeScene extends Scene {
    static final int RELAX = 3;

    public LeaveHomeScene() {
        super(SceneType.LEAVEHOME);
    }

    @Override
    protected boolean complete(SceneData data) {
        // A stored leave-home entry always wins. An entry is derived only when none is stored.
        if (super.complete(data)) {
            return true;
        }
        SceneData.Scene auto = data.getSceneContent().get(SceneType.AUTO.getName() + "-" + getCurrentMode().toStr());
        if (auto == null) {
            return false;
        }
        // Compared by main mode, so every heating variant lowers the set-points. For example 24 in
        // cooling gives 27, and 22 in heating gives 19.
        int delta = getCurrentMode().getMain().equals(ModeType.HEATING.getMain()) ? -RELAX : RELAX;
        SceneData.Scene leave = new SceneData.Scene();
        Map<String, Object> params = new LinkedHashMap<>(auto.getParams());
        // Only number values under keys ending in "TarTemp" change. All other params are copied as
        // they are.
        params.replaceAll((key, value) -> key.endsWith("TarTemp") && value instanceof Number ? relax((Number) value, delta) : value);
        leave.setParams(params);
        // Added only in memory. It reaches the file when updateSceneData stores the data.
        data.getSceneContent().put(getSceneKey(), leave);
        return true;
    }

    private static Number relax(Number value, int delta) {
        // Integer stays Integer. Any other Number becomes a double, so a Long 24 gives 27.0.
        return value instanceof Integer ? (Number) (value.intValue() + delta) : (Number) (value.doubleValue() + delta);
    }
}
