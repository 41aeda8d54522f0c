/*
 * Event identified only by its title string; setTitle returns the event, so it can be built and
 * posted in one expression.
 */
package com.app.devlib.event;

/**
 * 字符串事件，title 区分事件类型
 */
public class StringEvent {
    /** 重新连接（切换盒子后刷新数据） */
    public static final String RECONNECT = "reconnect";

    private String title;

    public StringEvent setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }
}
