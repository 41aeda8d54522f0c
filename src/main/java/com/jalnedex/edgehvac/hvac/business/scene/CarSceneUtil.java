package com.jalnedex.edgehvac.hvac.business.scene;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Car scene files, stored like the other scene files under Scene.getScenePath().
 */
public class CarSceneUtil {

    public static void storeDeviceSceneData(String deviceId, String json) {
        // Same path as Scene.write, so this replaces any scene file stored under the same device
        // id.
        Scene.write(deviceId, json);
    }

    /**
     * The stored car scenes of the device, or null when there is no readable file.
     */
    public static CarSceneData getSceneData(String deviceId) {
        String json = Scene.read(deviceId);
        if (json == null) {
            return null;
        }
        try {
            // Content that does not parse as car scene data is logged and read as none.
            return new ObjectMapper().readValue(json, CarSceneData.class);
        } catch (Exception e) {
            XLog.e("read car scene failure, deviceId->" + deviceId, e);
            return null;
        }
    }
}
