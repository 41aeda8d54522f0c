/*
 * Adds EventBus registration for the activity's lifetime, a typed findViewById shortcut and a
 * null-tolerant dialog dismiss to BaseActivity. Subclasses must declare at least one @Subscribe
 * method, because EventBus rejects registering a class without one.
 */
package com.app.ral;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.app.devlib.base.BaseActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * 主界面基类：创建时注册 EventBus（子类的 @Subscribe 方法接收事件），销毁时注销
 */
public abstract class CBaseActivity extends BaseActivity {
    /** 当前显示的页面 */
    protected Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers after super.onCreate so the subclass can set up views before events arrive.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so no event reaches an activity being torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public <T extends View> T getView(int id) {
        return findViewById(id);
    }

    public void closeDialog(Dialog dialog) {
        // Tolerates null or already hidden dialogs, so callers can close unconditionally.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
