/*
 * Holds the server endpoint addresses as string constants. Most constants join the base address
 * url_server with a path, so "system/passport/login" becomes the base followed by that path. The
 * base comes from the JVM system property ral.server.url, with a built-in fallback when the
 * property is unset. The joining runs once during class initialization, so setting the property
 * after Urls is first used changes nothing. Paths are appended with no separator, so the base must
 * end in a slash. change_control is the only address built on url_mqtt_server instead.
 */
package com.app.devlib.util;

/**
 * 请求地址的集合
 */
public class Urls {

    //请求服务器的基地址
    public static final String url_server = System.getProperty("ral.server.url", "https://app.iot-service.example/");
    /**
     * Base for the bridge that publishes control messages over MQTT. Unlike url_server it is fixed
     * and no system property can override it, and change_control is the only constant built on it.
     * Its trailing slash keeps "publish/control" a separate path segment.
     */
    public static final String url_mqtt_server = "https://mqtt-bridge.example/api/";

    /**
     * 登录
     */
    public final static String account_login = url_server + "system/passport/login";
    /**
     * 退出登录
     */
    public final static String exit_login = url_server + "system/passport/loginOut";

    /**
     * 获取用户信息
     */
    public final static String user_info = url_server + "system/user/profile";

    /**
     * 更新用户信息
     */
    public final static String update_userinfo = url_server + "system/user/edit";

    /**
     * 修改用户头像
     */
    public final static String update_user_avatar = url_server + "system/user/avatar";

    /**
     * 忘记密码
     */
    public final static String forget_password = url_server + "passport/getbackPwd";
    /**
     * Same path as forget_password, so both names reach one endpoint. smartHome_deviceGroups and
     * area_group_list likewise share the path "system/smartHome/deviceGroups". change_mode and
     * set_mode point to different paths despite their similar descriptions.
     */
    public final static String find_password = url_server + "passport/getbackPwd";
    /**
     * 修改密码
     */
    public final static String update_password = url_server + "system/user/updatePwd";
    /**
     * 用户反馈信息
     */
    public final static String commit_feedback = url_server + "system/app/feedback";

    /**
     * 设置系统开关
     */
    public final static String change_system_switch = url_server + "system/business/changeSwitch";

    /**
     * 设置模式
     */
    public final static String change_mode = url_server + "system/business/changeMode";

    /**
     * 设置场景
     */
    public final static String change_scene = url_server + "system/business/changeScene";

    /**
     * 设置风速
     */
    public final static String change_wind_speed = url_server + "system/business/changeWindSpeed";

    /**
     * 获取房间设备信息
     */
    public final static String room_info = url_server + "system/smartHome/getInfo";

    /**
     * 获取房间列表
     */
    public final static String smartHome_deviceGroups = url_server + "system/smartHome/deviceGroups";

    /**
     * 获取设备列表
     */
    public final static String area_group_list = url_server + "system/smartHome/deviceGroups";

    /**
     * 获取运行参数配置
     */
    public final static String runtime = url_server + "system/config/runtime";
    /**
     * 设置模式
     */
    public final static String set_mode = url_server + "system/writeProperties/modeSet";
    /**
     * 获取设备温度记录
     */
    public final static String area_temp_logs = url_server + "system/smartHome/tempTrend";
    /**
     * 设置温度
     */
    public final static String set_temp = url_server + "system/writeProperties/tempSet";

    /**
     * 设置设备开关
     */
    public final static String set_power = url_server + "system/writeProperties/powerSet";

    /**
     * 获取设备指令
     */
    public final static String device_commands = url_server + "system/smartHome/commands";
    /**
     * 获取设备状态
     */
    public final static String device_status = url_server + "system/smartHome/getStatus";

    /**
     * 获取设备骨架信息
     */
    public final static String device_iot_info = url_server + "system/smartHome/getSkeleton";

    /**
     * 获取中控面板列表
     */
    public final static String box_list = url_server + "system/home/listEdge";

    /**
     * 获取首页信息
     */
    public final static String home_info = url_server + "home/getInfo";

    /**
     * 获取App版本
     */
    public final static String app_version = url_server + "system/launch/appVersion";
    /**
     * 获取启动配置
     */
    public final static String app_launch = url_server + "system/launch/appConfig";

    /**
     * 获取天气信息
     */
    public final static String home_weather = url_server + "system/home/cityWeather";

    /**
     * 获取系统状态
     */
    public final static String system_state = url_server + "system/home/systemState";

    /**
     * 获取能耗历史
     */
    public final static String energy_monitor = url_server + "system/home/getElecRecord";

    /**
     * 获取设备通知列表
     */
    public final static String notice_list = url_server + "system/home/listNotice";

    /**
     * 获取系统信息
     */
    public final static String system_info = url_server + "system/home/systemInfo";

    /**
     * 获取今日用电记录
     */
    public final static String elec_history = url_server + "system/home/todayElecLogs";

    /**
     * 发送验证码
     */
    public final static String sms = url_server + "sms/getSms";
    /**
     * 获取主页banner图
     */
    public final static String page_banner = url_server + "home/getBanners";

    /**
     * 刷新Token
     */
    public final static String refresh_token = url_server + "system/passport/refreshToken";
    /**
     * 获取问题列表
     */
    public final static String app_questions = url_server + "content/question";

    /**
     * 获取最新的主题
     */
    public final static String app_theme = url_server + "system/home/getLastTheme";

    /**
     * 上传日志
     */
    public final static String upload_startup_history = url_server + "app/postLog";

    /**
     * 上传图片
     */
    public final static String upload_file = url_server + "upload/image";

    /**
     * 上传系统图片
     */
    public final static String upload_image = url_server + "system/app/upImg";

    /**
     * 特斯拉控制协议
     */
    public final static String tesla_protocol = url_server + "system/writeProperties/teslaProtocol";

    /**
     * 控制mqtt消息发送(页面控制数据进行发送)
     */
    public final static String change_control = url_mqtt_server + "publish/control";

}
