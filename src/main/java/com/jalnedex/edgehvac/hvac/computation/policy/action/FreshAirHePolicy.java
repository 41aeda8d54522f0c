/*
 * Controls fresh-air units in heating mode in two passes over the fresh air controller's devices
 * that are enabled for the current mode and not switched off. Supply-air temperature is compared
 * with a configured target, lowered by 2 in the LEAVEHOME scene, and toggles suAirDhSetRate with a
 * 3-degree dead band on each side. The humidity of the HMI tempHumiSensor devices is averaged,
 * with the extremes trimmed once five or more readings exist, and the result toggles suAirAhSwitch
 * between 45 and 55.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.hvac.business.FreshAirController;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class FreshAirHePolicy extends Policy {

    @Override
    public boolean matches(PolicyMode input) {
        // Runs only when a mode is set and its main mode is heating.
        return input.getType().equals(PolicyType.FRESHAIRHE) && getCurrentModeType() != null && getCurrentModeType().getMain().equals(ModeType.HEATING.getMain());
    }

    @Override
    public Boolean process(PolicyMode input) {
        Map<String, String> config = getConfig();
        try {
            ObjectMapper mapper = new ObjectMapper();
            FreshAirController freshAirController = (FreshAirController) getFreshAirController();
            // Read from the suAirTemp JSON config under the current mode's key; a target of 22
            // becomes 20 in the LEAVEHOME scene.
            int suAirTempTarget = mapper.readTree(config.get("suAirTemp")).get(getCurrentModeType().toStr()).asInt();
            if (getCurrentScene().equals(SceneType.LEAVEHOME)) {
                suAirTempTarget = suAirTempTarget - 2;
            }
            // Copied into a local that is never reassigned, so the lambdas below can use the value
            // after the adjustment above.
            int suAirTempTarget2 = suAirTempTarget;
            freshAirController.getDevices().values().stream().filter(x -> {
                boolean notSwitchedOff = true;
                if ((x.getPropertyMetadataWithId("switch").isPresent() && Objects.equals(x.getPropertyMetadataWithId("switch").get().getValue(), false))) {
                    notSwitchedOff = false;
                }
                return ((Map<String, Boolean>) x.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr()) && x.getPropertyMetadataWithId("suAirTemp").isPresent() && notSwitchedOff;
            }).forEach(x -> {
                x.getPropertyMetadataWithId("suAirDhSetRate").ifPresent(dhSetRate -> {
                    if (x.getPropertyMetadataWithId("suAirTemp").get().getValue() == null) {
                        return;
                    }
                    float temp = new BigDecimal(String.valueOf(x.getPropertyMetadataWithId("suAirTemp").get().getValue())).floatValue();
                    // With a target of 20, supply air above 23 sets suAirDhSetRate false, below 17
                    // sets it true, and 17 to 23 leaves it; devices without suAirDhSetRate or with
                    // a null temperature are skipped.
                    if (temp > (suAirTempTarget2 + 3)) {
                        freshAirController.setSuAirDhSetRate(x, false);
                    } else if (temp < (suAirTempTarget2 - 3)) {
                        freshAirController.setSuAirDhSetRate(x, true);
                    }
                });
            });
            List<Device> humdDeviceList = ReallinksEventBus.hmiController.getDevices().values().stream().filter(x -> x.getMetaExpand("deviceType").get().equals("tempHumiSensor")).collect(Collectors.toList());
            int counter = 0;
            float total = 0f;
            float min = 0f;
            float max = 0f;
            for (Device device : humdDeviceList) {
                if (device.getPropertyMetadataWithId("humidity").isPresent()) {
                    PropertyMetadata propertyMetadata = device.getPropertyMetadataWithId("humidity").get();
                    if (propertyMetadata.getValue() != null) {
                        BigDecimal value = new BigDecimal(String.valueOf(propertyMetadata.getValue()));
                        total = new BigDecimal(total).add(value).floatValue();
                        // A zero min or max is treated as unset, so the first reading seeds both
                        // and later readings widen them.
                        if (min == 0) {
                            min = value.floatValue();
                        }
                        if (max == 0) {
                            max = value.floatValue();
                        }
                        if (value.floatValue() > max) {
                            max = value.floatValue();
                        }
                        if (value.floatValue() < min) {
                            min = value.floatValue();
                        }
                        counter++;
                    }
                }
            }
            if (counter != 0) {
                float avg = new BigDecimal(total).divide(new BigDecimal(counter), 1, RoundingMode.HALF_UP).setScale(1, RoundingMode.HALF_UP).floatValue();
                // with enough samples, drop the highest and lowest reading
                if (counter >= 5) {
                    // Readings of 40, 42, 44, 46 and 60 give a plain mean of 46.4, but removing 60
                    // and 40 leaves 132/3 = 44.0.
                    avg = new BigDecimal(total - max - min).divide(new BigDecimal(counter - 2), 1, RoundingMode.HALF_UP).setScale(1, RoundingMode.HALF_UP).floatValue();
                }
                float avg2 = avg;
                freshAirController.getDevices().values().stream().filter(x -> {
                    boolean notSwitchedOff = true;
                    if ((x.getPropertyMetadataWithId("switch").isPresent() && Objects.equals(x.getPropertyMetadataWithId("switch").get().getValue(), false))) {
                        notSwitchedOff = false;
                    }
                    return ((Map<String, Boolean>) x.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr()) && notSwitchedOff;
                }).forEach(x -> {
                    // Above 55 suAirAhSwitch goes off and below 45 it goes on; the trimmed 44.0
                    // above turns it on, where the plain 46.4 would have left it unchanged.
                    if (avg2 > 55) {
                        freshAirController.setSuAirAhSwitch(x, false);
                    }
                    if (avg2 < 45) {
                        freshAirController.setSuAirAhSwitch(x, true);
                    }
                });
            }
        } catch (Exception e) {
            // A failure stops the remaining steps and is only logged; the method still returns
            // true.
            XLog.e("freshAirHePolicy process exception->", e);
        }
        return true;
    }
}
