/*
 * One central panel from the box list; edgeNo is the number that every box request sends.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

/** 中控面板（边缘盒子） */
public class BoxBean extends BaseBean {
    public String edgeNo;
    public String name;
    /** 1 在线, 2 离线 */
    public int status;
}
