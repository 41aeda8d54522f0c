/*
 * Popup that lists only the modes whose key contains "heating", one text row per mode, with the
 * row matching the current mode's key highlighted. Clicking a row reports that mode through
 * OnModeSelectListener unless it is already the current one. Every click closes the popup.
 */
package com.app.ral.views;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.devlib.models.ModeEleBean;
import com.app.ral.R;

import java.util.List;

/**
 * 制热子模式选择弹窗：列出 key 含 "heating" 的模式，当前模式高亮，点击回调并关闭
 */
public class MoreModePop extends PopupWindow {
    private OnModeSelectListener modeSelectListener;

    public interface OnModeSelectListener {
        void onModeSelect(ModeEleBean mode);
    }

    public MoreModePop(Activity activity, List<ModeEleBean> list, ModeEleBean current) {
        super(View.inflate(activity, R.layout.more_pop_layout, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        LinearLayout container = getContentView().findViewById(R.id.pop_list);
        for (ModeEleBean mode : list) {
            // Null keys are skipped; for example, "heating" is listed while "refrigeration" is
            // not.
            if (mode.key == null || !mode.key.contains("heating")) {
                continue;
            }
            TextView item = (TextView) View.inflate(activity, R.layout.more_pop_item, null);
            item.setText(mode.text);
            // A null current means no row is highlighted.
            boolean selected = current != null && mode.key.equals(current.key);
            // Both values are full-alpha ARGB literals: the first marks the selected row, the
            // second all others.
            item.setTextColor(selected ? 0xFF0079FF : 0xFF242C38);
            item.setOnClickListener(v -> {
                // Choosing the mode that is already current only closes the popup.
                if (modeSelectListener != null && !selected) {
                    modeSelectListener.onModeSelect(mode);
                }
                dismiss();
            });
            // Rows appear in list order.
            container.addView(item);
        }
    }

    public void setModeSelectListener(OnModeSelectListener listener) {
        this.modeSelectListener = listener;
    }
}
