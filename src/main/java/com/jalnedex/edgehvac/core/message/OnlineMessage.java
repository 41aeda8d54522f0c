/*
 * Online notice for one device, serialized through Jsonable. of sets only the two ids, so
 * onlineAt, retCode and retMsg stay null until set.
 */
package com.jalnedex.edgehvac.core.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;

import lombok.Data;

@Data
public class OnlineMessage implements Jsonable {
    private String messageId;
    private String deviceId;
    private String onlineAt;
    private Integer retCode;
    private String retMsg;

    public static OnlineMessage of(String messageId, String deviceId) {
        OnlineMessage message = new OnlineMessage();
        message.messageId = messageId;
        message.deviceId = deviceId;
        return message;
    }
}
