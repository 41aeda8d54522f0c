/*
 * Base for main-screen pages that tracks, through a public flag, whether its view currently
 * exists. It offers view lookup and the same design-to-screen size conversion as BaseActivity.
 * Unlike the panel base it runs no init hooks, so subclasses do their setup after calling
 * super.onViewCreated.
 */
package com.app.devlib.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * 主界面页面基类：加载 getContentView()，子类在 onViewCreated 中初始化
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    /** 界面已创建 */
    public boolean isInit;

    public abstract int getContentView();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getContentView(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclasses must call super here, otherwise isInit stays false even though the view
        // exists.
        isInit = true;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so code that checks isInit during teardown already sees the view as
        // gone.
        isInit = false;
        super.onDestroyView();
    }

    public <T extends View> T getView(int id) {
        // Throws IllegalStateException while no view exists; callers outside the view lifecycle
        // should check isInit first.
        return requireView().findViewById(id);
    }

    public int getViewWidth(int designPx) {
        return BaseActivity.getViewWidth(designPx);
    }

    public int getViewHeight(int designPx) {
        return BaseActivity.getViewHeight(designPx);
    }

    @Override
    public void onClick(View v) {
    }
}
