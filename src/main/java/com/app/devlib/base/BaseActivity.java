/*
 * Subclasses supply a layout id and override only the hooks they need. Views are found first,
 * listeners are then attached to them, and data loading runs last so it can write into views that
 * are already wired. The static helpers scale design sizes by the screen size that App stores.
 */
package com.app.devlib.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.app.devlib.app.App;

/**
 * Activity 基类：setContentView(getContentView()) 后依次调用 initViews、initListeners、initDatas。
 * 尺寸按 1920x1080 的设计稿换算到当前屏幕（App.width/App.height）。
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    /** 设计稿宽高 */
    public static final int DESIGN_WIDTH = 1920, DESIGN_HEIGHT = 1080;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        initViews();
        initListeners();
        initDatas();
    }

    public abstract int getContentView();

    public void initViews() {
    }

    public void initListeners() {
    }

    public void initDatas() {
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * 打开新界面，finishCurrent 为 true 时关闭当前界面
     */
    public void openActivity(Intent intent, boolean finishCurrent) {
        startActivity(intent);
        // startActivity runs first so the next screen is already queued when this one finishes.
        if (finishCurrent) {
            finish();
        }
    }

    /** 设计稿宽度像素换算为屏幕像素 */
    public static int getViewWidth(int designPx) {
        // Multiplies before dividing to keep precision: with App.width 1280, 960 gives 640 and 100
        // gives 128000/1920 = 66 after truncation.
        return designPx * App.width / DESIGN_WIDTH;
    }

    /** 设计稿高度像素换算为屏幕像素 */
    public static int getViewHeight(int designPx) {
        return designPx * App.height / DESIGN_HEIGHT;
    }
}
