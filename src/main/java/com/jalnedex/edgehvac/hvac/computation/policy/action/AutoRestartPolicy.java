package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.io.File;
import java.util.Map;

/**
 * Restart after power loss: on its first run after the hub starts, a stopped system is brought
 * back to the mode and scene last saved in temp/tempconfig.properties. Where IntelRunPolicy's run
 * window is in force it decides instead (it restores inside the window and keeps the system off
 * outside it).
 */
public class AutoRestartPolicy extends Policy {

    /**
     * Kept per instance, so a restore is tried at most once in this policy object's life.
     */
    private boolean done = false;

    @Override
    public boolean matches(PolicyMode input) {
        // Runs only while the system is off; a running system is never overridden.
        return input.getType().equals(PolicyType.RESTART) && !getCurrentSysSwitch();
    }

    @Override
    public Boolean process(PolicyMode input) {
        if (done) {
            return false;
        }
        // Set before the work, so an attempt that was skipped or failed is not retried.
        done = true;
        try {
            RLProductInfo.Edge edge = ReallinksEventBus.getProductInfo().getEdge();
            // Only a standalone edge with its run window enabled defers to IntelRunPolicy. An edge
            // that has a master still restores.
            if (edge != null && edge.getMaster().isEmpty() && edge.getRuntime() != null && Boolean.TRUE.equals(edge.getRuntime().getEnable())) {
                return false;
            }
            String filePath = ReallinksEventBus.getPath() + "temp/tempconfig.properties";
            if (!new File(filePath).exists()) {
                return false;
            }
            Map<String, String> lastConfigs = CommonUtils.getAllProperties(filePath);
            String mode = lastConfigs.get("lmode");
            String scene = lastConfigs.get("scenetype");
            // Both keys must be present. Unknown text still reaches newSysData as null.
            if (mode != null && scene != null) {
                XLog.i("auto restart, last mode->" + mode + " scene->" + scene);
                ReallinksEventBus.newSysData.setSystemSwitch(true);
                ReallinksEventBus.newSysData.setSceneType(SceneType.toSceneType(scene));
                ReallinksEventBus.newSysData.setMode(ModeType.toModeType(mode));
            }
        } catch (Exception e) {
            XLog.e("autoRestartPolicy process exception->", e);
        }
        // Returns true whenever the file was read, even if no keys were found.
        return true;
    }
}
