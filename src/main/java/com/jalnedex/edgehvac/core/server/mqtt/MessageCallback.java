package com.jalnedex.edgehvac.core.server.mqtt;

/**
 * Receives the command topics (SYSTEMSTATE_SET, PROPERTIES_WRITE, OTHERS_SET) a client subscribes.
 */
public interface MessageCallback {
    /**
     * edgeId is taken from the topic itself. Exceptions thrown here are logged by the client and
     * go no further.
     */
    void onMessage(TopicType type, String edgeId, String payload);
}
