package com.jalnedex.edgehvac.hvac.computation.policy.model;

/**
 * The input fed to the rule engines: a policy type.
 */
public class PolicyMode {
    /**
     * Policies match on this type alone.
     */
    private final PolicyType type;

    public PolicyMode(PolicyType type) {
        this.type = type;
    }

    public PolicyType getType() {
        return type;
    }
}
