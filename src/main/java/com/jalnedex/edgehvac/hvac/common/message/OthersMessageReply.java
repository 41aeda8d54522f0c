/*
 * Carries a reply or upload on the others/reply topic. It takes the id and timestamp from
 * BaseMessage and adds a return code and message, a type and subType pair, and a content map. The
 * of factory fills every field in one call.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.HashMap;
import java.util.Map;

/**
 * Reply or upload on the others/reply topic: type/subType name it, content carries the data.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OthersMessageReply extends BaseMessage implements Jsonable {
    private Integer retCode;
    private String retMsg;
    private String type;
    private String subType;
    private Map<String, Object> content = new HashMap<>();

    public static OthersMessageReply of(String messageId, String timestamp, Integer retCode, String retMsg, String type, String subType, HashMap<String, Object> content) {
        OthersMessageReply reply = new OthersMessageReply();
        reply.messageId = messageId;
        reply.timestamp = timestamp;
        reply.retCode = retCode;
        reply.retMsg = retMsg;
        reply.type = type;
        reply.subType = subType;
        // The given map replaces the default empty one, so passing null leaves content null rather
        // than empty.
        reply.content = content;
        return reply;
    }
}
