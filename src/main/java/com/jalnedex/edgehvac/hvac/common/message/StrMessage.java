package com.jalnedex.edgehvac.hvac.common.message;

import lombok.Data;

/**
 * A name/value notice posted on the event bus (e.g. "carScene"/"leaveHome").
 */
@Data
public class StrMessage {
    /**
     * Both fields start null and nothing else is carried.
     */
    private String name;
    private String value;
}
