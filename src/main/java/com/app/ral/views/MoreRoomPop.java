/*
 * Popup listing group names as rows; clicking one reports its position in the given list and
 * closes the popup. The listener setter returns the popup so it can be chained after the
 * constructor.
 */
package com.app.ral.views;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.devlib.models.AreaGroupBean;
import com.app.ral.R;

import java.util.List;

/**
 * 房间分组选择弹窗：点击一项回调其下标并关闭
 */
public class MoreRoomPop extends PopupWindow {
    private OnItemSelectListener itemSelectListener;

    public interface OnItemSelectListener {
        void onItemSelect(int index);
    }

    public MoreRoomPop(Activity activity, List<AreaGroupBean> list) {
        super(View.inflate(activity, R.layout.more_pop_layout, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        LinearLayout container = getContentView().findViewById(R.id.pop_list);
        // The reported index is the position in list, so the caller can map it back with
        // list.get(index).
        for (int i = 0; i < list.size(); i++) {
            TextView item = (TextView) View.inflate(activity, R.layout.more_pop_item, null);
            item.setText(list.get(i).name);
            // A per-iteration copy for the lambda.
            final int index = i;
            item.setOnClickListener(v -> {
                if (itemSelectListener != null) {
                    itemSelectListener.onItemSelect(index);
                }
                // Dismisses even when no listener is set.
                dismiss();
            });
            container.addView(item);
        }
    }

    public MoreRoomPop setItemSelectListener(OnItemSelectListener listener) {
        this.itemSelectListener = listener;
        return this;
    }
}
