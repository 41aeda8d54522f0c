/*
 * Profile fields filled from the user-info reply, one public field per JSON key.
 */
package com.app.devlib.models;

/** 用户信息 */
public class AccountBean {
    public String avatar;
    public String userNickname;
    public String userName;
    public String uuid;
}
