package com.jalnedex.edgehvac.core.metadata;

/**
 * Keys of property expands that belong to the device itself and are not copied from a bound one.
 */
public enum ExpandType {
    /**
     * Compare expand keys with getName(), not name(): the constants are upper case and the keys
     * are camel case.
     */
    REPORTMETHOD("reportMethod"), SCALINGFACTOR("scalingFactor"), B("b");

    private final String name;

    ExpandType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
