// Stand-in for the Baidu speech SDK wrapper (com.baidu.aip.asrwakeup3.core, not served). It cannot hear:
// MyWakeup.hear(words) lets a run speak. The wake word (the text of the "kws-file" asset) wakes a started
// wakeup; any other words go to the recogniser (MyRecognizer.hear).
package com.baidu.aip.asrwakeup3.core.wakeup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.aip.asrwakeup3.core.recog.MyRecognizer;
import com.baidu.aip.asrwakeup3.core.wakeup.listener.RecogWakeupListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class MyWakeup {
    private static MyWakeup running;
    private final Context context;
    private RecogWakeupListener listener;
    private String wakeWord;

    public MyWakeup(Context context, RecogWakeupListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setEventListener(RecogWakeupListener listener) {
        this.listener = listener;
    }

    /** Reads the wake word from the "kws-file" (assets:///NAME) and listens for it. */
    public void start(Map<String, Object> params) {
        String file = String.valueOf(params.get("kws-file")).replace("assets:///", "");
        try (InputStream in = context.getAssets().open(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            wakeWord = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new IllegalStateException("kws-file not readable: " + file, e);
        }
        running = this;
    }

    public void release() {
        if (running == this) {
            running = null;
        }
    }

    /** A run speaks words near the panel; the callbacks arrive on the main thread. */
    public static void hear(String words) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (running != null && words.equals(running.wakeWord)) {
                running.listener.onSuccess(words);
            } else {
                MyRecognizer.hear(words);
            }
        });
    }
}
