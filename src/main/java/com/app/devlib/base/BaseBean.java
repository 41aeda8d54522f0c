package com.app.devlib.base;

import java.io.Serializable;

/**
 * 数据实体基类
 */
public class BaseBean implements Serializable {
}
