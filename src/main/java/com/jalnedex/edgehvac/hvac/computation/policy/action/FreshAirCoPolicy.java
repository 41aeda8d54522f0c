/*
 * Controls fresh-air units in cooling mode through three independent passes over the fresh air
 * controller's devices, each limited to units enabled for the current mode and not switched off.
 * The supply-air dew point toggles suAirDhSetRate, the supply-air temperature toggles
 * suAirRhSwitch, and the mean humidity of the HMI tempHumiSensor devices toggles suAirDhSwitch.
 * Each control has a dead band in which nothing is written. Targets come from JSON strings in the
 * policy config, keyed by the current mode's string.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.hvac.business.FreshAirController;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class FreshAirCoPolicy extends Policy {

    @Override
    public boolean matches(PolicyMode input) {
        // Runs only when a mode is set and its main mode is refrigeration.
        return input.getType().equals(PolicyType.FRESHAIRCO) && getCurrentModeType() != null && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain());
    }

    @Override
    public Boolean process(PolicyMode input) {
        Map<String, String> config = getConfig();
        try {
            ObjectMapper mapper = new ObjectMapper();
            FreshAirController freshAirController = (FreshAirController) getFreshAirController();

            // A mode key missing from either JSON entry makes get return null, so the run ends in
            // the catch below before any device is touched.
            int suAirTempTarget = mapper.readTree(config.get("suAirTemp")).get(getCurrentModeType().toStr()).asInt();
            int suAirDewP = mapper.readTree(config.get("suAirDewP")).get(getCurrentModeType().toStr()).asInt();
            freshAirController.getDevices().values().stream().filter(x -> {
                boolean notSwitchedOff = true;
                // Only a switch value equal to Boolean false counts as off; a missing switch, a
                // null value or a value of another type keeps the device in.
                if ((x.getPropertyMetadataWithId("switch").isPresent() && Objects.equals(x.getPropertyMetadataWithId("switch").get().getValue(), false))) {
                    notSwitchedOff = false;
                }
                return ((Map<String, Boolean>) x.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr()) && x.getPropertyMetadataWithId("suAirDhSetRate").isPresent() && notSwitchedOff;
            }).forEach(x -> {
                x.getPropertyMetadataWithId("suAirDewP").ifPresent(dewPoint -> {
                    // The dew point uses hysteresis: above the target turns the rate on, at or
                    // below target minus 2 turns it off, and in between the current state is left
                    // alone. No reading yet leaves it alone too.
                    if (dewPoint.getValue() == null) {
                        return;
                    }
                    float dewp = new BigDecimal(String.valueOf(dewPoint.getValue())).floatValue();
                    // With suAirDewP at 14, a dew point of 15 turns the rate on, 12 turns it off
                    // and 13 leaves it as is.
                    if (dewp > suAirDewP) {
                        freshAirController.setSuAirDhSetRate(x, true);
                    } else if (dewp <= (suAirDewP - 2)) {
                        freshAirController.setSuAirDhSetRate(x, false);
                    }
                });
                // The dew point is computed from suAirTemp and suAirHumi only when the device has
                // no suAirDewP property at all, and the same thresholds apply; a present property
                // with a null value skips the device.
                if (!x.getPropertyMetadataWithId("suAirDewP").isPresent()) {
                    x.getPropertyMetadataWithId("suAirTemp").ifPresent(t -> {
                        x.getPropertyMetadataWithId("suAirHumi").ifPresent(h -> {
                            Object temp = t.getValue();
                            Object humi = h.getValue();
                            if (temp != null && humi != null) {
                                float dewp = CommonUtils.getDewpoint(new BigDecimal(String.valueOf(temp)).doubleValue(), new BigDecimal(String.valueOf(humi)).doubleValue()).floatValue();
                                if (dewp > suAirDewP) {
                                    freshAirController.setSuAirDhSetRate(x, true);
                                } else if (dewp <= (suAirDewP - 2)) {
                                    freshAirController.setSuAirDhSetRate(x, false);
                                }
                            }
                        });
                    });
                }
            });
            freshAirController.getDevices().values().stream().filter(x -> {
                boolean notSwitchedOff = true;
                if ((x.getPropertyMetadataWithId("switch").isPresent() && Objects.equals(x.getPropertyMetadataWithId("switch").get().getValue(), false))) {
                    notSwitchedOff = false;
                }
                return ((Map<String, Boolean>) x.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr()) && x.getPropertyMetadataWithId("suAirTemp").isPresent() && notSwitchedOff;
            }).forEach(x -> {
                x.getPropertyMetadataWithId("suAirRhSwitch").ifPresent(rhSwitch -> {
                    if (x.getPropertyMetadataWithId("suAirTemp").get().getValue() == null) {
                        return;
                    }
                    float temp = new BigDecimal(String.valueOf(x.getPropertyMetadataWithId("suAirTemp").get().getValue())).floatValue();
                    // The band is 2 degrees on each side: with a target of 20, supply air above 22
                    // turns suAirRhSwitch off, below 18 turns it on, and 18 to 22 leaves it;
                    // devices without suAirRhSwitch or with a null temperature are skipped.
                    if (temp > (suAirTempTarget + 2)) {
                        freshAirController.setSuAirRhSwitch(x, false);
                    } else if (temp < (suAirTempTarget - 2)) {
                        freshAirController.setSuAirRhSwitch(x, true);
                    }
                });
            });
            // Every HMI device must carry a deviceType meta expansion; only tempHumiSensor devices
            // with a non-null humidity value feed the mean.
            List<Device> humdDeviceList = ReallinksEventBus.hmiController.getDevices().values().stream().filter(x -> x.getMetaExpand("deviceType").get().equals("tempHumiSensor")).collect(Collectors.toList());
            int counter = 0;
            float total = 0f;
            for (Device device : humdDeviceList) {
                if (device.getPropertyMetadataWithId("humidity").isPresent()) {
                    PropertyMetadata propertyMetadata = device.getPropertyMetadataWithId("humidity").get();
                    if (propertyMetadata.getValue() != null) {
                        total = new BigDecimal(total).add(new BigDecimal(String.valueOf(propertyMetadata.getValue()))).floatValue();
                        counter++;
                    }
                }
            }
            if (counter != 0) {
                // The mean is rounded half up to one decimal, so readings of 48, 56 and 60 give
                // 164/3, which becomes 54.7.
                float avg = new BigDecimal(total).divide(new BigDecimal(counter), 1, RoundingMode.HALF_UP).setScale(1, RoundingMode.HALF_UP).floatValue();
                freshAirController.getDevices().values().stream().filter(x -> {
                    boolean notSwitchedOff = true;
                    if ((x.getPropertyMetadataWithId("switch").isPresent() && Objects.equals(x.getPropertyMetadataWithId("switch").get().getValue(), false))) {
                        notSwitchedOff = false;
                    }
                    return ((Map<String, Boolean>) x.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr()) && notSwitchedOff;
                }).forEach(x -> {
                    // Below 50 suAirDhSwitch goes off and above 55 it goes on; 54.7 sits in the
                    // dead band and nothing is written, and with no humidity readings the whole
                    // pass is skipped.
                    if (avg < 50) {
                        freshAirController.setSuAirDhSwitch(x, false);
                    }
                    if (avg > 55) {
                        freshAirController.setSuAirDhSwitch(x, true);
                    }
                });
            }
        } catch (Exception e) {
            // A failure abandons the remaining passes, but writes made by earlier passes stand;
            // the method returns true regardless.
            XLog.e("freshAirCoPolicy process exception->", e);
        }
        return true;
    }
}
