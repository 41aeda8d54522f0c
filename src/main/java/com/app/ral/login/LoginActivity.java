/*
 * Login screen that restores saved credentials and checkbox state from SharedPrefUtils, checks the
 * entered phone and password, and calls AccountBiz.login. On success it saves the save-password
 * and auto-login choices, plus the credentials when saving is on. It then copies the credentials
 * into ApiRequest's static fields and opens MainActivity. The forgot-password link shows a
 * RightDialogFragment whose fragment_path argument names CheckCodeActivity. Any ACTION_DOWN
 * outside the focused view hides the soft keyboard, and initDatas also opens ReallinksEventBus
 * with the device's first IPv4 address.
 */
package com.app.ral.login;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class LoginActivity extends BaseActivity {

    private ImageButton btn_showpwd;
    private EditText pwd_edittext, phone_edittext;
    private TextView save_pwd_tv, auto_login_tv, login_btn;

    /**
     * These flags live only in the UI. isSavePwd and isAutoLogin start from stored preferences but
     * are written back only after a successful login, so toggling them and leaving persists
     * nothing.
     */
    private boolean isShowPwd, isSavePwd, isAutoLogin;

    @Override
    public void initViews() {
        phone_edittext = findViewById(R.id.phone_edittext);
        pwd_edittext = findViewById(R.id.pwd_edittext);
        btn_showpwd = findViewById(R.id.btn_showpwd);
        save_pwd_tv = findViewById(R.id.save_pwd_tv);
        auto_login_tv = findViewById(R.id.auto_login_tv);
        login_btn = findViewById(R.id.login_btn);
        TextView title_tv = findViewById(R.id.title_tv);
        title_tv.setPadding(0, getViewWidth(80), 0, 0);
        View content_layout = findViewById(R.id.login_content);
        content_layout.getLayoutParams().width = getViewWidth(750);
    }

    @Override
    public void initDatas() {
        isSavePwd = SharedPrefUtils.obtainBooleanData(this, "save_pass", false);
        // The fields are filled only when saving was on and a non-empty username was stored. The
        // password is set even if the stored value is null.
        if (isSavePwd) {
            String username = SharedPrefUtils.obtainData(getApplicationContext(), "username", null);
            String password = SharedPrefUtils.obtainData(getApplicationContext(), "password", null);
            if (!TextUtils.isEmpty(username)) {
                phone_edittext.setText(username);
                pwd_edittext.setText(password);
            }
        }
        Utils.setDrawable(this, 0, save_pwd_tv, isSavePwd ? R.mipmap.icon_checked : R.mipmap.icon_uncheck);
        isAutoLogin = SharedPrefUtils.obtainBooleanData(this, "auto_login", false);
        Utils.setDrawable(this, 0, auto_login_tv, isAutoLogin ? R.mipmap.icon_checked : R.mipmap.icon_uncheck);
        // getDeviceIpAddress can return null when no address qualifies, and that value is passed
        // to setIp as is.
        ReallinksEventBus.of().setIp(getDeviceIpAddress()).open(getApplicationContext());
    }

    /**
     * Walks the interfaces in enumeration order, skipping loopback ones and ones that are down,
     * and returns the first IPv4 address found. IPv6 addresses are passed over. Null comes back
     * when nothing matches or when a SocketException is thrown.
     */
    public String getDeviceIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.isLoopback() || !intf.isUp()) {
                    continue;
                }
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void initListeners() {
        btn_showpwd.setOnClickListener(this);
        // Done on the password keyboard logs in the same way as login_btn.
        pwd_edittext.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                login();
            }
            return false;
        });
        findViewById(R.id.forgetpwd_tv).setOnClickListener(this);
        save_pwd_tv.setOnClickListener(this);
        auto_login_tv.setOnClickListener(this);
        login_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_showpwd:
                // Each tap flips the flag, and the icon and transformation method follow it.
                // setSelection then puts the cursor back at the end of the text after the swap.
                isShowPwd = !isShowPwd;
                btn_showpwd.setImageResource(isShowPwd ? R.mipmap.icon_hide_pwd : R.mipmap.icon_show_pwd);
                pwd_edittext.setTransformationMethod(isShowPwd ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                pwd_edittext.setSelection(pwd_edittext.getText().length());
                break;
            case R.id.save_pwd_tv:
                isSavePwd = !isSavePwd;
                Utils.setDrawable(this, 0, save_pwd_tv, isSavePwd ? R.mipmap.icon_checked : R.mipmap.icon_uncheck);
                break;
            case R.id.auto_login_tv:
                isAutoLogin = !isAutoLogin;
                Utils.setDrawable(this, 0, auto_login_tv, isAutoLogin ? R.mipmap.icon_checked : R.mipmap.icon_uncheck);
                break;
            case R.id.login_btn:
                login();
                break;
            case R.id.forgetpwd_tv:
                // The dialog's fragment_path argument holds CheckCodeActivity's class name. The
                // later screens send the same key in their broadcasts.
                RightDialogFragment rightDialogFragment = new RightDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_path", CheckCodeActivity.class.getName());
                rightDialogFragment.setArguments(bundle);
                rightDialogFragment.show(getSupportFragmentManager(), "RightDialogFragment");
                break;
        }
    }

    private void login() {
        // When switch_serial is true, the method only makes sure save_serialport has a value, then
        // returns without any login attempt or toast.
        boolean serial_switch = SharedPrefUtils.obtainBooleanData(getApplicationContext(), "switch_serial", false);
        String save_serialport = SharedPrefUtils.obtainData(getApplicationContext(), "save_serialport", "");
        // An empty stored value, which is also the default when the key is absent, is replaced by
        // /dev/ttyS1. This happens before the branch, so it runs on every login attempt.
        if (save_serialport.isEmpty()) SharedPrefUtils.saveData(getApplicationContext(), "save_serialport", "/dev/ttyS1");
        if (!serial_switch) {
            String username = phone_edittext.getText().toString();
            if (TextUtils.isEmpty(username)) {
                ToastUtils.toast(this, R.string.login_phone_hint);
                return;
            } else {
                String password = pwd_edittext.getText().toString();
                // The length bounds are inclusive: 6 and 12 characters pass, while 5 or 13 are
                // rejected. The password is not trimmed, so spaces count.
                if (password.length() < 6 || password.length() > 12) {
                    ToastUtils.toast(this, R.string.unvalid_pwd);
                    return;
                }
                // The callback handles both outcomes. errCode 0 is success; any other value shows
                // msg, or the generic login_error text when msg is empty.
                AccountBiz.login(this, username, password, (errCode, msg, o) -> {
                    if (errCode == 0) {
                        SharedPrefUtils.saveBooleanData(getApplicationContext(), "auto_login", isAutoLogin);
                        SharedPrefUtils.saveBooleanData(getApplicationContext(), "save_pass", isSavePwd);
                        if (isSavePwd) {
                            SharedPrefUtils.saveData(getApplicationContext(), "username", username);
                            SharedPrefUtils.saveData(getApplicationContext(), "password", password);
                        } else {
                            // With saving off, null is written to both keys instead of keeping the
                            // previous values.
                            SharedPrefUtils.saveData(getApplicationContext(), "username", null);
                            SharedPrefUtils.saveData(getApplicationContext(), "password", null);
                        }
                        // These static fields are shared with everything else that reads
                        // ApiRequest.
                        ApiRequest.username = username;
                        ApiRequest.password = password;
                        Intent intent = new Intent(this, MainActivity.class);
                        openActivity(intent, true);
                    } else {
                        ToastUtils.showShort(getApplicationContext(), TextUtils.isEmpty(msg) ? getString(R.string.login_error) : msg, Gravity.CENTER);
                    }
                });

            }
        }
    }

    @Override
    public int getContentView() {
        return R.layout.login_layout;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // dispatchTouchEvent sees every touch before child views do, so the keyboard check runs
        // even when a child consumes the event. onTouchEvent covers touches that reach the
        // activity itself.
        hideSoftKeyboard(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hideSoftKeyboard(event);
        return super.onTouchEvent(event);
    }

    public void hideSoftKeyboard(MotionEvent event) {

        try {
            // Only ACTION_DOWN is checked, and only when a focused view is attached to a window. A
            // touch inside that view keeps the keyboard open, and any exception is caught and
            // printed.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                if (v != null) {
                    if (v.getWindowToken() != null) {
                        if (!isTouchView(event, v)) {
                            Utils.hideSoftKeyboard(this);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compares raw screen coordinates with the view's on-screen bounds, edges included. For
     * example, a view at (100, 200) sized 50x40 spans x 100–150 and y 200–240, so a touch at (150,
     * 240) counts as inside and one at (151, 240) does not. A null event or view gives false.
     */
    public static boolean isTouchView(MotionEvent ev, View targetView) {
        if (ev == null || targetView == null) {
            return false;
        }

        float x = ev.getRawX();
        float y = ev.getRawY();

        int[] location = new int[2];
        targetView.getLocationOnScreen(location);
        RectF targetRect = new RectF(location[0], location[1], location[0] + targetView.getWidth(), location[1] + targetView.getHeight());


        if (x >= targetRect.left && x <= targetRect.right) {
            if (y >= targetRect.top && y <= targetRect.bottom) {
                return true;
            }

        }
        return false;
    }
}
