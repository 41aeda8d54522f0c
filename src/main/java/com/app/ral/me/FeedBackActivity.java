/*
 * Shows a feedback panel. A non-empty, trimmed text is sent with the "uuid" argument through
 * AccountBiz.commitFeedback. On success, it toasts a confirmation and broadcasts action 1 to
 * close. The close button sends the same close broadcast without submitting.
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
 * 意见反馈面板：把文字连同账号 uuid（参数 "uuid"）提交到云端，成功后关闭
 */
public class FeedBackActivity extends BaseCompatFragment {
    private EditText content_edittext;

    @Override
    public int getContentView() {
        return R.layout.feedback_layout;
    }

    @Override
    public void initViews() {
        // The feedback text field, read only when submitting.
        content_edittext = findViewById(R.id.content_edittext);
    }

    @Override
    public void initListeners() {
        findViewById(R.id.close_btn).setOnClickListener(this);
        findViewById(R.id.commit_btn).setOnClickListener(this);
    }

    /**
     * Nothing is preloaded; the panel starts with an empty field.
     */
    @Override
    public void initDatas() {
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.close_btn:
                // Action 1 on the panel channel closes the panel and discards the typed text.
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(
                        new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", 1));
                break;
            case R.id.commit_btn:
                commit();
                break;
        }
    }

    private void commit() {
        // Trimmed, so whitespace-only feedback is rejected locally.
        String content = content_edittext.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(getContext(), R.string.me_feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The panel must be created with arguments. With none, getArguments is null and this line
        // throws. A missing "uuid" key passes null.
        AccountBiz.commitFeedback(requireActivity(), getArguments().getString("uuid"), content, (code, msg, data) -> {
            if (!isAdded()) {
                return;
            }
            // Ignores results after the panel is gone. Any non-zero code shows the message and
            // leaves the panel open for a retry.
            if (code != 0) {
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                return;
            }
            // The success toast is shown before closing, so it stays visible after the panel
            // disappears.
            Toast.makeText(getContext(), R.string.me_feedback_done, Toast.LENGTH_SHORT).show();
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(
                    new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", 1));
        });
    }
}
