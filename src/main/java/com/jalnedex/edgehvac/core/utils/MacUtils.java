/*
 * Looks up a network interface by name and hex-encodes its hardware address. An unknown interface,
 * an empty address or a SocketException all give null.
 */
package com.jalnedex.edgehvac.core.utils;

import java.net.NetworkInterface;
import java.net.SocketException;

public class MacUtils {

    /** The interface's MAC as upper-case hex without separators, or null when it has none. */
    public static String getMacAddress(String ifName) {
        try {
            NetworkInterface ni = NetworkInterface.getByName(ifName);
            byte[] mac = ni == null ? null : ni.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // Two digits per byte, with signed bytes printed unsigned: 0x0A then 0xFF give
                // 0AFF.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (SocketException e) {
            return null;
        }
    }
}
