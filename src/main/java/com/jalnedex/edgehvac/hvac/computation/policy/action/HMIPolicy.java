/*
 * Runs a thermostat for each area and writes the result to topEquipStat on that area's panels.
 * Panels are grouped by their areaPath expansion. Only panels enabled for the current mode and not
 * switched off are kept. Their mean temperature is compared with the area's set point and band.
 * matches admits only HMI input with a known mode outside the ventilate family. process logs any
 * exception and returns true in every case.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.hvac.business.HMIController;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Room thermostat per area: the mean temperature of an area's panels against its set temperature
 * (tempSet, else coTempSet when cooling and heTempSet when heating, as EnergyPolicy reads them), with
 * tempConOffset (default 1) as the band, drives the panels' equipment demand topEquipStat.
 * Cooling: on at set + band or above, off below set; heating mirrors it; in between it is kept.
 */
public class HMIPolicy extends Policy {

    @Override
    public boolean matches(PolicyMode input) {
        // The ventilate family holds only ventilate, so refrigeration, dehumidity and heating all
        // pass this check.
        return input.getType().equals(PolicyType.HMI) && getCurrentModeType() != null
                && !getCurrentModeType().getMain().equals(ModeType.VENTILATE.getMain());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Boolean process(PolicyMode input) {
        try {
            HMIController hmiController = (HMIController) getHMIController();
            String mode = getCurrentModeType().toStr();
            // Dehumidity counts as cooling because its family is refrigeration.
            boolean cooling = getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain());
            Map<String, List<Device>> group = new HashMap<>();
            // A panel without an areaPath expansion joins no group and is never driven.
            hmiController.getDevices().values().forEach(device -> device.getDeviceExpand("areaPath")
                    .ifPresent(areaPath -> group.computeIfAbsent(String.valueOf(areaPath), k -> new ArrayList<>()).add(device)));
            for (List<Device> devices : group.values()) {
                // A panel counts when its enable map is true for the current mode and its switch
                // is true or absent. A missing enable expansion or mode key throws here, so the
                // remaining groups are skipped and the pass ends in the catch.
                List<Device> active = devices.stream()
                        .filter(device -> ((Map<String, Boolean>) device.getDeviceExpand("enable").get()).get(mode)
                                && device.getPropertyMetadataWithId("switch").map(PropertyMetadata::getValue)
                                .map(v -> Boolean.parseBoolean(String.valueOf(v))).orElse(true))
                        .collect(Collectors.toList());
                double sum = 0;
                int count = 0;
                Double set = null;
                double band = 1;
                // The set point and band come from the last panel in the group that has them. A
                // panel with tempSet uses it; otherwise it uses coTempSet or heTempSet for the
                // mode family.
                for (Device device : active) {
                    Double temperature = getNumber(device, "temperature");
                    if (temperature != null) {
                        sum += temperature;
                        count++;
                    }
                    String setId = device.getPropertyMetadataWithId("tempSet").isPresent() ? "tempSet" : cooling ? "coTempSet" : "heTempSet";
                    Double value = getNumber(device, setId);
                    if (value != null) {
                        set = value;
                    }
                    Double offset = getNumber(device, "tempConOffset");
                    if (offset != null) {
                        band = offset;
                    }
                }
                // With no temperature reading or no set point, the group's demand is left
                // untouched.
                if (count == 0 || set == null) {
                    continue;
                }
                double t = sum / count;
                // Cooling with set 26 and band 1: a mean of 27 gives true, 25.5 gives false, and
                // 26.4 gives null, so the panels keep their last demand. Heating with set 20: the
                // mean gives true at 19 or below and false above 20.
                Boolean demand = cooling ? (t >= set + band ? Boolean.TRUE : t < set ? Boolean.FALSE : null)
                        : (t <= set - band ? Boolean.TRUE : t > set ? Boolean.FALSE : null);
                if (demand != null) {
                    // Each active panel gets the same demand, including one that has no
                    // temperature reading.
                    active.forEach(device -> hmiController.setBoolPropertyValue(device, "topEquipStat", demand));
                }
            }
        } catch (Exception e) {
            XLog.e("HMIPolicy process exception->", e);
        }
        return true;
    }

    /**
     * Null when the property is absent or has no value.
     */
    private static Double getNumber(Device device, String id) {
        // A value whose text is not a number throws NumberFormatException, which ends the pass in
        // process's catch.
        return device.getPropertyMetadataWithId(id).map(PropertyMetadata::getValue)
                .map(v -> Double.parseDouble(String.valueOf(v))).orElse(null);
    }
}
