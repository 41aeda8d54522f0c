/*
 * Sets up process-wide state when the application starts: reads the device id, turns on logging at
 * the most verbose level and installs the crash handler. It also keeps static screen dimensions
 * that the design-to-screen size conversion in BaseActivity reads.
 */
package com.app.devlib.app;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.app.devlib.util.CrashHandler;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;

/**
 * 应用入口：初始化日志、崩溃记录，保存设备标识和屏幕尺寸
 */
public class App extends Application {
    /** 设备标识（MQTT 客户端 id 使用） */
    public static String androidId;
    /** 当前选中的盒子编号（edgeNo） */
    public static String selectBoxDeviceNo;
    /** 屏幕宽高（像素），由 getScreenSize 设置 */
    public static int width, height;

    @Override
    public void onCreate() {
        super.onCreate();
        // Read once per process start; later code reads the static field instead of querying
        // settings again.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        XLog.init(LogLevel.ALL);
        // 同一进程只安装一次，否则默认处理器会指向自己
        if (Thread.getDefaultUncaughtExceptionHandler() != CrashHandler.getInstance()) {
            CrashHandler.getInstance().init(this);
        }
    }

    /**
     * 读取屏幕可用宽高
     */
    public static void getScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Until an Activity calls this, width and height stay 0, so every design-to-screen
        // conversion in BaseActivity returns 0.
        width = dm.widthPixels;
        height = dm.heightPixels;
    }
}
