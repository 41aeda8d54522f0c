/*
 * Sends GET and POST requests through one lazily built Retrofit client whose interceptor adds the
 * saved token as Authorization. enqueue turns every outcome into a code, msg and data triple: code
 * is the HTTP status on an HTTP error, the body's "code" on success, and -1 on a network or parse
 * failure. deliver then posts that triple to the listener on the main thread. get and post both
 * pass through api, which builds the client on first use with Urls.url_server.
 */
package com.app.devlib.util.retrofit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Urls;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * 网络请求：Retrofit + OkHttp，应答 {"code","msg","data"}，data 用 Gson 解析。
 * 回调总在主线程；网络失败 code=-1，msg 为异常信息。请求头 Authorization 带登录 token。
 */
public class ApiRequest {
    /**
     * Login credentials kept in memory; MqttBiz.open copies them into MqttService, using an empty
     * password when this is null.
     */
    public static String username;
    public static String password;

    private static final ApiRequest instance = new ApiRequest();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Shared, public Gson used to serialize POST bodies and parse response data.
     */
    public final Gson gson = new Gson();
    private Context context;
    private Api api;

    /**
     * A raw ResponseBody is returned so that enqueue can parse the wrapper and the typed data
     * itself.
     */
    interface Api {
        @GET
        Call<ResponseBody> get(@Url String url, @QueryMap Map<String, Object> query);

        @POST
        Call<ResponseBody> post(@Url String url, @Body RequestBody body);
    }

    public static ApiRequest getInstace() {
        return instance;
    }

    /**
     * Rebuilds the client and API proxy. Calling it again with a different baseUrl switches all
     * later requests.
     */
    public synchronized void init(Context context, String baseUrl) {
        this.context = context.getApplicationContext();
        // The token is read from preferences on every request, so a token saved after login
        // applies without re-init. A missing token sends an empty header.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            String token = SharedPrefUtils.obtainData(this.context, "token", null);
            return chain.proceed(chain.request().newBuilder().header("Authorization", token == null ? "" : token).build());
        }).build();
        api = new Retrofit.Builder().baseUrl(baseUrl).client(client).build().create(Api.class);
    }

    private synchronized Api api(Context context) {
        // First use without an explicit init builds the client against Urls.url_server.
        if (api == null) init(context, Urls.url_server);
        // Always keeps the application context, so the interceptor does not hold an Activity.
        if (context != null) this.context = context.getApplicationContext();
        return api;
    }

    /** 键值对参数，值为 null 的不带 */
    public static Map<String, Object> params(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    public <T> void get(Context context, String url, Map<String, Object> query, Type type, OnHttpRequestListener<T> listener) {
        // A null query is sent as an empty map.
        enqueue(api(context).get(url, query == null ? params() : query), type, listener);
    }

    /** body 为 String 时原样发送，否则转成 JSON；type 为 null 时成功的应答体原样放在 msg 里 */
    public <T> void post(Context context, String url, Object body, Type type, OnHttpRequestListener<T> listener) {
        // A null body is sent as "{}", and a String is assumed to be JSON already.
        String json = body instanceof String ? (String) body : gson.toJson(body == null ? params() : body);
        enqueue(api(context).post(url, RequestBody.create(json, JSON)), type, listener);
    }

    private <T> void enqueue(Call<ResponseBody> call, Type type, OnHttpRequestListener<T> listener) {
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int code;
                String msg;
                T data = null;
                try {
                    // On an HTTP error, code is the HTTP status, such as 404, and msg is its
                    // reason phrase. The body is not read.
                    if (!response.isSuccessful()) {
                        code = response.code();
                        msg = response.message();
                    } else if (type == null) {
                        code = 0;
                        // With no type, any 2xx response is reported as code 0 with the raw body
                        // text.
                        msg = response.body().string();
                    } else {
                        JsonObject o = JsonParser.parseString(response.body().string()).getAsJsonObject();
                        // A body that is not a JSON object, or lacks "code", throws. The catch
                        // below turns it into -1.
                        code = o.get("code").getAsInt();
                        msg = o.has("msg") && !o.get("msg").isJsonNull() ? o.get("msg").getAsString() : null;
                        JsonElement d = o.get("data");
                        // data is parsed only when code is 0 and "data" is present and not null. A
                        // non-zero code arrives with null data.
                        if (code == 0 && d != null && !d.isJsonNull()) data = gson.fromJson(d, type);
                    }
                } catch (Exception e) {
                    // A parse failure reports -1 like a network failure, with the exception's
                    // message or "null".
                    code = -1;
                    msg = String.valueOf(e.getMessage());
                }
                deliver(listener, code, msg, data);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                deliver(listener, -1, String.valueOf(t.getMessage()), null);
            }
        });
    }

    private static <T> void deliver(OnHttpRequestListener<T> listener, int code, String msg, T data) {
        // A null listener drops the result. Otherwise the callback always runs on the main looper,
        // after the current main-thread work.
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onResult(code, msg, data));
    }
}
