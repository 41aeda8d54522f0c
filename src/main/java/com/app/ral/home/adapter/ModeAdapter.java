/*
 * Shows a fixed set of modes from RalConstData as cards, with at most one active, tracked by
 * selectModeIndex. Tapping a card when none is active switches at once; otherwise a confirm dialog
 * asks whether to turn off the active mode or change to the tapped one. A change is sent to the
 * selected box through BoxBiz only while switch_serial is off, and the index moves only when the
 * reply status is 0.
 */
package com.app.ral.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.devlib.views.ColorFilterImageView;
import com.app.ral.R;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.dialogs.ConfirmDialog;

/**
 * 模式切换
 */
public class ModeAdapter extends BaseViewAdapter {
    /**
     * -1 means no mode is active; any other value is an index into MODE_TITLES, MODE_ICONS and
     * MODE_KEYS.
     */
    private int selectModeIndex = -1;

    public ModeAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemCount() {
        return RalConstData.MODE_TITLES.size();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ModeViewHolder(context, this, View.inflate(context, R.layout.mode_item, null));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // No bean is passed; refreshUi reads the title and icon from RalConstData by position
        // alone.
        holder.refreshUi(position, null);
    }

    /**
     * Sets the active mode without contacting the box and redraws every card; pass -1 to show none
     * as active.
     */
    public void setSelectModeIndex(int selectModeIndex) {
        this.selectModeIndex = selectModeIndex;
        notifyDataSetChanged();
    }

    public int getSelectModeIndex() {
        return selectModeIndex;
    }

    class ModeViewHolder extends BaseViewHolder {
        View list_item;
        TextView modetitle_tv;
        ColorFilterImageView modeimg;
        ImageView modeswitch_img;

        public ModeViewHolder(Context context, BaseViewAdapter adapter, View item) {
            super(context, adapter, item);
            list_item = getView(item, R.id.list_item);
            modetitle_tv = getView(item, R.id.modetitle_tv);
            modeimg = getView(item, R.id.modeimg);
            modeswitch_img = getView(item, R.id.modeswitch_img);
            modeimg.getLayoutParams().width = modeimg.getLayoutParams().height = BaseActivity.getViewWidth(125);
            list_item.getLayoutParams().width = BaseActivity.getViewWidth(405);
            list_item.getLayoutParams().height = BaseActivity.getViewHeight(360);
            // A 1280x800 screen gets a shorter card, getViewHeight(325) instead of 360.
            if (App.width == 1280 && App.height == 800) {
                list_item.getLayoutParams().height = BaseActivity.getViewHeight(325);
            }
            modeswitch_img.getLayoutParams().width = BaseActivity.getViewWidth(116);
            modeswitch_img.getLayoutParams().height = BaseActivity.getViewHeight(50);
        }

        @Override
        public void refreshUi(final int position, BaseBean entity) {
            super.refreshUi(position, entity);
            modetitle_tv.setText(RalConstData.MODE_TITLES.get(position));
            modeimg.setBackgroundResource(RalConstData.MODE_ICONS[position]);
            // The active card gets a white title, on-state icons and the blue gradient; every
            // other card gets the dark title and white gradient.
            modetitle_tv.setTextColor(selectModeIndex == position ? 0xFFFFFFFF : Color.parseColor("#242C38"));
            Utils.setDrawable(ModeAdapter.this.context, 2, modetitle_tv, selectModeIndex == position ? R.drawable.mode_on : R.drawable.mode_off);
            list_item.setBackgroundResource(selectModeIndex == position ? R.drawable.bg_rect_bluegradient_10 : R.drawable.bg_rect_whitegradient_10);
            modeswitch_img.setBackgroundResource(selectModeIndex == position ? R.mipmap.icon_mode_state_on : R.mipmap.icon_mode_state_off);
            list_item.setOnClickListener(v -> {
                // With no active mode the tap acts at once, since there is no running mode to turn
                // off or replace.
                if (selectModeIndex == -1) {
                    changeSwitch(position);
                } else {
                    changeSwitchConfirm(position);
                }
            });
        }

        /**
         * 切换模式前需要提示用户是否切换
         */
        private void changeSwitchConfirm(final int position) {
            // Tapping the active card asks whether to shut down the system; tapping another asks
            // whether to switch to its mode. Only the right button goes on to changeSwitch.
            String desc = selectModeIndex ==  position ? "确认关闭系统吗？" : "是否切换到" + RalConstData.MODE_TITLES.get(position) + "模式";
            new ConfirmDialog(ModeAdapter.this.context)
                    .setContent(desc)
                    .setClickListener(new ConfirmDialog.OnClickListener() {
                        @Override
                        public void onRightClick() {
                            changeSwitch(position);
                        }
                        @Override
                        public void onLeftClick() {
                        }
                    }).show();
        }

        /**
         * 切换模式
         *
         * @param position position
         */
        private void changeSwitch(final int position) {
            if (!SharedPrefUtils.obtainBooleanData(ModeAdapter.this.context, "switch_serial", false)) {
                // The last argument is true when the tapped mode differs from the active one, and
                // false when it is the active one.
                BoxBiz.changeMode(ModeAdapter.this.context, App.selectBoxDeviceNo, RalConstData.MODE_KEYS.get(position), selectModeIndex != position, (status, msg, data) -> {
                    if (status == 0) {
                        // On success, a tap on the active mode clears the selection to -1 and any
                        // other tap makes that mode active; with index 2 active, tapping 2 gives
                        // -1 and tapping 4 gives 4.
                        if (selectModeIndex == position) {
                            selectModeIndex = -1;
                        } else {
                            selectModeIndex = position;
                        }
                    } else {
                        Toast.makeText(ModeAdapter.this.context, msg, Toast.LENGTH_LONG).show();
                    }
                    // Redraws even on failure, so every card matches selectModeIndex again.
                    notifyDataSetChanged();
                });
            }
        }
    }
}
