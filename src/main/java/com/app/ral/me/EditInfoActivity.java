/*
 * Shows a nickname editing panel. initDatas fills the field from the server. Saving a trimmed
 * nickname goes through AccountBiz.updateUserInfo. On success, it broadcasts
 * "<package>.update_userinfo" so the profile page reloads, then broadcasts action 1 on the panel
 * channel to close. Results come back asynchronously, so each callback checks isAdded before
 * touching the UI.
 */
package com.app.ral.me;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.biz.AccountBiz;
import com.app.ral.R;

/**
 * 编辑资料面板：修改昵称，成功后通知"我的"页刷新（"<包名>.update_userinfo"）并关闭
 */
public class EditInfoActivity extends BaseCompatFragment {
    private EditText nickname_edittext;

    @Override
    public int getContentView() {
        return R.layout.editinfo_layout;
    }

    @Override
    public void initViews() {
        nickname_edittext = findViewById(R.id.nickname_edittext);
    }

    @Override
    public void initListeners() {
        // Both buttons route to onClick below.
        findViewById(R.id.close_btn).setOnClickListener(this);
        findViewById(R.id.save_btn).setOnClickListener(this);
    }

    @Override
    public void initDatas() {
        AccountBiz.getUserInfo(requireActivity(), (code, msg, data) -> {
            // The result can arrive after the panel is removed, and it is ignored then. A failed
            // load leaves the field empty.
            if (isAdded() && data != null) {
                nickname_edittext.setText(data.userNickname);
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.close_btn:
                // Action 1 on the shared panel channel asks the host to close the panel without
                // saving.
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(
                        new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", 1));
                break;
            case R.id.save_btn:
                save();
                break;
        }
    }

    private void save() {
        // Trimmed, so a nickname of only spaces counts as empty and is rejected before any
        // request.
        String nickname = nickname_edittext.getText().toString().trim();
        if (TextUtils.isEmpty(nickname)) {
            Toast.makeText(getContext(), R.string.me_nickname_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        AccountBiz.updateUserInfo(requireActivity(), nickname, (code, msg, data) -> {
            if (!isAdded()) {
                return;
            }
            // A non-zero code shows the server's message. Network failures arrive as -1 with the
            // exception text.
            if (code != 0) {
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                return;
            }
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireActivity());
            // The refresh broadcast goes first so the profile page updates before the panel
            // closes.
            lbm.sendBroadcast(new Intent(requireActivity().getPackageName() + ".update_userinfo"));
            lbm.sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", 1));
        });
    }
}
