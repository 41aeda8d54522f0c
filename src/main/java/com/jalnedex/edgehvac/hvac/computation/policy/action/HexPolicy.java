/*
 * Drives heat-exchanger devices in two passes each time process runs for a HEX policy outside
 * ventilate mode. The first pass switches each mode-enabled hex on or off from the run status its
 * linked pumps report, and remembers the ones it turned off. The controller's devices are then
 * grouped by area path. For each area, a supply temperature and an optional target are read from
 * the usable devices and fed through a PID instance cached per area. The result is clamped by
 * configured limits and cut-offs and written as a rate to that area's devices. Per-area PID state
 * in algoGroup lives across calls, while group is rebuilt on every call.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.AtomicDouble;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.CapacityMetadata;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.IntType;
import com.jalnedex.edgehvac.hvac.business.ControllerExtend;
import com.jalnedex.edgehvac.hvac.business.HexController;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.PIDAlgo;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class HexPolicy extends Policy {

    /**
     * Maps an area path string to the hex devices in that area. It is cleared and refilled at the
     * start of every process call, so it only holds the current pass.
     */
    private final HashMap<String, ArrayList<Device>> group = new HashMap<>();
    /**
     * Holds one PID controller per area path key and is kept across calls, so each area's
     * controller keeps its state between passes. getAlgo replaces an entry when the main mode
     * changes.
     */
    private final HashMap<String, PIDAlgo> algoGroup = new HashMap<>();

    @Override
    public boolean matches(PolicyMode input) {
        // Accepts only HEX policy inputs while a current mode is set and its main part differs
        // from ventilate. The null check comes first, so getMain is never called on a missing
        // mode.
        return input.getType().equals(PolicyType.HEX)
                && Objects.nonNull(getCurrentModeType())
                && !getCurrentModeType().getMain().equals(ModeType.VENTILATE.getMain());
    }

    /**
     * Always returns true. Any exception from parsing config, casting device data or the
     * controllers is logged and ends the pass early, and whatever switching was already sent stays
     * in place.
     */
    @Override
    public Boolean process(PolicyMode input) {
        final Map<String, String> config = getConfig();
        // Clearing first stops devices that were removed from the controller, or moved to another
        // area, from lingering in the last call's grouping.
        group.clear();
        try{
            ObjectMapper objectMapper = new ObjectMapper();
            HexController hexController = (HexController)getHexController();
            // Only hex devices enabled for the current mode are switched. Those switched off
            // here keep their valve closed in the area loop below.
            Set<Device> stopped = new HashSet<>();
            // Every hex device must carry an enable map with a Boolean under the current mode's
            // key; a missing map or key throws and ends the whole pass. A device passes only if it
            // is enabled and its deviceType meta equals hex.
            hexController.getDevices().values().stream().filter(it -> {
                AtomicBoolean canOperate = new AtomicBoolean(true);
                if (!(Boolean) ((Map) it.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr())){
                    canOperate.set(false);
                }
                return canOperate.get() && it.getMetaExpand("deviceType").isPresent() && Objects.equals(it.getMetaExpand("deviceType").get(), "hex");
            }).forEach(hex -> hex.getDeviceExpand("deviceLink").ifPresent(links -> {
                ArrayList arr = (ArrayList) links;
                // switchFlag never changes from false, so the off branch below writes false to
                // every switch it sets.
                Boolean switchFlag = false;
                // anyPumpReported records that at least one linked pump reported a status at
                // all; anyPumpRunning records that at least one reported running.
                AtomicBoolean anyPumpRunning = new AtomicBoolean(false);
                AtomicBoolean anyPumpReported = new AtomicBoolean(false);
                arr.forEach(obj -> {
                    LinkedHashMap link = (LinkedHashMap)obj;
                    // Each link is a map whose deviceId is looked up in the event bus device
                    // table; ids with no device there are skipped.
                    String airPumpId = link.get("deviceId").toString();
                    Device airPump = ReallinksEventBus.getDevices().get(airPumpId);
                    if(airPump!=null){
                        // Pumps disabled for the current mode return from this lambda, so they
                        // count neither as reported nor as running.
                        if (!(Boolean) ((Map) airPump.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr())){
                            return;
                        }
                        // With a bind map, only relevancy entries of funcType topEquipStat or
                        // frEquipStat are read, each through the property id in sPropertyId. A
                        // missing relevancy list means this pump contributes no status.
                        if (airPump.getMetaExpand("bind").isPresent()) {
                            //airPump-空气源热泵
                            LinkedHashMap funcValueExpand = (LinkedHashMap) airPump.getMetaExpand("bind").get();
                            ArrayList relevancyList = null;
                            if (Objects.nonNull(funcValueExpand.get("relevancy"))) {
                                relevancyList = (ArrayList) funcValueExpand.get("relevancy");
                            }
                            if (Objects.isNull(relevancyList)) {
                                relevancyList = new ArrayList<>();
                            }
                            for (int n = 0; n < relevancyList.size(); n++) {
                                LinkedHashMap funcLink = (LinkedHashMap) relevancyList.get(n);
                                String funcType = "";
                                if (Objects.nonNull(funcLink.get("funcType"))) {
                                    funcType = funcLink.get("funcType").toString();
                                }
                                String propertyId = "";
                                if (Objects.nonNull(funcLink.get("sPropertyId"))) {
                                    propertyId = funcLink.get("sPropertyId").toString();
                                }
                                if (Objects.equals(funcType, "topEquipStat") || Objects.equals(funcType, "frEquipStat")) {
                                    Optional<PropertyMetadata> linkProperty = airPump.getPropertyMetadataWithId(propertyId);
                                    linkProperty.ifPresent(value -> {
                                        if (Objects.nonNull(value.getValue())) {
                                            anyPumpReported.set(true);
                                            // Status values go through String.valueOf and
                                            // parseBoolean, so only text equal to true, in any
                                            // case, counts as running. A value of 1, or any other
                                            // text, counts as reported but stopped.
                                            if (Boolean.parseBoolean(String.valueOf(value.getValue()))) {
                                                anyPumpRunning.set(true);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        else{
                            // Without a bind map, the pump's own properties are checked by fixed
                            // ids: topEquipStat, frEquipStat and equipStat.
                            Optional<PropertyMetadata> linkProperty = airPump.getPropertyMetadataWithId("topEquipStat");
                            linkProperty.ifPresent(value -> {
                                if (Objects.nonNull(value.getValue())) {
                                    anyPumpReported.set(true);
                                    if (Boolean.parseBoolean(String.valueOf(value.getValue()))) {
                                        anyPumpRunning.set(true);
                                    }
                                }
                            });
                            Optional<PropertyMetadata> linkProperty1 = airPump.getPropertyMetadataWithId("frEquipStat");
                            linkProperty1.ifPresent(value -> {
                                if (Objects.nonNull(value.getValue())) {
                                    anyPumpReported.set(true);
                                    if (Boolean.parseBoolean(String.valueOf(value.getValue()))) {
                                        anyPumpRunning.set(true);
                                    }
                                }
                            });
                            Optional<PropertyMetadata> linkProperty2 = airPump.getPropertyMetadataWithId("equipStat");
                            linkProperty2.ifPresent(value -> {
                                if((value.getMetaDataType() instanceof BooleanType) && Objects.nonNull(value.getValue())){
                                    anyPumpReported.set(true);
                                    if (Boolean.parseBoolean(String.valueOf(value.getValue()))) {
                                        anyPumpRunning.set(true);
                                    }
                                }
                                // An integer equipStat counts as reported only if it has
                                // capabilities, and it counts as running when the topEquipStat or
                                // frEquipStat capability's getValue returns 1 for the raw value.
                                // With no capabilities it is ignored.
                                if((value.getMetaDataType() instanceof IntType) && Objects.nonNull(value.getValue()) && !value.getCapabilities().isEmpty()){
                                    anyPumpReported.set(true);
                                    if(Objects.nonNull(value.getCapabilities().get("topEquipStat"))){
                                        if (((CapacityMetadata)value.getCapabilities().get("topEquipStat")).getValue(value.getValue()) == 1) {
                                            anyPumpRunning.set(true);
                                        }
                                    }
                                    if(Objects.nonNull(value.getCapabilities().get("frEquipStat"))){
                                        if (((CapacityMetadata)value.getCapabilities().get("frEquipStat")).getValue(value.getValue()) == 1) {
                                            anyPumpRunning.set(true);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
                // The hex is stopped only when some pump reported and none runs. For example, two
                // pumps reporting false give off. One true and one false, or no readable status at
                // all (including an empty link list), keep it on.
                if(anyPumpReported.get() && !anyPumpRunning.get()){
                    hexController.setSwitch(hex, switchFlag);
                    hexController.setPumpSetRate(hex, switchFlag);
                    hexController.setPumpSetRateHeat(hex, switchFlag);
                    // A stopped hex also gets its rate zeroed and its rate switch turned off, the
                    // same two writes the area loop sends for a zero output.
                    hexController.setWwwSetRate(hex, 0);
                    hexController.setWwwSetRateSwitch(hex, switchFlag);
                    stopped.add(hex);
                }else{
                    // The on branch leaves the rate untouched; the area loop sets it only when the
                    // hex's area has a temperature reading.
                    hexController.setSwitch(hex, true);
                    hexController.setPumpSetRate(hex, true);
                    hexController.setPumpSetRateHeat(hex, true);
                }
            }));
            // Grouping covers every controller device, not only the enabled hex ones, keyed by the
            // string form of areaPath. Devices with no areaPath never receive a rate from this
            // policy.
            for (Device hex : hexController.getDevices().values()) {
                hex.getDeviceExpand("areaPath").ifPresent(areaPath -> {
                    final String key = String.valueOf(areaPath);
                    ArrayList<Device> hexes = group.get(key);
                    //分区
                    if (Objects.nonNull(hexes)) {
                        hexes.add(hex);
                    } else {
                        hexes = new ArrayList<Device>();
                        hexes.add(hex);
                        group.put(key, hexes);
                    }
                });
            }
            /*
             *目标温度
             */
            double targetTemp;
            // The default target comes from the suTempHex config JSON, keyed by the mode's string.
            // Dehumidity and heating read their own keys, and every other mode reads the
            // refrigeration key. A missing key makes get return null, so the asDouble call throws.
            if(getCurrentModeType().equal(ModeType.DEHUMIDITY)){
                JsonNode objTemp = objectMapper.readTree(config.get("suTempHex"));
                targetTemp =  objTemp.get(ModeType.DEHUMIDITY.toStr()).asDouble();
            }
            else {
                if(getCurrentModeType().equal(ModeType.HEATING)){
                    JsonNode objTemp = objectMapper.readTree(config.get("suTempHex"));
                    targetTemp =  objTemp.get(ModeType.HEATING.toStr()).asDouble();
                }
                else{
                    JsonNode objTemp = objectMapper.readTree(config.get("suTempHex"));
                    targetTemp =  objTemp.get(ModeType.REFRIGERATION.toStr()).asDouble();
                }
            }
            /*
             *软件阈值-防冻结 防过热
             */
            int coSuLowLimit = Integer.parseInt(config.get("coSuLowLimit"));
            // coSuLowLimit and heSuHighLimit are supply-temperature cut-offs applied after the PID
            // step, while hexwwwLLimit and hexwwwHLimit bound the PID output. All four are parsed
            // as integers, so a missing or non-integer entry throws and ends the pass.
            int heSuHightLimit = Integer.parseInt(config.get("heSuHighLimit"));
            int hexwwwLLimit = Integer.parseInt(config.get("hexwwwLLimit"));
            int hexwwwHLimit = Integer.parseInt(config.get("hexwwwHLimit"));
            int lLimit = hexwwwLLimit;
            // Values in ControllerExtend's property table take precedence over the config for the
            // output bounds. For example, config bounds of 0 to 100 with an override hexwwwHLimit
            // of 80 give bounds of 0 to 80.
            if (Objects.nonNull(ControllerExtend.getAllProperties().get("hexwwwLLimit"))) {
                lLimit = Integer.parseInt(ControllerExtend.getAllProperties().get("hexwwwLLimit"));
            }
            int hLimit = hexwwwHLimit;
            if (Objects.nonNull(ControllerExtend.getAllProperties().get("hexwwwHLimit"))) {
                hLimit = Integer.parseInt(ControllerExtend.getAllProperties().get("hexwwwHLimit"));
            }
            /*
             *分区控制
             */
            for (Map.Entry<String, ArrayList<Device>> entry : group.entrySet()) {
                ArrayList<Device> areaHexes = entry.getValue();
                // -1024.0 marks that no reading was found; the checks after the stream compare
                // against it to tell whether any usable device supplied a value.
                AtomicDouble suTemp = new AtomicDouble(-1024.0);
                AtomicDouble suTarTemp = new AtomicDouble(-1024.0);
                // A device contributes readings only if it is enabled for the mode and none of its
                // switch or pumpSetRate values, read directly or through bind relevancy, is false.
                // A property that is absent or null does not exclude it.
                areaHexes.stream().filter(it -> {
                    AtomicBoolean canOperate = new AtomicBoolean(true);
                    if (!(Boolean) ((Map) it.getDeviceExpand("enable").get()).get(getCurrentModeType().toStr())){
                        canOperate.set(false);
                    }
                    Optional<PropertyMetadata> switchPro = it.getPropertyMetadataWithId("switch");
                    switchPro.ifPresent(value -> {
                        if (Objects.nonNull(value.getValue())) {
                            if (!Boolean.parseBoolean(String.valueOf(value.getValue()))) {
                                canOperate.set(false);
                            }
                        }
                    });
                    Optional<PropertyMetadata> pumpSetRatePro = it.getPropertyMetadataWithId("pumpSetRate");
                    pumpSetRatePro.ifPresent(value -> {
                        if (Objects.nonNull(value.getValue())) {
                            if (!Boolean.parseBoolean(String.valueOf(value.getValue()))) {
                                canOperate.set(false);
                            }
                        }
                    });
                    if(it.getMetaExpand("bind").isPresent()){
                        //airPump-空气源热泵
                        LinkedHashMap funcValueExpand = (LinkedHashMap)it.getMetaExpand("bind").get();
                        ArrayList relevancyList = null;
                        if(Objects.nonNull(funcValueExpand.get("relevancy"))) {
                            relevancyList = (ArrayList)funcValueExpand.get("relevancy");
                        }
                        if(Objects.isNull(relevancyList)){
                            relevancyList = new ArrayList<>();
                        }
                        for(int n=0;n<relevancyList.size();n++){
                            LinkedHashMap funcLink = (LinkedHashMap)relevancyList.get(n);
                            String funcType = "";
                            if(Objects.nonNull(funcLink.get("funcType"))) {
                                funcType = funcLink.get("funcType").toString();
                            }
                            String propertyId = "";
                            if(Objects.nonNull(funcLink.get("sPropertyId"))) {
                                propertyId = funcLink.get("sPropertyId").toString();
                            }
                            if(Objects.equals(funcType, "switch")){
                                Optional<PropertyMetadata> linkProperty = it.getPropertyMetadataWithId(propertyId);
                                linkProperty.ifPresent(value -> {
                                    if(Objects.nonNull(value.getValue())){
                                        if(!Boolean.parseBoolean(String.valueOf(value.getValue()))) {
                                            canOperate.set(false);
                                        }
                                    }
                                });
                            }
                            if(Objects.equals(funcType, "pumpSetRate")){
                                Optional<PropertyMetadata> linkProperty = it.getPropertyMetadataWithId(propertyId);
                                linkProperty.ifPresent(value -> {
                                    if(Objects.nonNull(value.getValue())){
                                        if(!Boolean.parseBoolean(String.valueOf(value.getValue()))) {
                                            canOperate.set(false);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    return canOperate.get();
                }).forEach(sensor -> {
                    // For each usable device, relevancy-linked suTemp and suTarTemp are read first
                    // and the direct suTemp and suTarTemp properties after, so a direct value
                    // overrides a linked one. Across devices, the last device in list order with a
                    // value wins; the readings are not averaged.
                    if(sensor.getMetaExpand("bind").isPresent()){
                        LinkedHashMap funcValueExpand = (LinkedHashMap)sensor.getMetaExpand("bind").get();
                        ArrayList relevancyList = null;
                        if(Objects.nonNull(funcValueExpand.get("relevancy"))) {
                            relevancyList = (ArrayList)funcValueExpand.get("relevancy");
                        }
                        if(Objects.isNull(relevancyList)){
                            relevancyList = new ArrayList<>();
                        }
                        for(int n=0;n<relevancyList.size();n++){
                            LinkedHashMap funcLink = (LinkedHashMap)relevancyList.get(n);
                            String funcType = "";
                            if(Objects.nonNull(funcLink.get("funcType"))) {
                                funcType = funcLink.get("funcType").toString();
                            }
                            String propertyId = "";
                            if(Objects.nonNull(funcLink.get("sPropertyId"))) {
                                propertyId = funcLink.get("sPropertyId").toString();
                            }
                            if(Objects.equals(funcType, "suTemp")){
                                Optional<PropertyMetadata> linkProperty = sensor.getPropertyMetadataWithId(propertyId);
                                linkProperty.ifPresent(value -> {
                                    if(Objects.nonNull(value.getValue())) {
                                        // Values are built through BigDecimal from their text, so
                                        // a non-numeric value throws NumberFormatException and
                                        // ends the pass.
                                        suTemp.set(new BigDecimal(String.valueOf(value.getValue())).doubleValue());
                                    }
                                });
                            }
                            if(Objects.equals(funcType, "suTarTemp")){
                                Optional<PropertyMetadata> linkProperty = sensor.getPropertyMetadataWithId(propertyId);
                                linkProperty.ifPresent(value -> {
                                    if(Objects.nonNull(value.getValue())) {
                                        suTarTemp.set(new BigDecimal(String.valueOf(value.getValue())).doubleValue());
                                    }
                                });
                            }
                        }
                    }
                    Optional<PropertyMetadata> suTempPro = sensor.getPropertyMetadataWithId("suTemp");
                    suTempPro.ifPresent(value -> {
                        if(Objects.nonNull(value.getValue())){
                            suTemp.set(new BigDecimal(String.valueOf(value.getValue())).doubleValue());
                        }
                    });
                    Optional<PropertyMetadata> suTarTempPro = sensor.getPropertyMetadataWithId("suTarTemp");
                    suTarTempPro.ifPresent(value -> {
                        if(Objects.nonNull(value.getValue())){
                            suTarTemp.set(new BigDecimal(String.valueOf(value.getValue())).doubleValue());
                        }
                    });
                });
                //优先虚拟温度
                double areaTargetTemp = targetTemp;
                // A target read from a device in the area replaces the config target; for example,
                // a suTarTemp of 24 replaces a configured 26.
                if(suTarTemp.get()!=-1024)
                    areaTargetTemp = suTarTemp.get();
                // Areas with no temperature reading are skipped entirely, so their devices keep
                // whatever rate they had.
                if(suTemp.get()!=-1024){
                    // Max and min are passed as hLimit and lLimit. Because a cached instance is
                    // reused, later limit changes reach an area only when getAlgo builds a new
                    // instance.
                    PIDAlgo algo = getAlgo(hLimit, lLimit, getCurrentModeType().getMain(), entry.getKey());
                    // Clamped into [lLimit, hLimit]; e.g. an output of 120 with limits 0..100
                    // gives 100, -5 gives 0. The cut-offs below then force 0.
                    int outputValue = Math.min(Math.max(algo.execute(areaTargetTemp, suTemp.get()).intValue(), lLimit), hLimit);
                    //低于防冻结值强制为零  outputValue  = 0
                    //制冷模式
                    if(getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())){
                        // In refrigeration, a supply temperature at or below coSuLowLimit forces
                        // 0; for example, a limit of 7 and a reading of 6.5 give 0.
                        if(suTemp.get() <= coSuLowLimit){
                            outputValue  = 0;
                        }
                    }
                    else {
                        // Any main mode other than refrigeration's uses the opposite test: a
                        // reading at or above heSuHighLimit forces 0.
                        if(suTemp.get() >= heSuHightLimit){
                            outputValue  = 0;
                        }
                    }
                    // The value is copied to an effectively final local so the lambda below can
                    // use it, since outputValue is reassigned above.
                    int rate = outputValue;
                    // The rate goes to every device in the area, including those excluded from the
                    // readings, but not to those switched off above.
                    areaHexes.forEach(hex -> {
                        if (stopped.contains(hex)) {
                            return;
                        }
                        hexController.setWwwSetRate(hex,rate);
                        // The rate switch follows the rate: it is on for any nonzero rate and off
                        // for zero.
                        hexController.setWwwSetRateSwitch(hex,rate!=0);
                    });
                }
            }
        }catch (Exception e) {
            // Because the exception is only logged and process still returns true, the caller sees
            // success even after a partial pass.
            XLog.e("HexPolicy process exception->",e);
        }
        return true;
    }

    /**
     * Returns the cached PID for the area unless its condition differs from the current main mode;
     * in that case a new one is built, stored and returned, and the old state is dropped. For
     * example, an area cached under heating gets a fresh instance once the mode turns to
     * refrigeration. The caller passes the current main mode as condition, so the stored instance
     * matches the check on the next call.
     */
    private PIDAlgo getAlgo(double max, double min, String condition, String groupKey){
        PIDAlgo algo = algoGroup.get(groupKey);
        if(algo != null && !algo.getCondition().equals(getCurrentModeType().getMain())){
            algo = null;
        }
        if(Objects.isNull(algo)){
            synchronized (PIDAlgo.class){
                algo = new PIDAlgo();
                algo.setMax(max);
                algo.setMin(min);
                algo.setCondition(condition);
                algoGroup.put(groupKey, algo);
            }
        }
        return algo;
    }
}
