/*
 * A system state report built by chaining fluent setters that each return this. messageId and
 * timestamp go to fields inherited from BaseMessage, and the rest go into the nested content
 * object.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;
import com.jalnedex.edgehvac.hvac.common.SystemInfo;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class SystemStateMessage extends BaseMessage implements Jsonable{

    /**
     * Created along with the message, so the content setters below never meet a null content
     * unless setContent(null) is called.
     */
    private System content = new System();

    public SystemStateMessage setSSMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    public SystemStateMessage setSSTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public SystemStateMessage setSystemSwitch(Boolean systemSwitch) {
        this.content.systemSwitch = systemSwitch;
        return this;
    }

    public SystemStateMessage setMode(String mode) {
        this.content.mode = mode;
        return this;
    }

    public SystemStateMessage setScene(String scene) {
        this.content.scene = scene;
        return this;
    }

    public SystemStateMessage setFanSpeed(String fanSpeed) {
        this.content.fanSpeed = fanSpeed;
        return this;
    }

    /**
     * Inside this file the simple name System means this class, so java.lang.System must be
     * written out in full.
     */
    @Data
    public static class System {
        public Boolean systemSwitch = false;
        public String mode;
        public String scene = "default";
        public String fanSpeed = "lowWind";
        /**
         * Filled once per System object, so each new SystemStateMessage looks up the IP address
         * when it is created.
         */
        public String ip = CommonUtils.getIpAddress();
        /**
         * Fixed to "hvac" here rather than SystemInfo.SOFTWARETYPE, while version does come from
         * SystemInfo.
         */
        public String softwareType = "hvac";
        public String version = SystemInfo.SOFTWAREVERSION;
    }
}
