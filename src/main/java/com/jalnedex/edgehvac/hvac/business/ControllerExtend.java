/*
 * Extends Controller with device setup, removal and time-scheduled running. A static initializer
 * ensures a custom.properties file exists under the event-bus path, seeding two defaults on first
 * creation, and loads it into a map shared by all subclasses. addDevice first registers the
 * device, then handleBindRS copies protocol and property expands from bound master devices.
 * handleEnable then guarantees the per-mode "enable" map that intelRunning and getAreaPathDevices
 * cast and read. intelRunning compares the current HH:mm against each enabled device's runtime
 * ranges and passes the on/off result to updateDeviceState.
 */
package com.jalnedex.edgehvac.hvac.business;

import cn.hutool.core.io.FileUtil;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.common.utils.HVACFileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public abstract class ControllerExtend extends Controller {

    protected static Map<String, String> allProperties;

    static {
        // Defaults are written only when the file is first created; an existing file keeps its own
        // values. The file is read once, when the class is initialized.
        String filePath = ReallinksEventBus.getPath() + "temp/custom.properties";
        if (!new File(filePath).exists()) {
            HVACFileUtil.createFile(filePath);
            CommonUtils.setProperty(filePath, "fanRate", "5000");
            CommonUtils.setProperty(filePath, "fanSetRate", "70");
        }
        allProperties = CommonUtils.getAllProperties(filePath);

    }

    /**
     * Returns the shared field itself, so callers see and change the same map.
     */
    public static Map<String, String> getAllProperties() {
        return allProperties;
    }


    @Override
    public void addDevice(Device device) {
        // super.addDevice runs first, so the device is in the map before bind and enable handling.
        super.addDevice(device);

        handleBindRS(device);
        handleEnable(device);
    }


    @Override
    public void removeDeviceWithId(String deviceId) {
        super.removeDeviceWithId(deviceId);
        // Each device's scene data lives at the scene path plus its deviceId and is deleted with
        // the device.
        if (FileUtil.exist(Scene.getScenePath() + deviceId)) {
            FileUtil.del(Scene.getScenePath() + deviceId);
        }
    }

    @SuppressWarnings("unchecked")
    public void intelRunning() {
        if (!checkIsVisible(getCurrentModeType())) {
            return;
        }

        Date date = new Date();
        // Adds eight hours (28,800,000 ms) before formatting. The zero-padded 24-hour "HH:mm"
        // strings then compare correctly as text; for example, "09:30" sorts before "18:00".
        date.setTime(date.getTime() + 28800000L);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String current = sdf.format(date);

        getDevices().values().stream()
                .filter(item -> ((Map<String, Boolean>) item.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr()))
                .forEach(item -> {
                    item.getDeviceExpand("runtime").ifPresent(val -> {
                        Map<String, Object> runtime = (Map<String, Object>) val;
                        // With runtime disabled, updateDeviceState is not called, so the device
                        // keeps its state.
                        if (!(Boolean) runtime.get("enable")) {
                            return;
                        }

                        ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) runtime.get("list");
                        // Any matching range makes the result true; if none match, false is sent
                        // to updateDeviceState.
                        AtomicReference<Boolean> result = new AtomicReference<>(false);
                        list.forEach(timeRange -> {
                            String start = timeRange.get("start").toString();
                            String end = timeRange.get("end").toString();
                            int startComp = current.compareTo(start);
                            int endComp = current.compareTo(end);
                            int startEndComp = start.compareTo(end);
                            // A normal range includes both ends, so 08:00–18:00 matches at 18:00.
                            // For 22:00–06:00, 23:10 matches via start, 05:00 via end, and 12:00
                            // not at all. When start equals end, one of the two tests always
                            // holds, so every time matches.
                            if (startEndComp < 0) {
                                if (startComp >= 0 && endComp <= 0) {
                                    result.set(true);
                                }
                            } else {
                                // range wraps past midnight
                                if (startComp >= 0 || endComp <= 0) {
                                    result.set(true);
                                }
                            }

                        });
                        updateDeviceState(item, result.get());


                    });
                });
    }


    @SuppressWarnings("unchecked")
    protected void handleBindRS(Device device) {
        LinkedHashMap map = null;
        // Holds the bound property's expands of the current entry; reset for each entry.
        AtomicReference<Map<String, Object>> source = new AtomicReference(null);
        if (device.getMetaExpand("bind").isPresent()) {
            map = (LinkedHashMap) device.getMetaExpand("bind").get();
        }

        if (map != null) {

            ArrayList<LinkedHashMap> datas = map.get("relevancy") != null ? (ArrayList<LinkedHashMap>) map.get("relevancy") : new ArrayList<>();
            for (LinkedHashMap item : datas) {
                // Cleared per entry so expands found for one entry are never applied to the next.
                source.set(null);
                String deviceId = "", tPropertyId = "", sPropertyId = "";
                if (item.get("deviceId") != null) {
                    deviceId = item.get("deviceId").toString();
                }
                if (item.get("tPropertyId") != null) {
                    tPropertyId = item.get("tPropertyId").toString();
                }

                if (item.get("sPropertyId") != null) {
                    sPropertyId = item.get("sPropertyId").toString();
                }
                if (!deviceId.isEmpty()) {
                    Device masterDevice = ReallinksEventBus.getDevices().get(deviceId);
                    if (masterDevice != null) {
                        masterDevice.getPropertyMetadataWithId(tPropertyId).ifPresent(boundProperty -> {
                            source.set(boundProperty.getExpands());
                        });
                        device.updateProtocol(masterDevice.getProtocol().get());
                    }
                }

                if (source.get() != null) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(property -> {
                        Map<String, Object> target = property.getExpands();
                        for (Map.Entry<String, Object> entry : source.get().entrySet()) {
                            if (entry.getKey().equals(ExpandType.REPORTMETHOD.getName())
                                    || entry.getKey().equals(ExpandType.SCALINGFACTOR.getName())
                                    || entry.getKey().equals(ExpandType.B.getName())) {
                                continue;
                            }
                            target.put(entry.getKey(), entry.getValue());
                        }
                    });

                }
            }
        }


    }


    /**
     * A device with no "enable" map gets enabled in all four modes; a mode missing from a given
     * map is disabled, so the mode filters never see a missing entry.
     */
    protected void handleEnable(Device device) {
        try {
            if (!device.getDeviceExpand("enable").isPresent()) {
                Map<String, Boolean> data = new HashMap<>();
                data.put(ModeType.REFRIGERATION.toStr(), true);
                data.put(ModeType.HEATING.toStr(), true);
                data.put(ModeType.VENTILATE.toStr(), true);
                data.put(ModeType.DEHUMIDITY.toStr(), true);
                device.addDeviceExpand("enable", data);
            } else {
                Map<String, Boolean> enable = (Map<String, Boolean>) device.getDeviceExpand("enable").get();
                // putIfAbsent keeps existing flags and adds false for each mode not present. A
                // non-Map value throws, and the catch below logs it.
                for (ModeType mode : ModeType.values()) {
                    enable.putIfAbsent(mode.toStr(), false);
                }
            }


        } catch (Exception e) {
            XLog.e("handle device alone failure, exception->", e);
        }
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Device> getAreaPathDevices(String areaPath) {

        // Keeps devices that are enabled for the current mode, whose areaPath starts with the
        // given prefix, and whose switch is not reported off. A device without an areaPath or a
        // switch value passes. Prefix matching means "a/b" also accepts "a/bc".
        return (ArrayList<Device>) getDevices().values()
                .stream()
                .filter(item -> {
                    AtomicBoolean open = new AtomicBoolean(true);

                    if (!((Map<String, Boolean>) item.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr())) {
                        open.set(false);
                    }

                    item.getDeviceExpand("areaPath").ifPresent(val -> {
                        if (!String.valueOf(val).startsWith(areaPath)) {
                            open.set(false);
                        }
                    });
                    item.getPropertyMetadataWithId("switch").ifPresent(val -> {
                        // parseBoolean is true only for "true" in any case, so a switch value such
                        // as "1" counts as off and drops the device.
                        if (val.getValue() != null && !Boolean.parseBoolean(String.valueOf(val.getValue()))) {
                            open.set(false);
                        }
                    });

                    return open.get();
                }).collect(Collectors.toList());

    }

    /**
     * Bound properties whose funcType is propertyId are written first, then propertyId itself.
     */
    @SuppressWarnings("unchecked")
    public void setBoolPropertyValue(Device device, String propertyId, Boolean state) {
        if (device.getMetaExpand("bind").isPresent()) {
            LinkedHashMap<String, Object> bind = (LinkedHashMap<String, Object>) device.getMetaExpand("bind").get();
            ArrayList<LinkedHashMap<String, Object>> relevancy = bind.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bind.get("relevancy") : new ArrayList<>();
            for (LinkedHashMap<String, Object> cus : relevancy) {
                String funcType = cus.get("funcType") != null ? cus.get("funcType").toString() : "";
                String sPropertyId = cus.get("sPropertyId") != null ? cus.get("sPropertyId").toString() : "";
                if (Objects.equals(funcType, propertyId)) {
                    // Each bound write goes through controlBoolTypeProperty, so it is skipped if
                    // unchanged, not writable, or the device is in error.
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(it -> controlBoolTypeProperty(device, it, state));
                }
            }
        }
        // The property named by propertyId is written last, with the same skip rules.
        device.getPropertyMetadataWithId(propertyId).ifPresent(it -> {
            XLog.i("set device->" + device.getDeviceId() + " " + propertyId + ", value->" + it.getValue() + " svalue->" + state);
            controlBoolTypeProperty(device, it, state);
        });
    }
}
