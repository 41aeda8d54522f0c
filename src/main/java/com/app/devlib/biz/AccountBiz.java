/*
 * Wraps the account endpoints as static calls on the shared request client, each handing the
 * caller's listener the parsed reply. Only login does local work of its own: it stores the session
 * before the caller hears the result.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AccountBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Urls;
import com.google.gson.JsonObject;

import static com.app.devlib.util.retrofit.ApiRequest.getInstace;
import static com.app.devlib.util.retrofit.ApiRequest.params;

/** 账号相关请求 */
public class AccountBiz {

    /** 登录成功时保存 token 与到期时间 expire（毫秒） */
    public static void login(Context context, String username, String password, OnHttpRequestListener<Object> listener) {
        // The wrapping listener stores token and expire only when code is 0 and a body came back,
        // then forwards the same result in every case, so callers also see failures; the caller
        // gets the raw JsonObject as data.
        getInstace().post(context, Urls.account_login, params("username", username, "password", password), JsonObject.class,
                (OnHttpRequestListener<JsonObject>) (code, msg, data) -> {
                    if (code == 0 && data != null) {
                        SharedPrefUtils.saveData(context, "token", data.get("token").getAsString());
                        SharedPrefUtils.saveLongData(context, "expire", data.get("expire").getAsLong());
                    }
                    listener.onResult(code, msg, data);
                });
    }

    public static void logout(Context context, OnHttpRequestListener<Object> listener) {
        // Only calls the server; stored token and expire are not touched here, and
        // SystemBiz.exitLogin is what clears them.
        getInstace().post(context, Urls.exit_login, null, Object.class, listener);
    }

    public static void getUserInfo(Context context, OnHttpRequestListener<AccountBean> listener) {
        getInstace().get(context, Urls.user_info, null, AccountBean.class, listener);
    }

    public static void updateUserInfo(Context context, String nickname, OnHttpRequestListener<Object> listener) {
        getInstace().post(context, Urls.update_userinfo, params("userNickname", nickname), Object.class, listener);
    }

    public static void commitFeedback(Context context, String uuid, String content, OnHttpRequestListener<Object> listener) {
        getInstace().post(context, Urls.commit_feedback, params("uuid", uuid, "content", content), Object.class, listener);
    }

    public static void updatePassword(Context context, String oldPwd, String newPwd, OnHttpRequestListener<Object> listener) {
        getInstace().post(context, Urls.update_password, params("oldPwd", oldPwd, "newPwd", newPwd), Object.class, listener);
    }
}
