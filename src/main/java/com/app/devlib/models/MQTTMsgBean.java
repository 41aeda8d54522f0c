/*
 * Parsed MQTT message, with a property map for device updates and a nested content block for
 * system-level fields.
 */
package com.app.devlib.models;

import com.google.gson.internal.LinkedTreeMap;

import java.util.List;
import java.util.Map;

/** MQTT消息，topic 取自消息主题 */
public class MQTTMsgBean {
    public String topic;
    public String deviceId;
    public Map<String, Object> properties;
    public String type;
    public Content content;

    public static class Content {
        public boolean systemSwitch;
        public String mode;
        public String scene;
        public String fanSpeed;
        public boolean enable;
        /**
         * LinkedTreeMap is Gson's own map type for untyped JSON objects, so each entry stays a
         * key-value map.
         */
        public List<LinkedTreeMap<String, Object>> list;
        public String deviceId;
    }
}
