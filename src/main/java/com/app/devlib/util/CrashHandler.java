/*
 * Sets itself as the process-wide default uncaught-exception handler. On each crash it writes the
 * stack trace and a timestamp line to a file on external storage, then passes the exception to the
 * handler that was installed before it. init must run before a crash can be caught, because
 * uncaughtException forwards to the handler saved there.
 */
package com.app.devlib.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并记录错误日志.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    Thread.UncaughtExceptionHandler mDefaultHandler;//系统默认的UncaughtException处理类
    Context context;

    /**
     * 获取CrashHandler实例 ,单例模式
     */
    public static CrashHandler getInstance() {
        // The holder class is initialized on the first call, so every caller shares one lazily
        // created instance.
        return MyCrashHandlerInstance.instance;
    }

    /**
     * 初始化
     */
    public void init(Context ctx) {
        context = ctx;
        // The previous handler is kept so the process still ends the usual way after the log is
        // written.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 当UncaughtException发生时会转入该重写的方法来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // The trace is built in memory first so it can be written to the file as one block.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        pw.close();
        saveLog(sw.toString());
        //交给系统默认的异常处理器去结束程序
        mDefaultHandler.uncaughtException(thread, ex);
    }

    public void saveLog(String message) {
        // Appends to one fixed file under external storage. An existing file is never truncated,
        // so entries build up across crashes.
        File file = new File(Environment.getExternalStorageDirectory() + "/ralpad_crash.txt");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
            writer.write(message);
            writer.newLine();
            // Each entry ends with a separator line stamped with the current time in yyyy-MM-dd
            // HH:mm:ss form.
            writer.write("**************************" + Utils.changeTimestamp2Date(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss") + "*****************************");
            writer.newLine();
        } catch (Exception e) {
            // Write failures are only printed, so the exception still goes on to the previous
            // handler.
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private static final class MyCrashHandlerInstance {
        private static CrashHandler instance = new CrashHandler();
    }
}
