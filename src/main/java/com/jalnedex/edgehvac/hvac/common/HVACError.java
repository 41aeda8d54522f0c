/*
 * Enumerates error kinds, each paired with the integer code it reports.
 */
package com.jalnedex.edgehvac.hvac.common;

public enum HVACError {
    NONE(0),
    ERROR_INIT(1001);

    public final Integer code;

    HVACError(Integer code) {
        this.code = code;
    }
}
