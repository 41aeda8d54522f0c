package com.jalnedex.edgehvac.hvac.business.scene;

import cn.hutool.core.io.FileUtil;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

/**
 * A scene applied by the controllers. Each device has one scene file (getScenePath()+deviceId)
 * whose entries are keyed "<scene name>-<mode>"; the mode is the hub's current one.
 */
public abstract class Scene {

    private final SceneType sceneType;

    protected Scene(SceneType sceneType) {
        this.sceneType = sceneType;
    }

    public static String getScenePath() {
        // Valid only after the hub's open() has set the path.
        return ReallinksEventBus.getPath() + "scene/";
    }

    static String read(String deviceId) {
        String file = getScenePath() + deviceId;
        // A missing file reads as null, which process treats as nothing to apply.
        return FileUtil.exist(file) ? FileUtil.readUtf8String(file) : null;
    }

    static void write(String deviceId, String json) {
        FileUtil.writeUtf8String(json, getScenePath() + deviceId);
    }

    public SceneType getSceneType() {
        return sceneType;
    }

    public ModeType getCurrentMode() {
        return ReallinksEventBus.getCurrentModeType();
    }

    /**
     * The stored scene file of the device, or null when it has none.
     */
    public String getDeviceSceneData(String deviceId) {
        return read(deviceId);
    }

    public void storeDeviceSceneData(String deviceId, String json) {
        write(deviceId, json);
    }

    protected String getSceneKey() {
        // Built from the hub's current mode, so a mode change points to a different entry.
        return sceneType.getName() + "-" + getCurrentMode().toStr();
    }

    /**
     * The device's scene data holding this scene's entry for the current mode, or null when
     * nothing applies (no file, not scene data, no entry).
     */
    public Object process(Device device, String sceneJson) {
        if (sceneJson == null) {
            return null;
        }
        try {
            SceneData data = new ObjectMapper().readValue(sceneJson, SceneData.class);
            // complete may add the entry (as LeaveHomeScene does) before the data is returned.
            return complete(data) ? data : null;
        } catch (Exception e) {
            XLog.e("read scene failure, scene->" + sceneType.getName(), e);
            return null;
        }
    }

    /**
     * Whether the data holds this scene's entry for the current mode; subclasses may add it.
     */
    protected boolean complete(SceneData data) {
        return data.getSceneContent().containsKey(getSceneKey());
    }

    /**
     * Stores one param of this scene's entry for the current mode in the device's file.
     */
    public void updateSceneData(String deviceId, String key, Object value) {
        // The device argument is unused by process, so null is passed here.
        SceneData data = (SceneData) process(null, getDeviceSceneData(deviceId));
        if (data == null) {
            return;
        }
        // Present because process returns data only when complete found or added this key.
        data.getSceneContent().get(getSceneKey()).getParams().put(key, value);
        try {
            storeDeviceSceneData(deviceId, data.toJson(SceneData.class));
        } catch (Exception e) {
            XLog.e("update scene failure, deviceId->" + deviceId, e);
        }
    }
}
