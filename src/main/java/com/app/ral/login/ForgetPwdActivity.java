/*
 * Fragment that checks a phone number and a code, then broadcasts action code 1, the same code its
 * close button sends. Submission starts from commit_btn or from the keyboard's done action on the
 * code field. Back sends action code 0 together with CheckCodeActivity's class name as
 * fragment_path, so the host is pointed back at the previous step.
 */
package com.app.ral.login;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;

public class ForgetPwdActivity extends BaseCompatFragment {

    private View commit_btn;
    private EditText phone_edittext, checkcode_edittext;

    @Override
    public void initViews() {
        phone_edittext = findViewById(R.id.phone_edittext);
        checkcode_edittext = findViewById(R.id.checkcode_edittext);
        commit_btn = findViewById(R.id.commit_btn);
        // Back and close are routed to this fragment's onClick. commit_btn gets its own listener
        // in initListeners, so onClick has no case for it.
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
        ViewGroup.LayoutParams params = commit_btn.getLayoutParams();
        params.width = BaseActivity.getViewWidth(621);
    }

    @Override
    public void initDatas() {

    }

    @Override
    public void initListeners() {
        commit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });
        checkcode_edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_DONE submits, and returning false leaves the action unconsumed.
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    commit();
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.back_btn:
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", 0).putExtra("fragment_path", CheckCodeActivity.class.getName()));
                break;
            case R.id.close_btn:
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", 1));
                break;
        }
    }

    /**
     * These are the same ordered checks as CheckCodeActivity.next(). An invalid phone or an empty
     * code shows a toast and returns before the keyboard is hidden or anything is broadcast.
     */
    private void commit(){
        if (!Utils.isPhoneNumberValid(phone_edittext.getText().toString())){
            ToastUtils.toast(getActivity(), R.string.unvalid_phone);
            return;
        }
        if (TextUtils.isEmpty(checkcode_edittext.getText().toString())){
            ToastUtils.toast(getActivity(), R.string.check_code_hint);
            return;
        }
        Utils.hideSoftKeyboard(getActivity());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", 1));
    }

    @Override
    public int getContentView() {
        return R.layout.forgetpwd_layout;
    }
}
