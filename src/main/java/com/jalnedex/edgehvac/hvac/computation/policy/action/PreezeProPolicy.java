package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.hvac.business.ControllerExtend;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

/**
 * 系统防冻: registered by SysProtectPolicy while a supply or return temperature is below 5; every
 * energy device is kept in heating and switched on so the water does not freeze. SysProtectPolicy
 * switches them off when protection ends.
 */
public class PreezeProPolicy extends Policy {

    @Override
    public boolean matches(PolicyMode input) {
        return input.getType().equals(PolicyType.FREEZEPRO);
    }

    @Override
    public Boolean process(PolicyMode input) {
        try {
            ControllerExtend energyController = getEnergyController();
            // Applied on every run, so a device changed elsewhere is put back to heating and on at
            // the next pass.
            energyController.getDevices().values().forEach(device -> {
                // Mode is set before the switch so that the device starts in heating when it comes
                // on.
                energyController.setMode(device, ModeType.HEATING);
                energyController.setSwitch(device, true);
            });
        } catch (Exception e) {
            XLog.e("preezeProPolicy process exception->", e);
        }
        return true;
    }
}
