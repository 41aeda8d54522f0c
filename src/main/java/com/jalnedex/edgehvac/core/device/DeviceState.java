/*
 * Connection state of a device; a new Device starts ONLINE.
 */
package com.jalnedex.edgehvac.core.device;

public enum DeviceState {
    ONLINE, OFFLINE
}
