/*
 * A JSON-serialisable result record carrying a software type, a type and subtype, and a return
 * code with its message. Lombok's @Data supplies getters, setters, equals, hashCode and toString.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;
import com.jalnedex.edgehvac.hvac.common.SystemInfo;
import lombok.Data;

@Data
public class SystemStageMessage implements Jsonable {

    private String softwareType;
    private String type;
    private String subType;
    private Integer retCode;
    private String retMsg;
    private String version;

    public static SystemStageMessage of(String softwareType,String type, String subType, Integer retCode, String retMsg) {
        SystemStageMessage systemStageMessage = new SystemStageMessage();
        systemStageMessage.softwareType = softwareType;
        systemStageMessage.type = type;
        systemStageMessage.subType = subType;
        systemStageMessage.retCode = retCode;
        systemStageMessage.retMsg = retMsg;
        // version is not a parameter of of, so each message takes SystemInfo.SOFTWAREVERSION,
        // though setVersion can still overwrite it.
        systemStageMessage.version = SystemInfo.SOFTWAREVERSION;
        return systemStageMessage;
    }
}
