/*
 * Groups the HVAC policies into four sets: running, protect, stop and global. Each set is kept
 * both as a map from a PolicyMode key to its Policy and as a RuleEngine holding the same Policy
 * objects. The single shared instance builds every set once in its constructor, and only the
 * protect set changes afterwards, through enableRule and disableRule. Callers drive the work by
 * invoking one of the execute methods, which hands every key of that set's map to that set's
 * engine. Nothing here decides which set runs or when.
 */
package com.jalnedex.edgehvac.hvac.computation.policy;

import com.jalnedex.edgehvac.core.rule.RuleEngine;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.computation.policy.action.AutoRestartPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.CarPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.EnergyPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.FreshAirCoPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.FreshAirHePolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.HMIPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.HexPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.IntelRunPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.MasterSlavePolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.Policy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.PreezeProPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.RestorePolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.SmartHomePolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.SprayPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.SuppliesPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.SysProtectPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.UpdateWeatherPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class PolicyManage {

    /**
     * Keys are fresh PolicyMode objects made per entry, so the lookups below scan keys by type
     * instead of calling get with a new PolicyMode.
     */
    private final Map<PolicyMode, Policy> runningRules = new ConcurrentHashMap<>();
    private final Map<PolicyMode, Policy> protectRules = new ConcurrentHashMap<>();
    private final Map<PolicyMode, Policy> stopRules = new ConcurrentHashMap<>();
    private final Map<PolicyMode, Policy> globalRules = new ConcurrentHashMap<>();
    /**
     * Each engine holds the same Policy instances as the matching map, so registration and map
     * entries must be kept in step, as enableRule and disableRule do for the protect set.
     */
    private final RuleEngine runningRuleEngine;
    private final RuleEngine protectRuleEngine;
    private final RuleEngine stopRuleEngine;
    private final RuleEngine globalRuleEngine;

    /**
     * PolicyManage单例
     */
    private volatile static PolicyManage instance;

    /**
     * 获取PolicyManage单例
     *
     * @return PolicyManage Instance
     */
    public static PolicyManage getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first check see only a
        // fully built instance. The second check inside the lock stops two racing threads from
        // both constructing one, which would also register a second CarPolicy with the event bus.
        if (instance == null) {
            synchronized (PolicyManage.class) {
                if (instance == null) {
                    instance = new PolicyManage();
                }
            }
        }
        return instance;
    }

    private PolicyManage() {
        HMIPolicy hmiPolicy = new HMIPolicy();
        FreshAirCoPolicy freshAirCoPolicy = new FreshAirCoPolicy();
        FreshAirHePolicy freshAirHePolicy = new FreshAirHePolicy();
        HexPolicy hexPolicy = new HexPolicy();
        SuppliesPolicy suppliesPolicy = new SuppliesPolicy();
        SmartHomePolicy smartHomePolicy = new SmartHomePolicy();
        EnergyPolicy energyPolicy = new EnergyPolicy();
        AutoRestartPolicy autoRestartPolicy = new AutoRestartPolicy();
        // CarPolicy is subscribed to the event bus at construction, so its noticeUpdateCarScene
        // handler is live as soon as the singleton exists.
        CarPolicy carPolicy = new CarPolicy();
        //注册车与家监听
        EventBusUtil.register(carPolicy);
        SprayPolicy sprayPolicy = new SprayPolicy();
        MasterSlavePolicy masterSlavePolicy = new MasterSlavePolicy();
        IntelRunPolicy intelRunPolicy = new IntelRunPolicy();
        UpdateWeatherPolicy weatherPolicy = new UpdateWeatherPolicy();
        SysProtectPolicy sysProtectPolicy = new SysProtectPolicy();
        RestorePolicy restorePolicy = new RestorePolicy();

        runningRuleEngine = new RuleEngine<>();
        runningRuleEngine.registerRule(freshAirCoPolicy).registerRule(freshAirHePolicy).
                registerRule(hexPolicy).registerRule(hmiPolicy).
                registerRule(suppliesPolicy).
                registerRule(smartHomePolicy).registerRule(energyPolicy);

        // Starts empty; its only policy comes from enableRule.
        protectRuleEngine = new RuleEngine<>();

        stopRuleEngine = new RuleEngine<>();
        stopRuleEngine.registerRule(autoRestartPolicy);

        globalRuleEngine = new RuleEngine<>();
        globalRuleEngine.registerRule(carPolicy).registerRule(sprayPolicy).
                        registerRule(masterSlavePolicy).registerRule(intelRunPolicy).
                        registerRule(weatherPolicy).registerRule(sysProtectPolicy).
                        registerRule(restorePolicy);

        runningRules.put(new PolicyMode(PolicyType.FRESHAIRCO), freshAirCoPolicy);
        runningRules.put(new PolicyMode(PolicyType.FRESHAIRHE), freshAirHePolicy);
        runningRules.put(new PolicyMode(PolicyType.HMI), hmiPolicy);
        runningRules.put(new PolicyMode(PolicyType.HEX), hexPolicy);
        runningRules.put(new PolicyMode(PolicyType.SUPPLIES), suppliesPolicy);
        runningRules.put(new PolicyMode(PolicyType.SH), smartHomePolicy);
        runningRules.put(new PolicyMode(PolicyType.ENERGY), energyPolicy);

        stopRules.put(new PolicyMode(PolicyType.RESTART), autoRestartPolicy);

        globalRules.put(new PolicyMode(PolicyType.CAR), carPolicy);
        globalRules.put(new PolicyMode(PolicyType.SPRAY), sprayPolicy);
        globalRules.put(new PolicyMode(PolicyType.MS), masterSlavePolicy);
        globalRules.put(new PolicyMode(PolicyType.INTELRUN), intelRunPolicy);
        globalRules.put(new PolicyMode(PolicyType.WEATHER), weatherPolicy);
        globalRules.put(new PolicyMode(PolicyType.PROTECT), sysProtectPolicy);
        globalRules.put(new PolicyMode(PolicyType.RESTORE), restorePolicy);
    }

    public boolean getIsProtected() {
        // globalRules is filled only in the constructor, which always adds a PROTECT entry, so the
        // found key maps to the SysProtectPolicy instance and the cast holds.
        Optional optional = globalRules.keySet().stream().filter(rule -> rule.getType().equals(PolicyType.PROTECT)).findFirst();
        if(optional.isPresent())
        {
            return ((SysProtectPolicy)globalRules.get(optional.get())).isProtected();
        }
        else
        {
            return false;
        }
    }

    public void enableRule(PolicyType ruleType) {
        // Only FREEZEPRO is acted on and any other type is ignored. A second call while a
        // FREEZEPRO key exists adds nothing, so at most one PreezeProPolicy is registered at a
        // time.
        boolean isExist = protectRules.keySet().stream().anyMatch(rule -> rule.getType().equals(ruleType));
        if(!isExist && ruleType.equals(PolicyType.FREEZEPRO))
        {
            Policy policy = new PreezeProPolicy();
            protectRules.put(new PolicyMode(PolicyType.FREEZEPRO), policy);
            protectRuleEngine.registerRule(policy);
        }
    }

    public void disableRule(PolicyType ruleType) {
        // Removes every protect key of the given type from both the engine and the map, and does
        // nothing when no key matches. ConcurrentHashMap's key view tolerates removal while it is
        // being streamed.
        protectRules.keySet().stream().filter(rule -> rule.getType().equals(ruleType)).forEach(rule -> {
            Policy policy = protectRules.get(rule);
            protectRuleEngine.unregisterRule(policy);
            protectRules.remove(rule);
        });
    }

    public void executeRunningRule() {
        // ConcurrentHashMap does not iterate in put order, so the order in which modes reach the
        // engine is unspecified; each key is passed once per call.
        runningRules.keySet().forEach(rule -> {
            runningRuleEngine.rule(rule);
        });
    }

    public void executeProtectRule() {
        protectRules.keySet().forEach(rule -> {
            protectRuleEngine.rule(rule);
        });
    }

    public void executeStopRule() {
        stopRules.keySet().forEach(rule -> {
            stopRuleEngine.rule(rule);
        });
    }

    public void executeGlobalRule() {
        globalRules.keySet().forEach(rule -> {
            globalRuleEngine.rule(rule);
        });
    }
}
