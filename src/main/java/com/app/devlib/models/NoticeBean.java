package com.app.devlib.models;

/** 通知 */
public class NoticeBean {
    public String id, title, content, createTime;
}
