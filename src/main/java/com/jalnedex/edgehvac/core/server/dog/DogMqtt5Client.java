package com.jalnedex.edgehvac.core.server.dog;

import com.jalnedex.edgehvac.core.server.mqtt.Mqtt5Client;

/**
 * The watchdog's second connection to the cloud, with its own client id and credentials; it
 * behaves as Mqtt5Client and shares its command subscriptions.
 */
public class DogMqtt5Client extends Mqtt5Client {

    /**
     * This is an instance separate from Mqtt5Client's, with its own connection, settings and
     * resendSet.
     */
    private static final DogMqtt5Client INSTANCE = new DogMqtt5Client();

    public static DogMqtt5Client getInstance() {
        return INSTANCE;
    }
}
