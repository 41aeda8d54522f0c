// Stand-in for the Baidu speech SDK wrapper (com.baidu.aip.asrwakeup3.core, not served): the recogniser's listener.
package com.baidu.aip.asrwakeup3.core.recog.listener;

import android.os.Handler;

import com.baidu.aip.asrwakeup3.core.recog.RecogResult;

public class MessageStatusRecogListener {
    protected Handler handler;

    public MessageStatusRecogListener(Handler handler) {
        this.handler = handler;
    }

    public void onAsrFinalResult(String[] results, RecogResult recogResult) {
    }

    public void onAsrFinishError(int errorCode, int subErrorCode, String errorMessage, RecogResult recogResult) {
    }
}
