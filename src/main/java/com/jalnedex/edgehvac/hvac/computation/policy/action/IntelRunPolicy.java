/*
 * Applies the edge's configured run-time schedule to the system switch, then asks each controller
 * to run its intelligent step while the system is on. Scheduling happens only when edge info
 * exists with an empty master value and the runtime schedule is enabled. Inside any window, a
 * switched-off system is restored from a saved mode and scene file; outside all windows, a running
 * system is switched off. Every call returns true, and exceptions are only logged.
 */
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class IntelRunPolicy extends Policy {
    @Override
    public boolean matches(PolicyMode input) {
        // Matches on policy type alone; the schedule and switch checks happen in process.
        return input.getType().equals(PolicyType.INTELRUN);
    }

    @Override
    public Boolean process(PolicyMode input) {
        try {
            if((ReallinksEventBus.getProductInfo().getEdge()!=null)&&(ReallinksEventBus.getProductInfo().getEdge().getMaster().isEmpty())){
                Date currentDate = new Date();
                // The current instant is moved forward by 28800000 ms before being formatted as
                // HH:mm with the default time zone, and the windows below are compared against
                // that text.
                currentDate.setTime(currentDate.getTime() + 28800000);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                String curTime = simpleDateFormat.format(currentDate);
                RLProductInfo.Edge.RunTime rt = ReallinksEventBus.getProductInfo().getEdge().getRuntime();
                AtomicBoolean bInRunTime = new AtomicBoolean(false);
                if (rt.getEnable()) {
                    rt.getList().forEach(rtr -> {
                        String sTime = rtr.getStart();
                        String eTime = rtr.getEnd();
                        // Times are compared as strings, so text order matches clock order only
                        // when start, end and the current time all use the same zero-padded HH:mm
                        // form.
                        int i_s2c = curTime.compareTo(sTime);
                        int i_e2c = curTime.compareTo(eTime);
                        // When start is before end, the window is an inclusive same-day range.
                        // Otherwise it wraps past midnight: 22:00 to 06:00 covers 23:30 and 05:00
                        // but not 07:00. Equal start and end fall into the wrap branch and match
                        // at every time.
                        if (sTime.compareTo(eTime) < 0) {
                            //a<b
                            if (i_s2c >= 0 && i_e2c <= 0) {
                                bInRunTime.set(true);
                            }
                        } else {
                            //a>b
                            if (i_s2c >= 0 || i_e2c <= 0) {
                                bInRunTime.set(true);
                            }
                        }
                    });
                    if(bInRunTime.get()){
                        if(!getCurrentSysSwitch()){
                            //从本地临时配置文件恢复上一次运行模式
                            recoverLastSysState();
                        }
                    } else {
                        if(getCurrentSysSwitch()){
                            //关闭系统
                            ReallinksEventBus.newSysData.setSystemSwitch(false);
                        }
                    }
                }

            }
            // While the switch reads on, the controllers run their intelligent step in this fixed
            // order on each call.
            if (getCurrentSysSwitch()) {
                getEnergyController().intelRunning();
                getExtendController().intelRunning();
                getFreshAirController().intelRunning();
                getHexController().intelRunning();
                getHMIController().intelRunning();
                getSCController().intelRunning();
                getSHController().intelRunning();
                getSprayController().intelRunning();
            }
        } catch (Exception e) {
            XLog.e("IntelRunPolicy process exception->", e);
        }
        return true;
    }

    /**
     * Both lmode and scenetype must be present in the saved file; if the file or either key is
     * missing, nothing is changed and the system stays off.
     */
    private void recoverLastSysState(){
        String filePath = ReallinksEventBus.getPath()+"temp/tempconfig.properties";
        File file= new File(filePath);
        if(!file.exists()){
            return;
        }
        Map<String, String> lastConfigs =  CommonUtils.getAllProperties(filePath);
        String mode = lastConfigs.get("lmode");
        String scene = lastConfigs.get("scenetype");
        if (mode != null && scene != null) {
            ReallinksEventBus.newSysData.setSystemSwitch(true);
            ReallinksEventBus.newSysData.setSceneType(SceneType.toSceneType(scene));
            ReallinksEventBus.newSysData.setMode(ModeType.toModeType(mode));
        }
    }
}
