/*
 * A dialog that shows upgrade notes and, from its button, passes the download URL to
 * VersionUpgradeService. upgradeText must be set before the dialog is first shown, because
 * onCreate reads it only once. upgradeUrl is read only when the service is started, so it can be
 * set later.
 */
package com.app.ral.views.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.app.devlib.service.VersionUpgradeService;
import com.app.devlib.util.Utils;
import com.app.ral.R;

/**
 * 版本升级：显示更新说明，“立即更新”在有存储权限后（请求码 111）启动下载服务
 */
public class VersionUpGradeDialog extends Dialog {
    private final Activity activity;
    private String upgradeText, upgradeUrl;

    public VersionUpGradeDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public VersionUpGradeDialog setUpgradeText(String upgradeText) {
        this.upgradeText = upgradeText;
        return this;
    }

    public VersionUpGradeDialog setUpgradeUrl(String upgradeUrl) {
        this.upgradeUrl = upgradeUrl;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.version_upgrade_dialog);
        ((TextView) findViewById(R.id.content_tv)).setText(upgradeText);
        findViewById(R.id.upgrade_btn).setOnClickListener(v -> {
            // When the check returns false, this click starts nothing. startVersionUpGrade is
            // public, so it can also be called outside this click handler.
            if (Utils.checkPermession(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111)) {
                startVersionUpGrade();
            }
        });
    }

    public void startVersionUpGrade() {
        // The URL travels in the "url" extra, and a null upgradeUrl is put there as null. The
        // dialog dismisses itself right after asking for the service start.
        activity.startService(new Intent(activity, VersionUpgradeService.class).putExtra("url", upgradeUrl));
        dismiss();
    }
}
