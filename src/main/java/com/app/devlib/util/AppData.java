package com.app.devlib.util;

import com.app.devlib.models.AppConfigBean;

/**
 * 应用运行期共享数据
 */
public class AppData {
    /** 启动时获取的应用配置（关于我们、帮助、功能介绍地址） */
    public static AppConfigBean.AppConf appConf;
}
