/*
 * Base for panel pages. It inflates the subclass layout without attaching it, then runs the view,
 * listener and data hooks once the view exists, so lookups inside those hooks find the inflated
 * children.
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
 * 侧边面板（RightDialogFragment）中的界面基类：加载 getContentView() 后依次调用
 * initViews、initListeners、initDatas
 */
public abstract class BaseCompatFragment extends Fragment implements View.OnClickListener {

    public abstract int getContentView();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getContentView(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        initListeners();
        initDatas();
    }

    public void initViews() {
    }

    public void initListeners() {
    }

    public void initDatas() {
    }

    /**
     * Looks up through requireView, so it works only while the view exists and throws
     * IllegalStateException before onCreateView returns or after the view is destroyed.
     */
    public <T extends View> T findViewById(int id) {
        return requireView().findViewById(id);
    }

    /**
     * Same lookup under a second name; it overloads Fragment's no-argument getView rather than
     * replacing it.
     */
    public <T extends View> T getView(int id) {
        return findViewById(id);
    }

    @Override
    public void onClick(View v) {
    }
}
