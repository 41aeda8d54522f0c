/*
 * Lowers the remaining amount of each consumable in the product info at most once per day and
 * uploads every change. process walks the supplies list, throttles each supply through the shared
 * timeStampsMap, and checks that automatic "fs" supplies have their fan switched on. It then
 * applies each enabled policy: "nature" subtracts a calendar-weighted daily amount, while "auto"
 * zeroes or caps the amount from a fresh-air device's fan flag and pressure difference. uploadData
 * posts each new value on the event bus and saves the product info to disk. Either policy changes
 * only supplies of type "fs".
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.FreshAirController;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.message.OthersMessageReply;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 耗材
 */
public class SuppliesPolicy extends Policy {

    /**
     * Supply id to the epoch millis of its last handled cycle; being static, the throttle is
     * shared by every instance and lasts for the process lifetime.
     */
    private static final HashMap<String, Long> timeStampsMap = new HashMap<>();

    @Override
    public boolean matches(PolicyMode input) {
        // Unlike spray, the system switch is part of matching, so nothing runs while it is off.
        return input.getType().equals(PolicyType.SUPPLIES) && this.getCurrentSysSwitch();
    }

    @Override
    public Object process(PolicyMode input) {
        try {
            FreshAirController freshAirController = (FreshAirController) this.getFreshAirController();
            Map<String, Device> devices = freshAirController.getDevices();

            ReallinksEventBus.getProductInfo().getSupplies().forEach(supply -> {
                String id = supply.getId();
                String type = supply.getType();
                String subType = supply.getSubType();

                Long lastTimeStamps = null;
                // The first sighting only records the time, so the first decrement happens at
                // least a day after the supply is first seen.
                if (timeStampsMap.get(id) == null) {
                    timeStampsMap.put(id, System.currentTimeMillis());
                    return;
                } else {
                    lastTimeStamps = timeStampsMap.get(id);
                    // 86400000 ms is 24 hours; calls inside that window skip the supply.
                    if (System.currentTimeMillis() - lastTimeStamps < 86400000) {
                        return;
                    }
                    // The timestamp is renewed before the checks below, so a supply skipped by
                    // them still waits another full day.
                    timeStampsMap.put(id, System.currentTimeMillis());
                }

                //剩余耗材小于等于0，跳过
                if (supply.getUp() <= 0) {
                    return;
                }

                //如果是自动更换，判断风机开关状态，风机未开启或状态未知则跳过
                List<Map<String, Object>> policyList = supply.getPolicy();

                // Gate for "fs" supplies: the fan named by the "td" token of each "auto" policy
                // must report a known switch state that is on, otherwise the whole supply is
                // skipped. An "auto" policy without a token ends the check, and non-"fs" supplies
                // are never gated.
                for (Map<String, Object> policy : policyList) {
                    if (!type.equals("fs") || !Objects.equals("auto", policy.get("type"))) {
                        continue;
                    }
                    if (Objects.isNull(policy.get("td"))) {
                        break;
                    }
                    String tokenId = (String) policy.get("td");
                    Optional<Boolean> optSwitch = freshAirController.getSwitchState(tokenId);
                    if (!optSwitch.isPresent()) {
                        return;
                    }
                    if (!optSwitch.get()) {
                        return;
                    }
                }

                supply.getPolicy().forEach(policy -> {
                    // The amount is re-read for each policy, so a later policy sees what an
                    // earlier one set, and one that reached 0 stops the rest.
                    double up = supply.getUp();
                    //余量小于等于0
                    if (up <= 0) {
                        return;
                    }

                    String pType = (String) policy.get("type");
                    // Policies whose "state" flag is false are ignored.
                    if (!(boolean) policy.get("state")) {
                        return;
                    }

                    switch (pType) {
                        case "nature":
                            if (type.equals("fs")) {
                                //使用天数
                                int td = (int) policy.get("td");
                                //当前月份
                                int month = Calendar.getInstance().get(Calendar.MONTH) + 1;

                                // For nature policies "td" is a day count, while for auto policies
                                // it is a device token. Each "et" entry gives a month range
                                // start..end with a weight "wei", and a month counts as 30 days.
                                ArrayList<LinkedHashMap> et = (ArrayList) policy.get("et");
                                double totalWei = 0;
                                for (LinkedHashMap m : et) {
                                    int start = (int) m.get("start");
                                    int end = (int) m.get("end");
                                    double wei = new BigDecimal(String.valueOf(m.get("wei"))).doubleValue();
                                    // A start after the end wraps over the year end: start 11, end
                                    // 2 covers 12-11+2+1 = 4 months, so wei 40 gives 40/120 ≈ 0.33
                                    // per day.
                                    if (start > end) {
                                        double perWei = wei / ((12 - start + end + 1) * 30);
                                        if (month >= start || month <= end) {
                                            up = up - perWei;
                                            if (up <= 0) {
                                                up = 0;
                                            }
                                            up = new BigDecimal(up).setScale(1, RoundingMode.HALF_UP).doubleValue();
                                            supply.setUp(up);
                                            uploadData(id, up);
                                            // The first range holding the current month wins and
                                            // ends this policy; the value is clamped at 0 and
                                            // rounded to one decimal before upload.
                                            return;
                                        }
                                    } else {
                                        // E.g. start 6, end 8, wei 30 gives 30/90 ≈ 0.333; in July
                                        // an amount of 80 becomes 79.667, stored as 79.7.
                                        double perWei = wei / ((end - start + 1) * 30);
                                        if (month >= start && month <= end) {
                                            up = up - perWei;
                                            if (up <= 0) {
                                                up = 0;
                                            }
                                            up = new BigDecimal(up).setScale(1, RoundingMode.HALF_UP).doubleValue();
                                            supply.setUp(up);
                                            uploadData(id, up);
                                            return;
                                        }
                                    }
                                    // Weights are summed only for ranges that missed, and they
                                    // reach the base rate below only when no range holds the
                                    // month.
                                    totalWei += wei;
                                }

                                // Outside all ranges the daily amount is 100/td rounded to two
                                // decimals, scaled by the unweighted share: td 365 gives 0.27, and
                                // with total weight 40 that is 0.27 × 0.6 ≈ 0.162, so 80 becomes
                                // 79.8.
                                double perWei = new BigDecimal(100).divide(new BigDecimal(td), 2, RoundingMode.HALF_UP).multiply(new BigDecimal((100 - totalWei) * 0.01)).doubleValue();
                                up = up - perWei;
                                if (up <= 0) {
                                    up = 0;
                                }
                                up = new BigDecimal(up).setScale(1, RoundingMode.HALF_UP).doubleValue();
                                supply.setUp(up);
                                uploadData(id, up);

                            }
                            break;
                        case "auto":
                            if (type.equals("fs")) {
                                if (Objects.isNull(policy.get("td"))) {
                                    return;
                                }
                                // Here "td" names the fresh-air device whose fan flag and
                                // pressures are read; an unknown token skips the policy.
                                String tokenId = (String) policy.get("td");
                                Device device = devices.get(tokenId);
                                if (device == null) {
                                    return;
                                } else {
                                    //判断fw是否开启
                                    if (device.getPropertyMetadataWithId(subType).isPresent()) {
                                        // If the device has a property named by the supply's
                                        // subType holding false, the amount is set to 0, uploaded,
                                        // and the pressure check is skipped; a null value counts
                                        // as on.
                                        AtomicBoolean fwOn = new AtomicBoolean(true);
                                        device.getPropertyMetadataWithId(subType).ifPresent(dp -> {
                                            if (dp.getValue() == null) {
                                                return;
                                            }
                                            Boolean fw = (Boolean) dp.getValue();
                                            if (!fw) {
                                                fwOn.set(false);
                                                supply.setUp(0);
                                                uploadData(id, supply.getUp());
                                            }
                                        });
                                        if (!fwOn.get()) {
                                            return;
                                        }
                                    }
                                    // Both pressure readings must exist, otherwise the amount is
                                    // left alone.
                                    if (!device.getPropertyMetadataWithId("sysHighPressure").isPresent()) {
                                        return;
                                    }
                                    if (!device.getPropertyMetadataWithId("sysLowPressure").isPresent()) {
                                        return;
                                    }
                                    Object hp = device.getPropertyMetadataWithId("sysHighPressure").get().getValue();
                                    Object lp = device.getPropertyMetadataWithId("sysLowPressure").get().getValue();
                                    //判断压差
                                    int bar = Math.abs(new BigDecimal(String.valueOf(hp)).subtract(new BigDecimal(String.valueOf(lp))).intValue());
                                    // The pressure difference is truncated to an integer before
                                    // taking its absolute value: 12.5 and 3.2 give 9, capping an
                                    // amount of 75 at 30, while 6 and 2.5 give 3, capping it at
                                    // 60. Caps only ever lower the amount.
                                    if (bar >= 8 && up > 30) {
                                        up = 30;
                                        supply.setUp(up);
                                        uploadData(id, supply.getUp());
                                    } else if (bar >= 3 && up > 60) {
                                        up = 60;
                                        supply.setUp(up);
                                        uploadData(id, supply.getUp());
                                    }
                                }
                            }
                            break;
                        default:
                            // Unknown policy types are logged and skipped, and the remaining
                            // policies still run.
                            XLog.e("supplies don't support this type->" + pType);
                            break;
                    }
                });
            });
        } catch (Exception e) {
            // A failure in one supply, such as a non-numeric pressure or a missing "state" flag,
            // leaves the forEach and is logged here, so the remaining supplies wait for the next
            // call.
            XLog.e("suppliesPolicy process exception->", e);
        }

        return true;
    }


    /**
     * Each call both posts the new value, as "rp" under the supply id, in a "supplies"/"upload"
     * reply and rewrites the whole product info to disk, so every update costs one disk write.
     */
    private void uploadData(String id, Object up) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("id", id);
        data.put("rp", up);
        EventBusUtil.post(OthersMessageReply.of("",
                String.valueOf(System.currentTimeMillis()),
                HVACError.NONE.code,
                "",
                "supplies",
                "upload",
                data));

        //耗材余量更新
        try {
            ReallinksEventBus.getProductInfo().updateProductInfoToDisk();
        } catch (JsonProcessingException ex) {
            // A serialization failure is only logged; the in-memory value and the posted message
            // stand.
            XLog.e("update supplies to disk failure, exception->", ex);
        }
    }
}
