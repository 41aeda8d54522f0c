/*
 * Shows the boxes as cards and switches the active one. A card is marked selected when its edgeNo
 * equals the shared App.selectBoxDeviceNo. Tapping another card stores that number globally and in
 * preferences under select_box, drops the current MQTT subscriptions, redraws every card and sends
 * a local CHANGE_BOX_ACTION broadcast carrying the box's status.
 */
package com.app.ral.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.BoxBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.ral.R;

import java.util.List;

/**
 * 多设备选择
 */
public class MoreBoxAdapter extends BaseViewAdapter{
    private List<BoxBean> list;
    public MoreBoxAdapter(Context context) {
        super(context);
    }
    /**
     * Replaces the list reference and redraws all cards; a null list shows nothing because
     * getItemCount then returns 0.
     */
    public void setList(List<BoxBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MoreBoxViewHolder(context, this, View.inflate(context, R.layout.more_box_item, null));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The list is non-null here, since getItemCount returned a count greater than position.
        holder.refreshUi(position, list.get(position));
    }

    class MoreBoxViewHolder extends BaseViewHolder{
        private ImageView changebox_img;
        private TextView box_title_tv;
        private TextView box_connect_tv;
        private ImageView box_connect_img;

        public MoreBoxViewHolder(Context context, BaseViewAdapter adapter, View item) {
            super(context, adapter, item);
            changebox_img = getView(item, R.id.changebox_img);
            box_title_tv = getView(item, R.id.box_title_tv);
            box_connect_tv = getView(item, R.id.box_connect_tv);
            box_connect_img = getView(item, R.id.box_connect_img);

            View itemView = getView(item, R.id.item);
            // A size is only given when the item has none, so sizes already set are kept; the card
            // then gets getViewWidth(431) by getViewHeight(360).
            if (itemView.getLayoutParams() == null) {
                BaseActivity baseActivity = (BaseActivity) context;
                int itemWidth = BaseActivity.getViewWidth(431);
                int itemHeight = BaseActivity.getViewHeight(360);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(itemWidth, itemHeight);
                itemView.setLayoutParams(layoutParams);
            }
        }

        @Override
        public void refreshUi(int position, BaseBean entity) {
            super.refreshUi(position, entity);
            BoxBean box = (BoxBean) entity;
            // Selection comes from the global device number at bind time, so every redraw reflects
            // the latest choice without a per-item flag.
            boolean isSelected = box.edgeNo.equals(App.selectBoxDeviceNo);
            changebox_img.setBackgroundResource(isSelected ? R.mipmap.icon_box_sel : R.mipmap.icon_box_unsel);
            box_title_tv.setText(box.name);
            box_connect_tv.setText(isSelected ? R.string.box_connect_status_on : R.string.box_connect_status_off);
            box_connect_img.setBackgroundResource(isSelected ? R.drawable.mode_on : R.drawable.mode_off);

            changebox_img.setOnClickListener(view -> {
                // Tapping the card that is already selected does nothing, so no unsubscribe or
                // broadcast is repeated.
                if (!box.edgeNo.equals(App.selectBoxDeviceNo)){
                    App.selectBoxDeviceNo = box.edgeNo;
                    SharedPrefUtils.saveData(MoreBoxAdapter.this.context, "select_box", App.selectBoxDeviceNo);
                    MqttBiz.getInstance().unSubscribeTopics();
                    // All items are redrawn, not just this one, so the previously selected card
                    // also switches to its off state.
                    notifyDataSetChanged();
                    LocalBroadcastManager.getInstance(MoreBoxAdapter.this.context)
                            .sendBroadcast(new Intent("com.app.ral.CHANGE_BOX_ACTION")
                                    .putExtra("status", box.status));
                }
            });
        }
    }
}
