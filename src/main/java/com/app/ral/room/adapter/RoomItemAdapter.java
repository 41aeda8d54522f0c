/*
 * Binds room beans to rows that show the name, the power switch, humidity, and either temperature,
 * energy use or device and brand details. Each holder registers itself as its bean's refresh
 * listener so RoomFragment can redraw one row after an MQTT message or a command result. Tapping
 * the switch icon sends a power command, asking for confirmation before switching off. Tapping the
 * row opens a side dialog whose page depends on the room's kind, which needs setFragmentManager to
 * have been called before any tap.
 */
package com.app.ral.room.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.R;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.bumptech.glide.Glide;

import java.util.List;

public class RoomItemAdapter extends BaseViewAdapter {
    /**
     * Holds the caller's list itself, so the beans are the objects RoomFragment updates.
     */
    private List<AreaGroupBean> list;
    private FragmentManager fragmentManager;

    public RoomItemAdapter(Context context) {
        super(context);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Replaces the list and redraws every row.
     */
    public void setList(List<AreaGroupBean> list) {
        this.list = list;
        this.notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the row's layout params come from the list that adds it.
        return new RoomItemViewHolder(context, this, View.inflate(context, R.layout.room_item_layout, null));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.refreshUi(position, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    class RoomItemViewHolder extends BaseViewHolder implements BaseViewAdapter.OnItemRefreshListener {
        private final ImageView room_icon;
        private final ImageView img_status;
        private final TextView room_title_tv;
        private final View list_item;
        private final TextView room_temp_tv;
        private final TextView room_tempunit_tv;
        private final TextView room_humidity_tv;
        private final TextView room_humidityunit_tv;
        /**
         * The bean this holder shows now; binding another bean uses it to clear the old bean's
         * listener.
         */
        private AreaGroupBean bound;

        public RoomItemViewHolder(Context context, BaseViewAdapter adapter, View view) {
            super(context, adapter, view);
            list_item = getView(view, R.id.list_item);
            room_icon = getView(view, R.id.room_icon);
            img_status = getView(view, R.id.img_status);
            room_title_tv = getView(view, R.id.room_title_tv);
            room_temp_tv = getView(view, R.id.room_temp_tv);
            room_tempunit_tv = getView(view, R.id.room_tempunit_tv);
            room_humidity_tv = getView(view, R.id.room_humidity_tv);
            room_humidityunit_tv = getView(view, R.id.room_humidityunit_tv);
        }


        @Override
        public void refreshUi(int position, BaseBean baseBean) {
            super.refreshUi(position, baseBean);
            AreaGroupBean areaGroupBean = (AreaGroupBean) baseBean;
            // Binding overwrites the bean's listener, so the bean points at the holder that bound
            // it last; a recycled row leaves the bean it showed before without one.
            if (bound != null && bound != areaGroupBean && bound.itemRefreshListener == this) {
                bound.itemRefreshListener = null;
            }
            bound = areaGroupBean;
            areaGroupBean.itemRefreshListener = this;
            room_title_tv.setText(areaGroupBean.name);
            img_status.setImageResource(areaGroupBean.power ? R.mipmap.icon_system_switch_on : R.mipmap.icon_system_switch_off);

            // A null or empty humidity hides both value and unit; "45" is shown as "45%".
            if (TextUtils.isEmpty(areaGroupBean.humidity)) {
                room_humidity_tv.setVisibility(View.GONE);
                room_humidityunit_tv.setVisibility(View.GONE);
            } else {
                room_humidity_tv.setText(areaGroupBean.humidity + "%");
                room_humidity_tv.setVisibility(View.VISIBLE);
                room_humidityunit_tv.setVisibility(View.VISIBLE);
            }

            // Icons load only when serial switching is off, falling back to the app logo when the
            // bean has no icon.
            if (!SharedPrefUtils.obtainBooleanData(context, "switch_serial", false)) {
                if (TextUtils.isEmpty(areaGroupBean.icon)) {
                    Glide.with(context).load(R.drawable.applogo).into(room_icon);
                } else {
                    Glide.with(context).load(areaGroupBean.icon).into(room_icon);
                }
            }
            // Category 5 rows show the device number and brand and hide the switch. Ammeter rows
            // show totalElec and hide it too. All other rows show temperature and the switch.
            if (areaGroupBean.categoryId == 5) {
                img_status.setVisibility(View.GONE);
                room_tempunit_tv.setTextSize(12);
                room_tempunit_tv.setText("设备标识：" + areaGroupBean.deviceNo);
                room_temp_tv.setText("品牌：" + areaGroupBean.brandName);
                room_temp_tv.setTextSize(14);
            } else {
                if ("ammeter".equals(areaGroupBean.modelType)) {
                    img_status.setVisibility(View.GONE);
                    room_temp_tv.setText(areaGroupBean.totalElec + "°");
                    room_tempunit_tv.setText("能耗");
                } else {
                    img_status.setVisibility(View.VISIBLE);
                    room_temp_tv.setText(areaGroupBean.temperature + "℃");
                    room_tempunit_tv.setText("温度");
                }
                // Text sizes are set in every branch because category 5 rows change them, and a
                // recycled view would otherwise keep those sizes.
                room_temp_tv.setTextSize(20);
                room_tempunit_tv.setTextSize(14);
            }

            // Listeners are set again on each bind so they act on the bean now shown, not on one
            // the recycled view showed before.
            img_status.setOnClickListener(v -> {
                changeSwitchConfirm(areaGroupBean, !areaGroupBean.power);
            });

            // The ammeter check comes first, so an ammeter in category 5 opens the energy page.
            // The smart-home page gets deviceNo, and the room page gets deviceId.
            list_item.setOnClickListener(v -> {
                if ("ammeter".equals(areaGroupBean.modelType)) {
                    RightDialogFragment dialogFragment = new RightDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_path", "com.app.ral.room.EnergyMonitorFragment");
                    dialogFragment.setArguments(bundle);
                    dialogFragment.show(fragmentManager, "roomDetailDialog");
                } else if (areaGroupBean.categoryId == 5) {
                    RightDialogFragment dialogFragment = new RightDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_path", "com.app.ral.room.SmartHomeDetailFragment");
                    bundle.putString("deviceNo", areaGroupBean.deviceNo);
                    dialogFragment.setArguments(bundle);
                    dialogFragment.show(fragmentManager, "roomDetailDialog");
                } else {
                    RightDialogFragment dialogFragment = new RightDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_path", "com.app.ral.room.RoomDetailActivity");
                    bundle.putInt("deviceId", areaGroupBean.deviceId);
                    dialogFragment.setArguments(bundle);
                    dialogFragment.show(fragmentManager, "roomDetailDialog");
                }
            });

        }

        /**
         * Switching on is sent at once. Switching off waits for the right button of the confirm
         * dialog, and the left button does nothing.
         */
        private void changeSwitchConfirm(final AreaGroupBean areaGroupBean, final boolean isOpen) {
            if (isOpen) {
                changeSwitch(areaGroupBean, isOpen);
            } else {
                new ConfirmDialog(context).setContent("确认关闭该设备吗？")
                        .setClickListener(new ConfirmDialog.OnClickListener() {
                            @Override
                            public void onLeftClick() {
                            }

                            @Override
                            public void onRightClick() {
                                changeSwitch(areaGroupBean, isOpen);
                            }
                        }).show();
            }
        }

        /**
         * Does nothing in serial mode. Power changes only when code is 0, and every row is redrawn
         * either way so the icon shows the state actually held.
         */
        private void changeSwitch(final AreaGroupBean areaGroupBean, final boolean isOpen) {
            if (SharedPrefUtils.obtainBooleanData(context, "switch_serial", false)) {
                return;
            }
            BoxBiz.setPower(context, areaGroupBean.deviceNo, App.selectBoxDeviceNo, isOpen ? "1" : "0", (code, msg, data) -> {
                if (code == 0) {
                    areaGroupBean.power = isOpen;
                }
                notifyDataSetChanged();
            });
        }

        /**
         * Position 0 is passed because this redraw has no adapter position; the bean alone decides
         * what the row shows, and rebinding keeps this holder as its listener.
         */
        @Override
        public void onItemRefresh(BaseBean baseBean) {
            refreshUi(0, baseBean);
        }
    }
}
