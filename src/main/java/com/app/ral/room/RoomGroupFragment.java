/*
 * Lists the devices of one group page in a three-column grid. areaMap is a public field set by the
 * owner. refreshRows flattens its category lists, in the map's iteration order, into one row list
 * for RoomItemAdapter. A local broadcast named after the package plus ".update_areagroup" triggers
 * another flatten, so changes made to the map are picked up. The receiver is registered in
 * onViewCreated and unregistered in onDestroyView, so it is active only while the view exists.
 */
package com.app.ral.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseFragment;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.ral.R;
import com.app.ral.room.adapter.RoomItemAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 一个分组的页面：areaMap 中各分类的设备依次列出；收到 "<包名>.update_areagroup" 时重绘
 */
public class RoomGroupFragment extends BaseFragment {
    /**
     * Read again on every refresh; if it is null, the grid is empty.
     */
    public Map<String, List<AreaGroupBean>> areaMap;
    private RoomItemAdapter adapter;

    @Override
    public int getContentView() {
        return R.layout.room_group_layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView room_listview = getView(R.id.room_listview);
        // Three columns per row.
        RecyclerViewLayout.setRecyclerViewGrid(requireActivity(), room_listview, 3);
        adapter = new RoomItemAdapter(requireActivity());
        adapter.setFragmentManager(getChildFragmentManager());
        room_listview.setAdapter(adapter);
        refreshRows();
        // Registered only after the adapter is created, because refreshRows calls adapter.setList.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(updateReceiver,
                new IntentFilter(requireActivity().getPackageName() + ".update_areagroup"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so a destroyed view never receives
        // refreshes.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(updateReceiver);
    }

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshRows();
        }
    };

    private void refreshRows() {
        List<AreaGroupBean> rows = new ArrayList<>();
        if (areaMap != null) {
            // Row order follows the map's iteration order, and null category lists are skipped.
            for (List<AreaGroupBean> cateList : areaMap.values()) {
                if (cateList != null) {
                    rows.addAll(cateList);
                }
            }
        }
        adapter.setList(rows);
    }
}
