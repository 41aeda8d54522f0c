/*
 * Launch configuration; only the nested appConf carries the three page addresses.
 */
package com.app.devlib.models;

/** 启动配置 */
public class AppConfigBean {
    public AppConf appConf;

    public static class AppConf {
        public String aboutUsUrl, helpUrl, appIntroUrl;
    }
}
