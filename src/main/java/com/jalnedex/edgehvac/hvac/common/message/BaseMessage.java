/*
 * Holds the message id and timestamp that the message subclasses inherit.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import lombok.Data;

@Data
public class BaseMessage {
    protected String messageId;
    protected String timestamp;
}
