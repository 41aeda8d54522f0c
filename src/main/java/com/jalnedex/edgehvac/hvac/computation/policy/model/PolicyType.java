/*
 * Names each policy kind that a PolicyMode can ask the rule engines for.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.model;

public enum PolicyType {
    FRESHAIRCO, FRESHAIRHE, HMI, HEX, SUPPLIES, SH, RESTART, CAR, SPRAY, MS, INTELRUN, WEATHER, PROTECT, RESTORE, FREEZEPRO, ENERGY
}
