package com.jalnedex.edgehvac.core.common;

/**
 * Error state of a device; only NONE lets writes through.
 */
public enum ErrorType {
    NONE(0), OFFLINE(1), FAULT(2);

    public final int code;

    ErrorType(int code) {
        this.code = code;
    }

    /**
     * This compares identity, so it gives the same result as ==.
     */
    public boolean equal(ErrorType other) {
        return this == other;
    }
}
