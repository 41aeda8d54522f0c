/*
 * Version check reply: a version number, its message and the download address.
 */
package com.app.devlib.models;

/** App版本 */
public class AppVersionBean {
    public int number;
    public String msg;
    public String downloadUrl;
}
