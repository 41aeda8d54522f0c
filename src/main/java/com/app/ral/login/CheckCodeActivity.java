/*
 * Screen fragment that takes a phone number and a verification code, then hands control on to
 * ForgetPwdActivity by local broadcast. Tapping checkcode_tv disables it and starts a Handler
 * countdown. The countdown rewrites the label every second and re-enables the view once it runs
 * out. A text watcher dims or brightens next_btn, but the real validation happens in next(), which
 * runs from the button or from the keyboard's done action. The back and close buttons and the
 * forward step all reach the hosting dialog only through the rightdialogfragment_action broadcast,
 * each with its own action code.
 */
package com.app.ral.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

public class CheckCodeActivity extends BaseCompatFragment {

    private EditText checkcode_edittext;
    private EditText phone_edittext;
    private TextView checkcode_tv, next_btn;
    /**
     * Seconds left in the countdown. The handler decrements it and puts it back to 60 when it
     * reaches zero, so each new countdown starts from 60.
     */
    private int time = 60;
    // Counts down once per second until the code can be requested again
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Trace from a click with time at 60: the label shows 60 at once and 59 one second
                // later, reaching 1 at about 59 s. The tick after that finds time at 0, restores
                // the default text and colour, and re-enables the view, roughly 60 s after the
                // click.
                if (time > 0) {
                    checkcode_tv.setText(String.format(getString(R.string.reget_checkcode), time));
                    time--;
                    sendEmptyMessageDelayed(0, 1000);
                } else {
                    time = 60;
                    checkcode_tv.setEnabled(true);
                    checkcode_tv.setTextColor(Color.parseColor("#0079FF"));
                    checkcode_tv.setText(R.string.get_checkcode);
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void initViews() {
        phone_edittext = findViewById(R.id.phone_edittext);
        checkcode_edittext = findViewById(R.id.checkcode_edittext);
        checkcode_tv = findViewById(R.id.checkcode_tv);
        next_btn = findViewById(R.id.next_btn);
        // The width is written into the existing params object during view setup, before layout,
        // so no setLayoutParams call follows.
        ViewGroup.LayoutParams params = next_btn.getLayoutParams();
        params.width = BaseActivity.getViewWidth(621);
    }

    @Override
    public void initDatas() {

    }

    @Override
    public void initListeners() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
        checkcode_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While disabled the view gets no clicks, so a second chain of delayed messages
                // cannot be queued during a running countdown.
                checkcode_tv.setEnabled(false);
                checkcode_tv.setTextColor(Color.parseColor("#B2B8C0"));
                handler.sendEmptyMessage(0);
            }
        });
        checkcode_edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    next();
                }
                // Returning false leaves the editor action unconsumed.
                return false;
            }
        });
        checkcode_edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The alpha is only a visual cue: 1.0 when the trimmed phone is exactly 11
                // characters and a code is present, otherwise 0.5. It does not block taps, and
                // next() checks both fields again on its own.
                if (phone_edittext.getText().toString().trim().length() == 11 && checkcode_edittext.getText().toString().trim().length() > 0){
                    next_btn.setAlpha(1.0f);
                }else {
                    next_btn.setAlpha(0.5f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        next_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.back_btn:
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", 0));
                break;
            case R.id.next_btn:
                next();
                break;
            case R.id.close_btn:
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", 1));
                break;
        }
    }

    private void next(){
        // Checks run in order and stop at the first failure with a toast: the phone goes through
        // Utils.isPhoneNumberValid first, then the code must be non-empty. The code is not
        // trimmed, so a lone space passes.
        if (!Utils.isPhoneNumberValid(phone_edittext.getText().toString())){
            ToastUtils.toast(getActivity(), R.string.unvalid_phone);
            return;
        }
        if (TextUtils.isEmpty(checkcode_edittext.getText().toString())){
            ToastUtils.toast(getActivity(), R.string.check_code_hint);
            return;
        }
        // The keyboard is hidden before broadcasting action code 2 with ForgetPwdActivity's class
        // name as fragment_path, the same key LoginActivity uses to tell RightDialogFragment which
        // fragment to host.
        Utils.hideSoftKeyboard(getActivity());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", 2).putExtra("fragment_path", ForgetPwdActivity.class.getName()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results return early, so neither the requestCode check nor super.onActivityResult
        // sees them.
        if(resultCode != Activity.RESULT_OK){
            return;
        }
        if (1011 == requestCode){
            getActivity().onBackPressed();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending countdown messages are removed before the handler is nulled, so no queued tick
        // touches checkcode_tv after destruction.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    public int getContentView() {
        return R.layout.checkcode_layout;
    }
}
