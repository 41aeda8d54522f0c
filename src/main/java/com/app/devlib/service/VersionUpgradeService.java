/*
 * Downloads the file named by the start Intent's "url" extra on a background thread into
 * upgrade.apk under the app's files directory. When the download fails, it deletes the partial
 * file. It stops itself once the attempt ends.
 */
package com.app.devlib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elvishew.xlog.XLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 下载新版本安装包（extra "url"）到应用文件目录的 upgrade.apk
 */
public class VersionUpgradeService extends Service {
    public static final String APK_NAME = "upgrade.apk";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra("url");
        // The network read runs off the main thread because Android forbids network I/O on the
        // main thread.
        new Thread(() -> {
            File apk = new File(getFilesDir(), APK_NAME);
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                XLog.i("upgrade downloaded->" + apk);
            } catch (Exception e) {
                XLog.e("upgrade download failure, url->" + url, e);
                // Removes a half-written upgrade.apk so that a failed download never leaves a
                // truncated package behind.
                apk.delete();
            }
            // Stops the service only if no later start request arrived, so a newer download
            // started meanwhile keeps running.
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
