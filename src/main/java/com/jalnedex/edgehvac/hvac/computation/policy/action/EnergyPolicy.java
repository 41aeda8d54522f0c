/*
 * Adjusts the supply target temperature of energy devices, at most once every thirty minutes, from
 * how far room readings in the same area stray from their setpoints. process groups the energy
 * controller's devices by their areaPath expansion and pairs each group with the HMI controller's
 * devices for that path. It then filters both sides to units enabled for the current mode and not
 * switched off. The HMI deviations are folded into four flags per energy device, and the worst
 * band found decides whether the target is driven to its limit, stepped one degree toward more
 * effort, left alone, or stepped one degree back toward saving. The throttle timestamp and the
 * grouping map are instance state shared between calls.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.hvac.business.EnergyController;
import com.jalnedex.edgehvac.hvac.business.HMIController;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class EnergyPolicy extends Policy {

    /**
     * Energy devices keyed by areaPath; it is cleared and rebuilt on each process call, so areas
     * from an earlier run never linger.
     */
    private final HashMap<String, ArrayList<Device>> group = new HashMap<>();

    /**
     * Start of the current thirty-minute window; null until the first call, which always runs and
     * opens the window.
     */
    private Long limitTimestamp = null;

    @Override
    public boolean matches(PolicyMode input) {
        // Applies only to energy requests, in any main mode except ventilation, and only while the
        // scene is AUTO.
        return input.getType().equals(PolicyType.ENERGY) && !getCurrentModeType().getMain().equals(ModeType.VENTILATE.getMain()) && getCurrentScene().equal(SceneType.AUTO);
    }

    @Override
    public Boolean process(PolicyMode input) {
        group.clear();
        try {
            EnergyController energyController = (EnergyController) getEnergyController();
            HMIController hmiController = (HMIController) getHMIController();
            // The window is stamped before any work, so a run that later throws still blocks the
            // next 30 minutes (1,800,000 ms); a call inside the window returns false, the only
            // path that does.
            if (limitTimestamp == null) {
                limitTimestamp = System.currentTimeMillis();
            } else {
                if (System.currentTimeMillis() - limitTimestamp < 30 * 60 * 1000) {
                    return false;
                } else {
                    limitTimestamp = System.currentTimeMillis();
                }
            }
            for (Device device : energyController.getDevices().values()) {
                // Devices without an areaPath expansion join no group and are never adjusted.
                device.getDeviceExpand("areaPath").ifPresent(o -> {
                    String areaPath = String.valueOf(o);
                    ArrayList<Device> list = group.get(areaPath);
                    if (list != null) {
                        list.add(device);
                    } else {
                        ArrayList<Device> newList = new ArrayList<>();
                        newList.add(device);
                        group.put(areaPath, newList);
                    }
                });
            }
            for (Map.Entry<String, ArrayList<Device>> entry : group.entrySet()) {
                ArrayList<Device> devices = entry.getValue();
                // HMI devices are looked up by the same path string, so an energy device reacts
                // only to room readings from its own area.
                ArrayList<Device> devicesHMI = hmiController.getAreaPathDevices(entry.getKey());
                // Cooling keeps the target between 16 and 18; every other mode that reaches here,
                // heating included, uses 32 to 36.
                int tempLow = getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain()) ? 16 : 32;
                int tempHigh = getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain()) ? 18 : 36;
                devices.stream().filter(x -> {
                    AtomicBoolean canOperate = new AtomicBoolean(true);
                    // 是否支持该模式
                    if (!((Map<String, Boolean>) x.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr())) {
                        canOperate.set(false);
                    }
                    // 是否关机
                    x.getPropertyMetadataWithId("switch").ifPresent(property -> {
                        // Only a switch value that parses as false excludes the device; a missing
                        // switch property or a null value keeps it eligible.
                        if (property.getValue() != null && !Boolean.parseBoolean(String.valueOf(property.getValue()))) {
                            canOperate.set(false);
                        }
                    });
                    // 省能目标温度是否不符合cool16-18 heat32-36
                    AtomicInteger tempSu = new AtomicInteger();
                    // suTarTemp is read first and then overwritten by suTarTempCo when cooling, or
                    // suTarTempHe otherwise, if that one has a value; intValue truncates, so 17.8
                    // becomes 17, and with no value at all it stays 0, which lies outside both
                    // ranges and excludes the device.
                    x.getPropertyMetadataWithId("suTarTemp").ifPresent(itemMetaTemp -> {
                        if (itemMetaTemp.getValue() != null) {
                            tempSu.set(new BigDecimal(String.valueOf(itemMetaTemp.getValue())).intValue());
                        }
                    });
                    if (getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                        x.getPropertyMetadataWithId("suTarTempCo").ifPresent(property -> {
                            if (property.getValue() != null) {
                                tempSu.set(new BigDecimal(String.valueOf(property.getValue())).intValue());
                            }
                        });
                    } else {
                        x.getPropertyMetadataWithId("suTarTempHe").ifPresent(property -> {
                            if (property.getValue() != null) {
                                tempSu.set(new BigDecimal(String.valueOf(property.getValue())).intValue());
                            }
                        });
                    }
                    if (!CommonUtils.rangeInDefined(tempSu.get(), tempLow, tempHigh)) {
                        canOperate.set(false);
                    }
                    return canOperate.get();
                }).forEach(x -> {
                    // These flags gather the deviation bands of every eligible HMI device in the
                    // area and only ever turn on, so one far-off room outweighs any number of
                    // rooms on target.
                    AtomicBoolean tempDiff_1 = new AtomicBoolean(false);
                    AtomicBoolean tempDiff_15 = new AtomicBoolean(false);
                    AtomicBoolean tempDiff_3 = new AtomicBoolean(false);
                    AtomicBoolean tempDiff_4 = new AtomicBoolean(false);
                    devicesHMI.stream().filter(h -> {
                        AtomicBoolean canOperate = new AtomicBoolean(true);
                        // 是否支持该模式
                        if (!((Map<String, Boolean>) h.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr())) {
                            canOperate.set(false);
                        }
                        // 是否关机
                        h.getPropertyMetadataWithId("switch").ifPresent(property -> {
                            if (property.getValue() != null && !Boolean.parseBoolean(String.valueOf(property.getValue()))) {
                                canOperate.set(false);
                            }
                        });
                        return canOperate.get();
                    }).forEach(h -> {
                        // HMI devices without a temperature property, or without a usable
                        // setpoint, set no flag.
                        boolean hasTemperature = h.getPropertyMetadataWithId("temperature").isPresent();
                        boolean hasTempSet = h.getPropertyMetadataWithId("tempSet").isPresent();
                        boolean hasCoTempSet = h.getPropertyMetadataWithId("coTempSet").isPresent();
                        boolean hasHeTempSet = h.getPropertyMetadataWithId("heTempSet").isPresent();
                        if (hasTemperature) {
                            Object temp = h.getPropertyMetadataWithId("temperature").get().getValue();
                            Object tempSet = null;
                            // A generic tempSet wins even when its value is null; the
                            // mode-specific coTempSet or heTempSet is consulted only when tempSet
                            // is absent.
                            if (hasTempSet) {
                                tempSet = h.getPropertyMetadataWithId("tempSet").get().getValue();
                            } else {
                                if (getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                                    if (hasCoTempSet) {
                                        tempSet = h.getPropertyMetadataWithId("coTempSet").get().getValue();
                                    }
                                } else if (getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
                                    if (hasHeTempSet) {
                                        tempSet = h.getPropertyMetadataWithId("heTempSet").get().getValue();
                                    }
                                }
                            }
                            if (temp != null && tempSet != null) {
                                double hTemp = new BigDecimal(String.valueOf(temp)).doubleValue();
                                double hTempSet = new BigDecimal(String.valueOf(tempSet)).doubleValue();
                                // Bands are tested from the narrowest outward so each room sets
                                // exactly one flag: with a setpoint of 24, a reading of 24.8 sets
                                // tempDiff_1, 25.2 sets tempDiff_15, 26 sets tempDiff_3 and 28
                                // sets tempDiff_4.
                                if (CommonUtils.rangeInDefined(hTemp, (hTempSet - 1), (hTempSet + 1))) {
                                    tempDiff_1.set(true);
                                } else if (CommonUtils.rangeInDefined(hTemp, (hTempSet - 1.5), (hTempSet + 1.5))) {
                                    tempDiff_15.set(true);
                                } else if (CommonUtils.rangeInDefined(hTemp, (hTempSet - 3), (hTempSet + 3))) {
                                    tempDiff_3.set(true);
                                } else {
                                    tempDiff_4.set(true);
                                }
                            }
                        }
                    });
                    // 省能策略只调控suTarTemp
                    AtomicInteger tempSu = new AtomicInteger();
                    // The target is re-read the same way as in the filter, so the step below
                    // starts from the value that passed the range check.
                    x.getPropertyMetadataWithId("suTarTemp").ifPresent(property -> {
                        if (property.getValue() != null) {
                            tempSu.set(new BigDecimal(String.valueOf(property.getValue())).intValue());
                        }
                    });
                    if (getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                        x.getPropertyMetadataWithId("suTarTempCo").ifPresent(property -> {
                            if (property.getValue() != null) {
                                tempSu.set(new BigDecimal(String.valueOf(property.getValue())).intValue());
                            }
                        });
                    } else {
                        x.getPropertyMetadataWithId("suTarTempHe").ifPresent(property -> {
                            if (property.getValue() != null) {
                                tempSu.set(new BigDecimal(String.valueOf(property.getValue())).intValue());
                            }
                        });
                    }
                    // The widest deviation takes priority: any room more than 3 degrees off drives
                    // the target straight to the most effective limit, 16 when cooling and 36 when
                    // heating.
                    if (tempDiff_4.get()) {
                        if (getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                            energyController.setSuTarTemp(x, tempLow);
                        } else {
                            energyController.setSuTarTemp(x, tempHigh);
                        }
                    } else if (tempDiff_3.get()) {
                        // A room 1.5 to 3 degrees off steps the target one degree toward more
                        // effort and clamps it, so cooling from 17 gives 16 and from 16 stays 16.
                        int temp = tempSu.get();
                        if (getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                            temp--;
                            temp = temp > tempLow ? temp : tempLow;
                        } else {
                            temp++;
                            temp = temp >= tempHigh ? tempHigh : temp;
                        }
                        energyController.setSuTarTemp(x, temp);
                    } else if (!tempDiff_15.get()) {
                        if (tempDiff_1.get()) {
                            int temp = tempSu.get();
                            if (getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                                temp++;
                                temp = temp >= tempHigh ? tempHigh : temp;
                            } else {
                                temp--;
                                temp = temp > tempLow ? temp : tempLow;
                            }
                            energyController.setSuTarTemp(x, temp);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // An exception aborts the rest of the run, including areas not yet visited, and is
            // only logged; the method still returns true.
            XLog.e("EnergyPolicy process exception->", e);
        }
        return true;
    }
}
