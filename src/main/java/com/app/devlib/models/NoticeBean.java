/*
 * One entry of a notice list page.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

/** 通知 */
public class NoticeBean extends BaseBean {
    public String id, title, content, createTime;
}
