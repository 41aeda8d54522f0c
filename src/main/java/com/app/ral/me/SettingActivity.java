/*
 * Settings page that runs inside the right-side dialog host: it shows and clears the app cache
 * size, opens help and intro pages, asks for the password page and logs out after confirmation. It
 * does not navigate directly; it sends local broadcasts with the rightdialogfragment_action
 * action, action 1 from the close button and action 2 with a fragment_path naming the page to
 * show. Help, intro and the server logout call are skipped in switch_serial mode.
 */
package com.app.ral.me;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.util.AppData;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.login.LoginActivity;
import com.app.ral.views.dialogs.ConfirmDialog;

import java.io.File;

public class SettingActivity extends BaseCompatFragment {

    private TextView cache_tv;


    @Override
    public void initViews() {
        cache_tv=getView(R.id.cache_tv);
    }

    @Override
    public void initListeners() {
        findViewById(R.id.close_btn).setOnClickListener(this);
        findViewById(R.id.help_tv).setOnClickListener(this);
        findViewById(R.id.functiondesc_tv).setOnClickListener(this);
        findViewById(R.id.noticealarm_tv).setOnClickListener(this);
        findViewById(R.id.checkversion_tv).setOnClickListener(this);
        findViewById(R.id.clearcache_layout).setOnClickListener(this);
        findViewById(R.id.modifypwd_tv).setOnClickListener(this);
        findViewById(R.id.logout_tv).setOnClickListener(this);
    }

    @Override
    public void initDatas() {
        refreshCache();
    }

    private void refreshCache() {
        // Sums the files under the app's cache directory in its private data path and formats the
        // total as text for cache_tv.
        long fileSize = Utils.getFileSizes(new File("/data/data/" + requireActivity().getPackageName() + "/cache/"));
        cache_tv.setText(Utils.formetFileSize(fileSize));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.close_btn:
                // Action 1 carries no extras; the receiver of this action decides how to close the
                // panel.
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action",1));
                break;
            case R.id.help_tv:
                // With no app config loaded the tap does nothing.
                if (AppData.appConf != null) {
                    openWeb(AppData.appConf.helpUrl);
                }
                break;
            case R.id.functiondesc_tv:
                if (AppData.appConf != null) {
                    openWeb(AppData.appConf.appIntroUrl);
                }
                break;
            case R.id.clearcache_layout:
                // Empties the cache directory, then recomputes so the label shows the new size.
                Utils.deleteFolderFile("/data/data/" + requireActivity().getPackageName() + "/cache/", false);
                refreshCache();
                break;
            case R.id.modifypwd_tv:
                // Action 2 with fragment_path asks the host to show the password-change page.
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action",2)
                        .putExtra("fragment_path", "com.app.ral.me.ModifyPwdActivity"));
                break;
            case R.id.logout_tv:
                logoutConfirm();
                break;
            default:
        }
    }

    private void openWeb(String url){
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)) {
            // Besides the page and url, pre_fragment names this settings page; in switch_serial
            // mode a toast is shown and nothing is sent.
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action",2)
                    .putExtra("fragment_path", "com.app.devlib.common.WebContentActivity").putExtra("url", url).putExtra("pre_fragment","com.app.ral.me.SettingActivity"));
        }
        else{
            Toast.makeText(getContext(), "该功能需联网模式", Toast.LENGTH_LONG).show();
        }
    }

    private void logoutConfirm() {
        // The left button has an empty handler; only the right button logs out.
        final ConfirmDialog logoutDialog = new ConfirmDialog(getActivity());
        logoutDialog.setTitle(getString(R.string.logout)).
                setContent(getString(R.string.logout_confirm)).
                setClickListener(new ConfirmDialog.OnClickListener() {
                    @Override
                    public void onLeftClick() {
                    }

                    @Override
                    public void onRightClick() {
                        // Local login state is cleared through SystemBiz.exitLogin with
                        // LoginActivity as target before the server logout request is made.
                        SystemBiz.exitLogin(SettingActivity.this.getActivity(), LoginActivity.class);
                        logout();
                    }
                }).show();
    }

    private void logout() {
        // The server logout request is sent only outside switch_serial mode, and its result is
        // ignored by the empty callback.
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)) {
            AccountBiz.logout(getActivity(), (code, msg, data) -> {
            });
        }
    }

    @Override
    public int getContentView() {
        return R.layout.setting_layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
