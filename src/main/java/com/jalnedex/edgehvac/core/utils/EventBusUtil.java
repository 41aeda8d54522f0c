package com.jalnedex.edgehvac.core.utils;

import com.google.common.eventbus.EventBus;

/**
 * The edge's one synchronous event bus: post delivers to the @Subscribe handlers on the posting
 * thread before it returns.
 */
public class EventBusUtil {

    /**
     * Guava logs an exception from a handler instead of rethrowing it to post().
     */
    private static final EventBus BUS = new EventBus("edgehvac");

    public static void register(Object subscriber) {
        BUS.register(subscriber);
    }

    /**
     * Guava throws IllegalArgumentException for a subscriber that is not registered.
     */
    public static void unregister(Object subscriber) {
        BUS.unregister(subscriber);
    }

    public static void post(Object event) {
        BUS.post(event);
    }
}
