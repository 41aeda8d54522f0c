/*
 * Shows a change-password panel opened from settings. commit checks that both fields are filled
 * and that the new password has 6 to 12 characters, then sends both through
 * AccountBiz.updatePassword. On success, it toasts and returns to SettingActivity. The back button
 * returns there too, while the close button closes the whole panel with action 1.
 */
package com.app.ral.me;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.util.ToastUtils;
import com.app.ral.R;

/**
 * 修改密码面板（由设置进入）：旧密码和新密码交云端校验，成功后回到设置
 */
public class ModifyPwdActivity extends BaseCompatFragment {
    private EditText oldpwd_edittext, newpwd_edittext;

    @Override
    public int getContentView() {
        return R.layout.modifypwd_layout;
    }

    @Override
    public void initViews() {
        // Two password fields, read only at commit time.
        oldpwd_edittext = findViewById(R.id.oldpwd_edittext);
        newpwd_edittext = findViewById(R.id.newpwd_edittext);
    }

    @Override
    public void initListeners() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
        // All three buttons route to onClick below.
        findViewById(R.id.commit_btn).setOnClickListener(this);
    }

    @Override
    public void initDatas() {
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Back returns to settings, while close dismisses the whole panel.
            case R.id.back_btn:
                back();
                break;
            case R.id.close_btn:
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(
                        new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", 1));
                break;
            case R.id.commit_btn:
                commit();
                break;
        }
    }

    private void back() {
        // Action 0 with fragment_path asks the host panel to show SettingActivity in place of this
        // one.
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(
                new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", 0)
                        .putExtra("fragment_path", SettingActivity.class.getName()));
    }

    private void commit() {
        // Passwords are not trimmed, so spaces count as characters and are sent as typed.
        String oldPwd = oldpwd_edittext.getText().toString();
        String newPwd = newpwd_edittext.getText().toString();
        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
            ToastUtils.toast(getContext(), R.string.me_pwd_empty);
            return;
        }
        // Only checks the new password's length, inclusive: 5 characters fail, and 6 or 12 pass.
        // The old password is checked only by the server.
        if (newPwd.length() < 6 || newPwd.length() > 12) {
            ToastUtils.toast(getContext(), R.string.unvalid_pwd);
            return;
        }
        AccountBiz.updatePassword(requireActivity(), oldPwd, newPwd, (code, msg, data) -> {
            if (!isAdded()) {
                return;
            }
            // A server rejection, such as a wrong old password, shows its message and keeps the
            // panel open.
            if (code != 0) {
                ToastUtils.showShort(getContext(), msg);
                return;
            }
            ToastUtils.toast(getContext(), R.string.me_pwd_modified);
            // Success returns to the settings panel instead of closing everything.
            back();
        });
    }
}
