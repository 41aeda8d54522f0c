package com.jalnedex.edgehvac.hvac.common;

/**
 * The system's current event, carried as type/subType by the stage messages.
 */
public enum RLEventType {
    NORMAL("system", "normal"),
    /**
     * Freeze protection shares the "system" type with normal running; only subType tells them
     * apart.
     */
    PROTECT("system", "freezePro");

    private final String type;
    private final String subType;

    RLEventType(String type, String subType) {
        this.type = type;
        this.subType = subType;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }
}
