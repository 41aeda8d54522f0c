package com.jalnedex.edgehvac.core.server.mqtt;

/**
 * The edge's MQTT topics: edge/&lt;edgeId&gt;/&lt;suffix&gt;. The last three are the commands the edge
 * subscribes; the others are what it publishes.
 */
public enum TopicType {
    ONLINE("online"),
    OFFLINE("offline"),
    PROPERTIES_REPORT("properties/report"),
    PROPERTIES_WRITE_REPLY("properties/write/reply"),
    SYSTEMSTATE_SYNC("systemstate/sync"),
    OTHERS_REPLY("others/reply"),
    STAGE("stage"),
    RULE_UPLOAD("rule/upload"),
    CONNECTED("connected"),
    DISCONNECTED("disconnected"),
    SYSTEMSTATE_SET("systemstate/set"),
    PROPERTIES_WRITE("properties/write"),
    OTHERS_SET("others/set");

    /**
     * Only the types listed here are subscribed. A new command suffix must be added here too.
     */
    public static final TopicType[] COMMANDS = {SYSTEMSTATE_SET, PROPERTIES_WRITE, OTHERS_SET};

    private final String suffix;

    TopicType(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }

    public String topic(String edgeId) {
        return "edge/" + edgeId + "/" + suffix;
    }

    /** The type of an edge/&lt;edgeId&gt;/&lt;suffix&gt; topic, or null for any other topic. */
    public static TopicType fromTopic(String topic) {
        // The limit of 3 keeps slashes in the suffix: "edge/e1/properties/write" splits into
        // "edge", "e1" and "properties/write".
        String[] parts = topic.split("/", 3);
        if (parts.length == 3 && parts[0].equals("edge")) {
            for (TopicType type : values()) {
                // This needs an exact match against every type, published ones included.
                if (type.suffix.equals(parts[2])) {
                    return type;
                }
            }
        }
        return null;
    }

    /** The edgeId part of an edge/&lt;edgeId&gt;/&lt;suffix&gt; topic. */
    public static String edgeIdOf(String topic) {
        // The topic must contain a '/', which fromTopic has already ensured for the topics passed
        // here.
        return topic.split("/", 3)[1];
    }
}
