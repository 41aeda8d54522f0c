package com.jalnedex.edgehvac.hvac.common.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Map;

/**
 * Rule-engine upload (e.g. the freeze-protection alarm), published on rule/upload.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RuleEngineUploadMessage extends BaseMessage implements Jsonable {
    private String type;
    private String subType;
    /**
     * Unlike OthersMessageReply there is no default here; content stays null until it is set.
     */
    private Map<String, Object> content;
}
