package com.jalnedex.edgehvac.core.metadata;

import lombok.Data;

/**
 * A bit field inside an integer property value: length bits starting at bit offset.
 */
@Data
public class CapacityMetadata {
    private int offset;
    private int length = 1;

    public int getValue(Object value) {
        // A non-number is parsed as text, so "92" works and "9.2" throws NumberFormatException.
        long v = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
        // Example: value 92 (1011100b), offset 2, length 3 gives 10111b masked by 111b, which is
        // 7. length must be 1 to 63, and results wider than 32 bits are truncated by the int cast.
        return (int) ((v >> offset) & ((1L << length) - 1));
    }
}
