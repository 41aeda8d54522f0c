/*
 * Freeze protection for the energy devices, driven by their supply and return temperatures. Each
 * process call scans every energy device. The first reading below 5 turns protection on, enables
 * the FREEZEPRO rule and posts a warning once; from then on the global event type is pinned to
 * PROTECT while the previous type is remembered. Protection ends only when no reading is below 5
 * and some supply reaches 30, which restores the saved event type, disables the rule and switches
 * every energy device off.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.message.RuleEngineUploadMessage;
import com.jalnedex.edgehvac.hvac.computation.policy.PolicyManage;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 系统防冻
 */
public class SysProtectPolicy extends Policy {

    /**
     * True from entry until exit; exposed through isProtected().
     */
    private boolean isProtected = false;
    /**
     * Event type that was active before protection took over, restored on exit.
     */
    private RLEventType lastEventType = null;

    public boolean isProtected() {
        return isProtected;
    }

    @Override
    public boolean matches(PolicyMode input) {
        return input.getType().equals(PolicyType.PROTECT);
    }

    @Override
    public Object process(PolicyMode input) {
        try {
            // noneBelowFive is cleared when any supply or return temperature is below 5. anySupplyHot
            // is set when any supply temperature is 30 or above. Null values count for neither.
            AtomicBoolean noneBelowFive = new AtomicBoolean(true);
            AtomicBoolean anySupplyHot = new AtomicBoolean(false);

            // A non-numeric temperature throws and is logged below, ending the call before any
            // state changes.
            getEnergyController().getDevices().values().forEach(device -> {
                device.getPropertyMetadataWithId("suTemp").ifPresent(dp -> {
                    if (dp.getValue() != null && Float.parseFloat(String.valueOf(dp.getValue())) >= 30) {
                        anySupplyHot.set(true);
                    }

                    if (dp.getValue() != null && Float.parseFloat(String.valueOf(dp.getValue())) < 5) {
                        noneBelowFive.set(false);
                    }
                });
                device.getPropertyMetadataWithId("reTemp").ifPresent(dp -> {
                    if (dp.getValue() != null && Float.parseFloat(String.valueOf(dp.getValue())) < 5) {
                        noneBelowFive.set(false);
                    }
                });

            });

            // Entry happens once per episode, so the rule and the warning are not repeated while
            // protection stays on.
            if (!noneBelowFive.get() && !isProtected) {
                //启动系统防冻保护
                isProtected = true;

                //防冻报警通知
                PolicyManage.getInstance().enableRule(PolicyType.FREEZEPRO);
                // The warning id is built from the license key, and the message is posted once per
                // protection episode.
                RuleEngineUploadMessage alarmMessage = new RuleEngineUploadMessage();
                alarmMessage.setTimestamp(String.valueOf(System.currentTimeMillis()));
                alarmMessage.setMessageId("");
                alarmMessage.setType("systemLink");
                alarmMessage.setSubType("uploadWarn");
                Map<String, Object> content = new HashMap<>();
                content.put("id", "preezePro" + ReallinksEventBus.getLicenseKey());
                content.put("mId", "");
                content.put("deviceId", "");
                content.put("type", "warn");
                content.put("name", "系统防冻保护告警");
                content.put("detail", "当前住宅的参数指标异常（温度过低），触发系统防冻保护机制，自动切换制热模式避免设备冻裂");
                content.put("level", "严重");
                content.put("enable", true);
                content.put("ruleType", "system");
                alarmMessage.setContent(content);
                EventBusUtil.post(alarmMessage);

                XLog.i("start execute sysProtect freezepro");
            }

            if (isProtected) {
                // Any event type set elsewhere during protection is saved as the one to restore
                // and then overwritten; if the type was already PROTECT at entry, nothing is saved
                // and null is restored later.
                if (!Objects.equals(ReallinksEventBus.eventType, RLEventType.PROTECT) && !Objects.equals(ReallinksEventBus.eventType, lastEventType)) {
                    XLog.i("update new eventType->" + ReallinksEventBus.eventType + " old eventType->" + lastEventType);
                    lastEventType = ReallinksEventBus.eventType;
                }
                // Re-applied on every cycle while protected.
                ReallinksEventBus.eventType = RLEventType.PROTECT;
            }

            //结束防冻保护模式，恢复原事件类型
            if (noneBelowFive.get() && anySupplyHot.get() && isProtected) {
                // Exit needs both conditions, giving hysteresis: a supply of 4 enters, a supply of
                // 20 with a return of 10 stays protected, and a supply of 32 with a return of 12
                // exits. Entry and exit cannot happen in the same call.
                isProtected = false;
                ReallinksEventBus.eventType = lastEventType;
                lastEventType = null;

                PolicyManage.getInstance().disableRule(PolicyType.FREEZEPRO);
                // Every energy device is switched off on exit rather than returned to its earlier
                // state.
                getEnergyController().getDevices().values().forEach(device ->
                        getEnergyController().setSwitch(device, false));


                XLog.i("stop execute sysProtect freezepro");
            }
        } catch (Exception e) {
            XLog.e("sysProtectPolicy process exception->", e);
        }
        return true;
    }
}
