/*
 * Launch screen that sizes two images from the screen width, loads the app config, then either
 * logs in with saved credentials or opens the login or main screen. The skip text can leave early,
 * and a one-shot flag lets only the first of the skip tap or the async login result open a screen.
 */
package com.app.ral;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.util.AppData;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.devlib.util.retrofit.TokenUtils;
import com.app.ral.login.LoginActivity;

/*******************************************************
 * 应用程序欢迎界面 App Welcome
 *******************************************************/
public class Welcome extends BaseActivity {
    /**
     * Set by the first goHome call, so a later call (such as a login callback arriving after a
     * skip tap) opens nothing more.
     */
    private boolean isRedirect;
    private TextView pass_tv;

    @Override
    public int getContentView() {
        return R.layout.welcome;
    }

    @Override
    public void initViews() {
        App.getScreenSize(this);
        pass_tv = findViewById(R.id.pass_tv);

        ImageView top_img = findViewById(R.id.top_img);
        ImageView bottom_img = findViewById(R.id.bottom_img);
        //根据屏幕适配图片大小
        top_img.getLayoutParams().height = App.width*610/1920;
        bottom_img.getLayoutParams().width = App.width*373/1920;
        // Keeps the bottom image at a 139:373 aspect, so its width must be set first.
        bottom_img.getLayoutParams().height = bottom_img.getLayoutParams().width*139/373;
    }

    @Override
    public void initListeners() {
        pass_tv.setOnClickListener(v -> goHome(false));
    }

    @Override
    public void initDatas() {
        ApiRequest.getInstace().init(getApplicationContext(), "https://app.example/");
        // Auto-login runs whether or not config came back; a null result only leaves
        // AppData.appConf unchanged.
        SystemBiz.getAppConfig(this, (status, msg, data) -> {
            if (data != null) AppData.appConf = data.appConf;
            checkAutoLogin();
        });
    }

    //自动登录
    private void checkAutoLogin() {
        // Auto-login needs the auto_login flag on and switch_serial off; otherwise, or when the
        // saved name or password is empty, the login screen opens.
        if (SharedPrefUtils.obtainBooleanData(this, "auto_login", false) && !SharedPrefUtils.obtainBooleanData(getApplicationContext(),"switch_serial",false)) {
            String username = SharedPrefUtils.obtainData(this, "username", null);
            String password = SharedPrefUtils.obtainData(this, "password", null);
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                ApiRequest.username = username;
                ApiRequest.password = password;
                AccountBiz.login(this, username, password, (status, msg, data) ->
                        goHome(status != 0));
                return;
            }
        }
        goHome(true);
    }

    private void goHome(boolean isLogin) {
        if (!isRedirect) {
            int hour = TokenUtils.checkIsExpire(SharedPrefUtils.obtainLongData(getApplicationContext(), "expire", 0));
            isRedirect = true;
            // The login screen opens when asked for or when checkIsExpire on the stored expire
            // value gives under 1; otherwise the main screen opens.
            boolean isLoginExpire = isLogin || hour < 1;
            openActivity(new Intent(this, isLoginExpire ? LoginActivity.class : MainActivity.class), true);
        }
    }

}
