/*
 * Drives spray devices from the outdoor temperature reported by their host energy device, using
 * one state machine per host. Each process call regroups the spray controller's devices by the
 * host id in their "bind" metadata. Then, for each group whose host exists in the energy
 * controller, it reads "outsideTemp" and moves that group's SprayTask between STOP, SPRAYING and
 * PAUSE. Each branch ends in controlSprayDevice, which writes the on/off value to the
 * "spraySwitch" properties of each eligible device. The group map is rebuilt on every call, while
 * task state lasts across calls until the system switch is turned off.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.EnergyController;
import com.jalnedex.edgehvac.hvac.business.SprayController;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Data;

/**
 * 喷淋
 */
public class SprayPolicy extends Policy {
    /**
     * Host id (or "default") to the spray devices bound to it, rebuilt from scratch on every
     * process call.
     */
    private final HashMap<String, ArrayList<Device>> group = new HashMap<>();
    /**
     * Host id to its spray state machine; unlike group it survives between calls, so the spraying
     * and pause timers keep running across cycles.
     */
    private final HashMap<String, SprayTask> tasks = new HashMap<>();

    /**
     * Matches any SPRAY input; the system switch is checked inside process rather than here.
     */
    public boolean matches(PolicyMode input) {
        return input.getType().equals(PolicyType.SPRAY);
    }

