/*
 * Runs the smart-home control pass for each area. Devices from the SmartHomeController are grouped
 * by their areaPath expand value, and each group is first read and then driven as one unit. The
 * group's enabled devices supply dew point, board temperature, room temperature and setpoint into
 * shared per-group holders, and later devices overwrite earlier ones. Board temperature against
 * dew point sets a per-area lock with hysteresis. A locked area runs only dehumidification; an
 * unlocked one switches its equipment in temperature bands around the setpoint, for cooling or
 * heating. The group map is rebuilt on every call, while lockMap persists between calls.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.EnergyController;
import com.jalnedex.edgehvac.hvac.business.HexController;
import com.jalnedex.edgehvac.hvac.business.SmartHomeController;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class SmartHomePolicy extends Policy{
    /**
     * Devices per areaPath string for the current call only; the map is cleared at the start of
     * process.
     */
    private final HashMap<String,ArrayList<Device>> group=new HashMap<>();
    /**
     * Lock state per areaPath, kept between calls so the hysteresis band holds its last state. An
     * area seen for the first time starts unlocked.
     */
    private final Map<String, Boolean> lockMap = new HashMap<>();

    @Override
    public boolean matches(PolicyMode input) {
        // Applies to SH modes only while the current main mode differs from VENTILATE's main mode.
        return
                input.getType().equals(PolicyType.SH)
                        &&
                        !this.getCurrentModeType().getMain().equals(ModeType.VENTILATE.getMain())
                ;
    }

    @Override
    public Boolean process(PolicyMode input) {

        //组件控制
        group.clear();
        try {
            // The cast needs getSHController() to return a SmartHomeController; a
            // ClassCastException would end the pass in the catch at the end.
            SmartHomeController smartHomeController = (SmartHomeController) getSHController();
            Collection<Device> devices = smartHomeController.getDevices().values();
            for (Device device:devices
            ) {

                       // Devices without an areaPath join no group. String.valueOf builds the key,
                       // so equal paths from different devices share one list.
                       device.getDeviceExpand("areaPath").ifPresent(areaPath -> {
                           String key = String.valueOf(areaPath);
                           ArrayList<Device> temList=group.get(key);
                           if(temList!=null){
                               temList.add(device);
                           }else{
                               temList = new ArrayList<>();
                               temList.add(device);
                               group.put(key,temList);
                           }
                           });


                           }

            for (Map.Entry<String, ArrayList<Device>> entry:
                    group.entrySet()
            ) {
                ArrayList<Device> devs = entry.getValue();
                // These holders are shared by every device in this group, and AtomicReference lets
                // the lambdas below write to them. Each set replaces the previous value, so the
                // last device in list order that supplies a value wins.
                AtomicReference<Object> boardTemperature = new AtomicReference<>();
                AtomicReference<Object> dewPoint = new AtomicReference<>();
                AtomicReference<Object> temperature = new AtomicReference<>();
                AtomicReference<Object> setTemperature = new AtomicReference<>();

                lockMap.putIfAbsent(entry.getKey(),false);
                // A device takes part only if it is enabled for the current mode and its switch is
                // not false. A null switch value leaves it enabled.
                devs.stream().filter(device -> {
                    AtomicBoolean can = new AtomicBoolean(true);
                    Optional<Object> enableMap = device.getDeviceExpand("enable");
                    // The enable map is looked up by the current mode's string form. Its Boolean
                    // becomes the starting flag, and the switch check can only turn it off.
                    can.set( (Boolean) ((Map) enableMap.get()).get(this.getCurrentModeType().toStr()));
                    device.getPropertyMetadataWithId("switch").ifPresent(propertyMetadata->{
                        if(null != propertyMetadata.getValue() && !Boolean.parseBoolean(String.valueOf(propertyMetadata.getValue()))){
                            can.set(false);
                        }
                    });
                    return can.get();
                }).forEach(device -> {
                    boolean isDew = device.getPropertyMetadataWithId("dewPoint").isPresent();
                    boolean isTemperature = device.getPropertyMetadataWithId("temperature").isPresent();
                    boolean isSetT = device.getPropertyMetadataWithId("tempSet").isPresent();
                    boolean isCSetT = device.getPropertyMetadataWithId("coTempSet").isPresent();
                    boolean isHSetT = device.getPropertyMetadataWithId("heTempSet").isPresent();
                    boolean isHumidity = device.getPropertyMetadataWithId("humidity").isPresent();
                    boolean isBoard = device.getPropertyMetadataWithId("boardTemp").isPresent();

                    //只有露点值or温湿度全有值，才取露点值，否则主动计算
                    if (isDew) {
                        Object dew_point = device.getPropertyMetadataWithId("dewPoint").get().getValue();
                        dewPoint.set(dew_point);
                    } else {
                        if (isTemperature && isHumidity){
                            Object tem = device.getPropertyMetadataWithId("temperature").get().getValue();
                            Object hum = device.getPropertyMetadataWithId("humidity").get().getValue();
                            temperature.set(tem);
                            if (temperature.get() != null && hum != null) {
                                // String.valueOf on the AtomicReference gives the held value's
                                // text, because AtomicReference.toString prints its current value.
                                float dew = CommonUtils.getDewpoint(Float.parseFloat(String.valueOf(temperature)),Float.parseFloat(String.valueOf(hum)));
                                dewPoint.set(dew);
                            }
                        }
                    }

                    if (isBoard) {
                        Object boardTemp = device.getPropertyMetadataWithId("boardTemp").get().getValue();
                        boardTemperature.set(boardTemp);
                    } else {
                        // Without a boardTemp property, the area's default temperature comes from
                        // HexController, or from EnergyController if the first returns null. If
                        // both return null, the holder keeps whatever an earlier device set.
                        device.getDeviceExpand("areaPath").ifPresent(areaPath -> {
                            HexController hexController = (HexController) getHexController();
                            String area = (String) areaPath;
                                Object temp = hexController.getDefaultSuTemp(area);
                                if (temp == null){
                                    EnergyController energyController = (EnergyController) getEnergyController();
                                    temp = energyController.getDefaultSuTemp(area);
                                }
                                if (temp != null) {
                                    boardTemperature.set(temp);
                                }
                        });
                    }

                    if (isTemperature) {
                        Object temper = device.getPropertyMetadataWithId("temperature").get().getValue();
                        temperature.set(temper);
                    }

                    // Setpoint choice: coTempSet in refrigeration, heTempSet in heating, otherwise
                    // the generic tempSet when present. A mode whose specific setpoint is absent
                    // falls back to tempSet.
                    if (getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain()) && isCSetT) {
                        Object coTempSet = device.getPropertyMetadataWithId("coTempSet").get().getValue();
                        setTemperature.set(coTempSet);
                    }
                    else if (getCurrentModeType().getMain().equals(ModeType.HEATING.getMain()) && isHSetT) {
                        Object heTempSet = device.getPropertyMetadataWithId("heTempSet").get().getValue();
                        setTemperature.set(heTempSet);
                    }
                    else {
                        if (isSetT) {
                            Object tempSet = device.getPropertyMetadataWithId("tempSet").get().getValue();
                            setTemperature.set(tempSet);
                        }
                    }

                    // The bind metadata can remap roles. Each relevancy entry names a funcType and
                    // the property id that supplies it, and non-null values found this way
                    // override the ones read above, because they are set last.
                    if (device.getMetaExpand("bind").isPresent()) {
                        LinkedHashMap<String, Object> bind = (LinkedHashMap<String, Object>) device.getMetaExpand("bind").get();
                        List<LinkedHashMap<String, Object>> relevancy = (bind.get("relevancy") != null) ? ((ArrayList<LinkedHashMap<String, Object>>) (bind.get("relevancy"))) : new ArrayList<LinkedHashMap<String, Object>>();
                        for (LinkedHashMap<String, Object> relevancyItem : relevancy
                        ) {
                            String funcType = (relevancyItem.get("funcType") != null) ? relevancyItem.get("funcType").toString() : "";
                            String propertyId = (relevancyItem.get("sPropertyId") != null) ? relevancyItem.get("sPropertyId").toString() : "";
                            if (Objects.equals(funcType, "dewPoint")) {
                                device.getPropertyMetadataWithId(propertyId).ifPresent(propertyMetadata -> {
                                    if (propertyMetadata.getValue() != null) {
                                        dewPoint.set(propertyMetadata.getValue());
                                    }
                                });
                            }
                            if (Objects.equals(funcType, "temperature")) {
                                device.getPropertyMetadataWithId(propertyId).ifPresent(propertyMetadata -> {
                                    if (propertyMetadata.getValue() != null) {
                                        temperature.set(propertyMetadata.getValue());
                                    }
                                });
                            }

                            if (Objects.equals(funcType, "boardTemp")) {
                                device.getPropertyMetadataWithId(propertyId).ifPresent(propertyMetadata -> {
                                    if (propertyMetadata.getValue() != null) {
                                        boardTemperature.set(propertyMetadata.getValue());
                                    }
                                });
                            }

                            // coTempSet bindings apply only in refrigeration and heTempSet
                            // bindings only in heating; a tempSet binding applies in any mode.
                            if (Objects.equals(funcType, "coTempSet") && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                                device.getPropertyMetadataWithId(propertyId).ifPresent(propertyMetadata -> {
                                    if (propertyMetadata.getValue() != null) {
                                        setTemperature.set(propertyMetadata.getValue());
                                    }
                                });
                            }
                            else if (Objects.equals(funcType, "heTempSet") && getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
                                device.getPropertyMetadataWithId(propertyId).ifPresent(propertyMetadata -> {
                                    if (propertyMetadata.getValue() != null) {
                                        setTemperature.set(propertyMetadata.getValue());
                                    }
                                });
                            }
                            else {
                                if (Objects.equals(funcType, "tempSet")) {
                                    device.getPropertyMetadataWithId(propertyId).ifPresent(propertyMetadata -> {
                                        if (propertyMetadata.getValue() != null) {
                                            setTemperature.set(propertyMetadata.getValue());
                                        }
                                    });

                                }
                            }
                        }

                    }

                });


                // Hysteresis: lock when board minus 1 is at most the dew point, unlock when board
                // is at least dew plus 2, otherwise keep the stored state. With dew 18, board 19
                // locks, 19.5 keeps the state and 20 unlocks. If either value is missing, the lock
                // is unchanged.
                if(boardTemperature.get()!=null&&dewPoint.get()!=null){
                    if(Float.parseFloat(String.valueOf(boardTemperature.get()))-1 <= Float.parseFloat(String.valueOf(dewPoint))){
                        lockMap.put(entry.getKey(), true);
                    }else if (Float.parseFloat(String.valueOf(boardTemperature.get())) >= Float.parseFloat(String.valueOf(dewPoint))+2){
                        lockMap.put(entry.getKey(), false);
                    }
                }

                // The same enable and switch filter picks the devices to drive, so only devices
                // that took part in the reading are switched.
                devs.stream().filter(device -> {
                    AtomicBoolean can = new AtomicBoolean(true);
                    Optional<Object> enableMap = device.getDeviceExpand("enable");
                    can.set( (Boolean) ((Map) enableMap.get()).get(this.getCurrentModeType().toStr()));
                    device.getPropertyMetadataWithId("switch").ifPresent(propertyMetadata->{
                        if(null != propertyMetadata.getValue() && !Boolean.parseBoolean(String.valueOf(propertyMetadata.getValue()))){
                            can.set(false);
                        }
                    });
                    return can.get();
                }).forEach(device -> {
                    boolean locked = lockMap.get(entry.getKey());
                    if (locked) {
                        // Locked: frEquipStat and topEquipStat go false and deHumiEquipStat goes
                        // true.
                        smartHomeController.setBoolPropertyValue(device, "frEquipStat", false);
                        smartHomeController.setBoolPropertyValue(device, "topEquipStat", false);
                        smartHomeController.setBoolPropertyValue(device, "deHumiEquipStat", true);
                    } else{
                        smartHomeController.setBoolPropertyValue(device, "deHumiEquipStat", false);
                        // Unlocked: dehumidification goes off. Temperature control runs only when
                        // room temperature and setpoint are both known, and it uses the group-wide
                        // values, not each device's own.
                        if (!(temperature.get() == null || setTemperature.get() == null)) {

                            float t = Float.parseFloat(String.valueOf(temperature));
                            float t0 = Float.parseFloat(String.valueOf(setTemperature));
                            // Cooling with setpoint 26: at 29 both outputs turn on; at 27
                            // topEquipStat turns on and frEquipStat keeps its state; at 26.5
                            // frEquipStat turns off and topEquipStat keeps its state; below 26
                            // both are off.
                            if (getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                                if (t >= t0 + 3) smartHomeController.setBoolPropertyValue(device, "frEquipStat", true);
                                if (t >= t0 + 1) smartHomeController.setBoolPropertyValue(device, "topEquipStat", true);
                                if (t < t0 + 1) smartHomeController.setBoolPropertyValue(device, "frEquipStat", false);
                                if (t < t0) smartHomeController.setBoolPropertyValue(device, "topEquipStat", false);
                            } else {
                                // Any main mode other than refrigeration uses these mirrored
                                // bands. With setpoint 20: at 17 both turn on, at 19 frEquipStat
                                // turns on, at 19.5 topEquipStat turns off, and above 20 both are
                                // off.
                                if (t <= t0 - 3) smartHomeController.setBoolPropertyValue(device, "topEquipStat", true);
                                if (t <= t0 - 1) smartHomeController.setBoolPropertyValue(device, "frEquipStat", true);
                                if (t > t0 - 1) smartHomeController.setBoolPropertyValue(device, "topEquipStat", false);
                                if (t > t0) smartHomeController.setBoolPropertyValue(device, "frEquipStat", false);
                            }
                        }
                    }
                });
            }

    } catch (Exception e) {
        // Any exception, including one thrown inside the stream lambdas, skips the remaining
        // groups. It is logged and the method still returns true.
        XLog.e("SmartHomePolicy process exception->",e);
    }

        return true;

    }
}
