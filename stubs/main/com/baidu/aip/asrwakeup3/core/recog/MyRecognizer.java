// Stand-in for the Baidu speech SDK wrapper (com.baidu.aip.asrwakeup3.core, not served): the recogniser.
// A started recogniser gets what a run speaks (MyWakeup.hear) as its final result; when none was started, the words are dropped.
package com.baidu.aip.asrwakeup3.core.recog;

import android.content.Context;

import com.baidu.aip.asrwakeup3.core.recog.listener.MessageStatusRecogListener;

import java.util.Map;

public class MyRecognizer {
    private static MyRecognizer current;
    private final MessageStatusRecogListener listener;
    private boolean started;

    public MyRecognizer(Context context, MessageStatusRecogListener listener) {
        this.listener = listener;
        current = this;
    }

    /**
     * Ignores params; the Baidu wrapper sends them to the SDK to start.
     */
    public void start(Map<String, Object> params) {
        started = true;
    }

    public void cancel() {
        started = false;
    }

    public void release() {
        started = false;
        if (current == this) {
            current = null;
        }
    }

    public static void hear(String words) {
        MyRecognizer r = current;
        if (r != null && r.started) {
            r.started = false;
            r.listener.onAsrFinalResult(new String[]{words}, new RecogResult());
        }
    }
}
