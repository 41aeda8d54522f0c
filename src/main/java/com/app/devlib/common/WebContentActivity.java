/*
 * Panel page that loads a URL from its arguments into a WebView and turns its two buttons into
 * broadcasts that RightDialogFragment handles: back (action 0) and close (action 1).
 */
package com.app.devlib.common;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseCompatFragment;
import com.app.ral.R;

/**
 * 网页面板：显示参数 "url"；给了 "pre_fragment" 时返回键回到该页面
 */
public class WebContentActivity extends BaseCompatFragment {
    private WebView web_view;

    @Override
    public int getContentView() {
        return R.layout.webcontent_layout;
    }

    @Override
    public void initViews() {
        // JavaScript is on, and a plain WebViewClient keeps link navigation inside this view
        // instead of handing it to another app.
        web_view = findViewById(R.id.web_view);
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.setWebViewClient(new WebViewClient());
    }

    @Override
    public void initListeners() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
    }

    @Override
    public void initDatas() {
        // Arguments must be present, since they are read without a null check; a missing or empty
        // url leaves the page blank.
        String url = getArguments().getString("url");
        if (!TextUtils.isEmpty(url)) {
            web_view.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The action string equals RightDialogFragment.ACTION, which the open panel listens for.
        Intent intent = new Intent("com.app.devlib.base.rightdialogfragment_action");
        if (v.getId() == R.id.back_btn) {
            intent.putExtra("action", 0);
            String pre = getArguments().getString("pre_fragment");
            if (!TextUtils.isEmpty(pre)) {
                // Without pre_fragment the panel pops one page, or closes if nothing is stacked.
                intent.putExtra("fragment_path", pre);
            }
        } else {
            intent.putExtra("action", 1);
        }
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
    }

    @Override
    public void onDestroyView() {
        // Destroyed before super so the WebView's work ends while its view is being torn down.
        web_view.destroy();
        super.onDestroyView();
    }
}
