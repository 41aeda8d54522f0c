/*
 * Requests for app-wide data (launch config, version, theme logo), a raw chat-completions POST
 * whose body the caller builds, and the local sign-out that clears the stored session and starts
 * over at a login screen.
 */
package com.app.devlib.biz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AppConfigBean;
import com.app.devlib.models.AppVersionBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Urls;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import static com.app.devlib.util.retrofit.ApiRequest.getInstace;
import static com.app.devlib.util.retrofit.ApiRequest.params;

/** 系统相关请求 */
public class SystemBiz {
    /** 深度搜索（chat completions）地址 */
    public static final String chat_url = System.getProperty("ral.chat.url", "https://openrouter.ai/api/v1/chat/completions");

    /** 失败时也回调（data 为 null） */
    public static void getAppConfig(Context context, OnHttpRequestListener<AppConfigBean> listener) {
        getInstace().get(context, Urls.app_launch, null, AppConfigBean.class, listener);
    }

    public static void appVersion(Context context, OnHttpRequestListener<AppVersionBean> listener) {
        getInstace().get(context, Urls.app_version, null, AppVersionBean.class, listener);
    }

    /** 成功时 code 为 0，应答体原样放在 msg */
    public static void searchWithDeepSeek(Context context, JSONObject body, OnHttpRequestListener<Object> listener) {
        // The body goes as a JSON string with no result type, so nothing is parsed; the endpoint
        // is chat_url, which a JVM system property can override.
        getInstace().post(context, chat_url, body.toString(), null, listener);
    }

    /** 最新主题：保存 logo 地址到 appLogo */
    public static void getAppTheme(Context context, String boxNo) {
        // No caller listener: the reply only serves to store the logo, so a failure or a missing
        // logo leaves the stored appLogo unchanged.
        getInstace().get(context, Urls.app_theme, params("edgeNo", boxNo), JsonObject.class, (OnHttpRequestListener<JsonObject>) (code, msg, data) -> {
            // Each check guards the next: the field must exist and be a primitive before
            // getAsString is called, and an empty string is not saved.
            if (data != null && data.has("logo") && data.get("logo").isJsonPrimitive() && !TextUtils.isEmpty(data.get("logo").getAsString())) {
                SharedPrefUtils.saveData(context, "appLogo", data.get("logo").getAsString());
            }
        });
    }

    /** 本地退出登录：清除 token、expire、自动登录，打开登录页 */
    public static void exitLogin(Activity activity, Class<?> loginActivity) {
        // Cleared before the login screen starts, so anything it reads from storage finds no
        // session.
        SharedPrefUtils.saveData(activity, "token", null);
        SharedPrefUtils.saveLongData(activity, "expire", 0);
        SharedPrefUtils.saveBooleanData(activity, "auto_login", false);
        // CLEAR_TASK with NEW_TASK removes every activity of the current task and leaves the login
        // screen as its only one; finish then ends this activity too.
        activity.startActivity(new Intent(activity, loginActivity).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        activity.finish();
    }
}
