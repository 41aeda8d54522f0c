/*
 * Holds the broker secret, ts, server URL and port read from the cloud's getMqttConfig data.
 */
package com.jalnedex.edgehvac.hvac.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Data;

/**
 * Broker settings from the cloud's getMqttConfig answer ("data").
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class MqttConfig {
    private String secret;
    private String ts;
    private String serverUrl;
    private Integer port;

    /**
     * Fields map by name; unknown ones are ignored and missing ones stay null.
     */
    public static MqttConfig fromJson(JsonNode data) {
        return new ObjectMapper().convertValue(data, MqttConfig.class);
    }
}
