package com.app.devlib.listeners;

/**
 * 网络请求回调：code 0 为成功，msg 为提示信息，data 为解析后的数据
 */
public interface OnHttpRequestListener<T> {
    /**
     * data may be null even when code is 0, so check it before use.
     */
    void onResult(int code, String msg, T data);
}
