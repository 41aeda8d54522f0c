/*
 * Shows a right-aligned, full-height panel whose content area holds one child fragment at a time,
 * created from a class name by reflection. The first page goes in without a back-stack entry.
 * Every later page opened by broadcast is pushed under its class name, which the back logic
 * searches for. Pages talk to the panel only through local broadcasts, and the receiver is
 * registered only while the panel's view exists.
 */
package com.app.devlib.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.ral.R;

/**
 * 右侧弹出面板：显示参数 "fragment_path" 指定的界面（反射创建，参数原样传入）。
 * 显示期间监听本地广播 ACTION，按其 "action" 处理：
 * 0 返回（带 "fragment_path" 时回到该界面，否则回到上一个界面，已是第一个则关闭），
 * 1 关闭，2 打开 "fragment_path" 指定的界面（广播的 extras 作为其参数）。
 */
public class RightDialogFragment extends DialogFragment {
    public static final String ACTION = "com.app.devlib.base.rightdialogfragment_action";
    public static final String FRAGMENT_PATH = "fragment_path";
    /** 面板宽度（设计稿像素） */
    private static final int PANEL_WIDTH = 1280;

    /**
     * A missing "action" extra yields -1 and is ignored, as is any value other than 0, 1 and 2.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra(FRAGMENT_PATH);
            switch (intent.getIntExtra("action", -1)) {
                case 0:
                    back(path);
                    break;
                case 1:
                    dismissAllowingStateLoss();
                    break;
                case 2:
                    // All extras of the broadcast become the new page's arguments, including
                    // "action" and "fragment_path" themselves.
                    open(path, intent.getExtras(), true);
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.right_dialog_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On recreation the child fragment manager restores the content and back stack itself, so
        // adding the root again would put a second copy on top.
        if (savedInstanceState == null) {
            open(rootPath(), getArguments(), false);
        }
        // Registered after the root page is placed and undone in onDestroyView, so broadcasts are
        // handled only while the content container exists.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, new IntentFilter(ACTION));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart because the dialog window exists by then; the 1280 design width scales to
        // 853 on a 1280-wide screen (1280*1280/1920 = 853).
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.END | Gravity.TOP;
        lp.width = BaseActivity.getViewWidth(PANEL_WIDTH);
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    private String rootPath() {
        return getArguments() == null ? null : getArguments().getString(FRAGMENT_PATH);
    }

    /**
     * 显示 path 指定的界面，addToBack 为 true 时记入返回栈（名称为 path）
     */
    private void open(String path, Bundle args, boolean addToBack) {
        // An empty or null path does nothing, so a panel opened without arguments stays blank.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Fragment fragment;
        try {
            // Needs a no-argument constructor reachable from here; a class that is not a Fragment
            // throws ClassCastException, which this catch does not cover.
            fragment = (Fragment) Class.forName(path).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + path, e);
        }
        fragment.setArguments(args);
        FragmentManager fm = getChildFragmentManager();
        if (addToBack) {
            // commitAllowingStateLoss lets a broadcast switch pages even after state was saved,
            // but such a change is lost if the panel is then recreated.
            fm.beginTransaction().replace(R.id.right_dialog_content, fragment).addToBackStack(path).commitAllowingStateLoss();
        } else {
            fm.beginTransaction().replace(R.id.right_dialog_content, fragment).commitAllowingStateLoss();
        }
    }

    /**
     * With root A and pages B then C pushed (stack [B, C]): back("") pops C, back("B") pops to B,
     * back("A") clears the stack to show A, and back("D") pushes a new D with no arguments.
     */
    private void back(String path) {
        FragmentManager fm = getChildFragmentManager();
        if (TextUtils.isEmpty(path)) {
            // With nothing pushed the root page is showing, so going back closes the whole panel.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                dismissAllowingStateLoss();
            }
        } else if (path.equals(rootPath())) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving the unstacked
            // root page.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (hasBackEntry(fm, path)) {
            // Flag 0 keeps the named entry itself, so that page ends up on top.
            fm.popBackStack(path, 0);
        } else {
            open(path, null, true);
        }
    }

    private static boolean hasBackEntry(FragmentManager fm, String path) {
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            if (path.equals(fm.getBackStackEntryAt(i).getName())) {
                return true;
            }
        }
        return false;
    }
}
