package com.jalnedex.edgehvac.core.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;

import lombok.Data;

/**
 * A device is not online; retCode and retMsg carry its error code and detail.
 */
@Data
public class OfflineMessage implements Jsonable {
    private String messageId;
    private String deviceId;
    private String offlineAt;
    private Integer retCode;
    private String retMsg;

    /**
     * offlineAt, retCode and retMsg stay null until set. The shared mapper writes them as null.
     */
    public static OfflineMessage of(String messageId, String deviceId) {
        OfflineMessage message = new OfflineMessage();
        message.messageId = messageId;
        message.deviceId = deviceId;
        return message;
    }
}