    public Object process(PolicyMode input) {
        // Clearing first means devices that were removed or rebound drop out of their old group on
        // the next cycle.
        this.group.clear();

        try {
            SprayController sprayController = (SprayController)this.getSprayController();
            EnergyController energyController = (EnergyController)this.getEnergyController();
            // With the system switched off all timers are forgotten, so each host starts again
            // from STOP when switched back on; no off command is sent here.
            if (!this.getCurrentSysSwitch()) {
                this.tasks.clear();
                return true;
            }

            Map<String, Device> sprays = sprayController.getDevices();
            if (sprays.isEmpty()) {
                return true;
            }

            Iterator iterator = sprays.values().iterator();

            // 按绑定的主机分组，未绑定的归入 default
            Device device;
            while(iterator.hasNext()) {
                device = (Device)iterator.next();
                // Devices without a "bind" entry share the "default" group and task.
                if (!device.getMetaExpand("bind").isPresent()) {
                    ArrayList<Device> devices = this.group.get("default");
                    if (devices != null) {
                        devices.add(device);
                    } else {
                        devices = new ArrayList();
                        devices.add(device);
                        this.group.put("default", devices);
                    }

                    if (this.tasks.get("default") == null) {
                        this.tasks.put("default", new SprayTask());
                    }
                } else {
                    // The bind value is a map and only its "host" entry is used for grouping; a
                    // missing or empty host also falls back to "default".
                    LinkedHashMap<String, Object> bind = (LinkedHashMap)device.getMetaExpand("bind").get();
                    String hostId = "";
                    if (bind.get("host") != null) {
                        hostId = bind.get("host").toString();
                    }

                    if (hostId.isEmpty()) {
                        ArrayList<Device> devices = this.group.get("default");
                        if (devices != null) {
                            devices.add(device);
                        } else {
                            devices = new ArrayList();
                            devices.add(device);
                            this.group.put("default", devices);
                            if (this.tasks.get("default") == null) {
                                this.tasks.put("default", new SprayTask());
                            }
                        }
                    } else {
                        ArrayList<Device> devices = this.group.get(hostId);
                        if (devices != null) {
                            devices.add(device);
                        } else {
                            devices = new ArrayList();
                            devices.add(device);
                            this.group.put(hostId, devices);
                            if (this.tasks.get(hostId) == null) {
                                this.tasks.put(hostId, new SprayTask());
                            }
                        }
                    }
                }
            }

            // Second pass: a group is driven only when its key matches an energy device id, so the
            // "default" group acts only if an energy device is registered under that id.
            iterator = this.group.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<String, ArrayList<Device>> entry = (Map.Entry)iterator.next();
                ArrayList<Device> groupDevices = entry.getValue();
                String hostId = entry.getKey();
                device = energyController.getDevices().get(hostId);
                SprayTask task = this.tasks.get(entry.getKey());
                if (device != null) {
                    // A missing outsideTemp property or a null value leaves the task and the
                    // devices untouched this cycle.
                    device.getPropertyMetadataWithId("outsideTemp").ifPresent((dbt) -> {
                        if (dbt.getValue() != null) {
                            BigDecimal dbtV = new BigDecimal(String.valueOf(dbt.getValue()));

                            // The 40 to 42 degree band is hysteresis: spraying starts at 42 or
                            // above and stops below 40, so a reading of 41 keeps whatever state
                            // the task is in.
                            switch (task.stateType) {
                                // The one-hour limit is checked before temperature, so even at 45
                                // degrees a run that began at t and is seen at t+3600001 ms
                                // switches to PAUSE and turns the sprays off.
                                case SPRAYING:
                                    // 连续喷淋超过1小时，暂停
                                    if (System.currentTimeMillis() - task.sprayingTime > 3600000L) {
                                        task.sprayingTime = null;
                                        task.stateType = SprayTask.StateType.PAUSE;
                                        task.pauseTime = System.currentTimeMillis();
                                        this.controlSprayDevice(groupDevices, false);
                                        break;
                                    }

                                    // At 42 or above the on command is re-sent every cycle;
                                    // between 40 and 42 nothing is sent.
                                    if (dbtV.doubleValue() >= 42.0D) {
                                        this.controlSprayDevice(groupDevices, true);
                                    } else if (dbtV.doubleValue() < 40.0D) {
                                        task.sprayingTime = null;
                                        task.pauseTime = null;
                                        task.stateType = SprayTask.StateType.STOP;
                                        this.controlSprayDevice(groupDevices, false);
                                    }
                                    break;
                                // Below 42 the off command is repeated on every cycle while
                                // stopped.
                                case STOP:
                                    if (dbtV.doubleValue() >= 42.0D) {
                                        task.stateType = SprayTask.StateType.SPRAYING;
                                        task.sprayingTime = System.currentTimeMillis();
                                        this.controlSprayDevice(groupDevices, true);
                                    } else {
                                        this.controlSprayDevice(groupDevices, false);
                                    }
                                    break;
                                // Resuming needs both a pause longer than 600000 ms and at least
                                // 40 degrees; e.g. paused at t, a reading of 41 at t+600001 ms
                                // restarts spraying with a fresh one-hour timer.
                                case PAUSE:
                                    // 暂停超过10分钟，恢复喷淋
                                    if (System.currentTimeMillis() - task.pauseTime > 600000L && dbtV.doubleValue() >= 40.0D) {
                                        task.pauseTime = null;
                                        task.stateType = SprayTask.StateType.SPRAYING;
                                        task.sprayingTime = System.currentTimeMillis();
                                        this.controlSprayDevice(groupDevices, true);
                                    } else {
                                        // Below 40 the pause ends in STOP; otherwise the task
                                        // stays paused. Either way the sprays are kept off.
                                        if (dbtV.doubleValue() < 40.0D) {
                                            task.sprayingTime = null;
                                            task.pauseTime = null;
                                            task.stateType = SprayTask.StateType.STOP;
                                        }

                                        this.controlSprayDevice(groupDevices, false);
                                    }
                            }
                        }

                    });
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the call still returns true; task changes made before the
            // failure stay in place.
            XLog.e("sprayPolicy process exception->", e);
        }

        return true;
    }

    /**
     * Writes state to each listed device that passes every filter; devices failing a check are
     * skipped without logging.
     */
    private void controlSprayDevice(ArrayList<Device> devices, Boolean state) {
        SprayController sprayController = (SprayController)this.getSprayController();
        devices.forEach((device) -> {
            // handleEnable gives every device an "enable" entry for each mode.
            if ((Boolean)((Map)device.getDeviceExpand("enable").get()).get(this.getCurrentModeType().toStr())) {

                // Only devices enabled for the current mode, carrying a deviceType and a bind map,
                // and whose lower-cased deviceType contains "spray" are written.
                if (!device.getMetaExpand("deviceType").isPresent()) {
                    return;
                }

                if (device.getMetaExpand("bind").isPresent()) {
                    String deviceType = ((String)device.getMetaExpand("deviceType").get()).toLowerCase();
                    if (deviceType.contains("spray")) {
                        LinkedHashMap<String, Object> bind = (LinkedHashMap)device.getMetaExpand("bind").get();
                        // Each relevancy entry links a function type to a property id; a missing
                        // list means no writes for that device.
                        ArrayList<LinkedHashMap> relevancies = bind.get("relevancy") != null ? (ArrayList)bind.get("relevancy") : new ArrayList();
                        Iterator relevancyIterator = relevancies.iterator();

                        while(relevancyIterator.hasNext()) {
                            LinkedHashMap relevancy = (LinkedHashMap)relevancyIterator.next();
                            String value = relevancy.get("funcType") != null ? relevancy.get("funcType").toString() : "";
                            String sPropertyId = relevancy.get("sPropertyId") != null ? relevancy.get("sPropertyId").toString() : "";
                            // Every entry with funcType "spraySwitch" is written, so a device with
                            // several such entries gets each one set; a missing sPropertyId is
                            // passed as an empty string.
                            if (Objects.equals(value, "spraySwitch")) {
                                sprayController.setSprayProperty(device, sPropertyId, state);
                            }
                        }

                    }
                }
            }
        });
    }

    @Data
    public static class SprayTask {
        private SprayTask.StateType stateType;
        private Long sprayingTime;
        private Long pauseTime;

        /**
         * New tasks start in STOP with no timestamps, so a newly seen host sprays only once its
         * outside temperature reaches 42.
         */
        public SprayTask() {
            this.stateType = SprayTask.StateType.STOP;
        }

        public enum StateType {
            SPRAYING,
            PAUSE,
            STOP
        }
    }
}
