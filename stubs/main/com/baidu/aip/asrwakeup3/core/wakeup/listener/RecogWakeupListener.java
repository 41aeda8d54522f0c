// Stand-in for the Baidu speech SDK wrapper (com.baidu.aip.asrwakeup3.core, not served): tells the handler of a wake word.
package com.baidu.aip.asrwakeup3.core.wakeup.listener;

import android.os.Handler;

public class RecogWakeupListener {
    /** IStatus.STATUS_WAKEUP_SUCCESS */
    public static final int STATUS_WAKEUP_SUCCESS = 7001;
    private final Handler handler;

    public RecogWakeupListener(Handler handler) {
        this.handler = handler;
    }

    public void onSuccess(String word) {
        handler.sendMessage(handler.obtainMessage(STATUS_WAKEUP_SUCCESS, word));
    }
}
