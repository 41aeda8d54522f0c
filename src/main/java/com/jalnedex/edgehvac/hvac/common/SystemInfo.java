/*
 * Constants naming this software and its release; both message classes stamp their messages with
 * SOFTWAREVERSION.
 */
package com.jalnedex.edgehvac.hvac.common;

public class SystemInfo {
    public static final String SOFTWARETYPE = "EdgeHVAC";
    public static final String SOFTWAREVERSION = "1.4.0-release";
}
