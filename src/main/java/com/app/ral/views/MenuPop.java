/*
 * Popup menu with three entries; clicking one reports its position through OnMenuSelectListener
 * and then dismisses the popup.
 */
package com.app.ral.views;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.app.ral.R;

/**
 * 主菜单：首页、房间、我的
 */
public class MenuPop extends PopupWindow {
    /**
     * Array position is the index reported to the listener: 0 for menu_home, 1 for menu_room and 2
     * for menu_me.
     */
    private static final int[] ITEMS = {R.id.menu_home, R.id.menu_room, R.id.menu_me};
    private OnMenuSelectListener menuSelectListener;

    public interface OnMenuSelectListener {
        void onMenuSelect(int index);
    }

    public MenuPop(Activity activity) {
        super(View.inflate(activity, R.layout.menu_pop, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set so that, together with setOutsideTouchable, a tap outside
        // closes the popup.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        for (int i = 0; i < ITEMS.length; i++) {
            // A per-iteration copy, because the lambda cannot capture the changing loop variable.
            final int index = i;
            getContentView().findViewById(ITEMS[i]).setOnClickListener(v -> {
                if (menuSelectListener != null) {
                    menuSelectListener.onMenuSelect(index);
                }
                // Dismisses even when no listener is set.
                dismiss();
            });
        }
    }

    public void setMenuSelectListener(OnMenuSelectListener menuSelectListener) {
        this.menuSelectListener = menuSelectListener;
    }
}
