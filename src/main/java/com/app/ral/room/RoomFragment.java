/*
 * Shows the room groups of the selected box as tabbed pages, one child page per group, with a
 * drop-down list for jumping to a page. refreshData loads the groups on a pool thread through
 * BoxBiz. On success it replaces mlist and installs a fresh pager adapter on the UI thread. A
 * box-change broadcast, a ResetGroupMode event and becoming visible with no data all call it
 * again. changeSwitch and changeTemp find rooms whose name occurs inside a title string and send
 * commands for them, while MQTT events update the shared room beans and either redraw the bound
 * row or broadcast an update.
 */
package com.app.ral.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.app.devlib.app.App;
import com.app.devlib.base.BaseFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.service.ResetGroupMode;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.views.MoreRoomPop;
import com.jalnedex.edgehvac.core.server.thread.BlockedThreadPool;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomFragment extends BaseFragment {

    private XTabLayout tabs;
    private ViewPager viewpager;
    /**
     * Null until the first successful load, then replaced whole on each one; the adapter, the
     * popup, changeSwitch and changeTemp all read it.
     */
    private List<AreaGroupBean> mlist;
    /**
     * Guards refreshData against overlapping loads; it is reset when the request answers, whether
     * or not it succeeded.
     */
    private boolean isComplate = true;

    private MoreRoomPop moreRoomPop;


    @Override
    public int getContentView() {
        return R.layout.room_layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabs = getView(R.id.tabs);
        View morerom_btn = getView(R.id.morerom_btn);

        viewpager = getView(R.id.viewpager);
        // Registers the subscriber methods below for MQTT, room and group-mode events;
        // onDestroyView unregisters them.
        EventBus.getDefault().register(this);

        morerom_btn.setOnClickListener(v -> {
            // The popup lists the groups, so there is nothing to show before a load has returned
            // at least one.
            if (mlist == null || mlist.isEmpty()) {
                return;
            }
            // Any open popup is dismissed and replaced, so only one is shown and it lists the
            // current mlist.
            if (moreRoomPop != null) {
                moreRoomPop.dismiss();
                moreRoomPop = null;
            }
            moreRoomPop = new MoreRoomPop(requireActivity(), mlist)
                    .setItemSelectListener(index -> viewpager.setCurrentItem(index, true));
            // Dismissal restores the full window brightness that showPopBg(true) lowered.
            moreRoomPop.setOnDismissListener(() -> showPopBg(false));
            // The 120 and 7 offsets are dp, converted to pixels for the screen density.
            moreRoomPop.showAsDropDown(v, Utils.dip2px(requireActivity(), 120), Utils.dip2px(requireActivity(), 7));
            showPopBg(true);
        });
        refreshData();

        // Each broadcast with this action reloads the groups for the box now held in
        // App.selectBoxDeviceNo.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(changeBoxReceiver, new IntentFilter("com.app.ral.CHANGE_BOX_ACTION"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (moreRoomPop != null) {
            moreRoomPop.dismiss();
            moreRoomPop = null;
        }
        // Exceptions are printed and swallowed so teardown carries on even if requireActivity
        // throws because the fragment is detached.
        try {
            EventBus.getDefault().unregister(this);
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(changeBoxReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    BroadcastReceiver changeBoxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshData();
        }
    };

    /**
     * Dims the whole activity window to alpha 0.7 while the popup shows and returns it to 1.0
     * afterwards; FLAG_DIM_BEHIND is added on both calls.
     */
    private void showPopBg(boolean show) {
        WindowManager.LayoutParams lp = requireActivity().getWindow().getAttributes();
        lp.alpha = show ? 0.7f : 1.0f;
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        requireActivity().getWindow().setAttributes(lp);
    }

    /**
     * Builds one RoomGroupFragment per group in mlist, with the group names as tab titles.
     */
    class FragmentAdapter extends FragmentStatePagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            RoomGroupFragment fragment = new RoomGroupFragment();
            // The child gets the group's own map, holding the same bean objects that changeSwitch
            // and the MQTT handlers change.
            fragment.areaMap = mlist.get(position).areaMap;
            return fragment;
        }

        @Override
        public int getCount() {
            return mlist == null ? 0 : mlist.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mlist.get(position).name;
        }


        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as gone on a data change, so pages
            // are rebuilt instead of reused.
            return FragmentStatePagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Walks each group, then each category list in its areaMap, and acts on the first room whose
     * name occurs inside title. For example, the title "turn on Bedroom" matches a room named
     * "Bedroom". Returns true once a request is sent, false when nothing is loaded or nothing
     * matches.
     */
    public boolean changeSwitch(String title, boolean isOpen) {
        if (mlist == null) {
            return false;
        }
        for (AreaGroupBean areaGroupBean : mlist) {
            Map<String, List<AreaGroupBean>> amap = areaGroupBean.areaMap;
            Set<String> keySet = amap.keySet();
            for (String cateId : keySet) {
                List<AreaGroupBean> cateList = amap.get(cateId);
                // A category key mapped to null is skipped.
                if (cateList == null) {
                    continue;
                }
                for (AreaGroupBean areaBean : cateList) {
                    if (title.contains(areaBean.name)) {
                        System.out.println("changeSwitch title->" + title + " aswitch->" + isOpen);
                        // Power is set before the request answers, so a redraw in between already
                        // shows the requested state.
                        areaBean.power = isOpen;
                        // The power value is sent as "1" for on and "0" for off.
                        BoxBiz.setPower(getContext(), areaBean.deviceNo, App.selectBoxDeviceNo, areaBean.power ? "1" : "0",
                                (code, msg, data) -> {
                                    // revert the optimistic state when the request fails
                                    if (code != 0) {
                                        areaBean.power = !isOpen;
                                    }
                                    // A room not bound to a row shows its state when it is next bound.
                                    if (areaBean.itemRefreshListener != null) {
                                        requireActivity().runOnUiThread(() -> areaBean.itemRefreshListener.onItemRefresh(areaBean));
                                    }
                                });
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the same lookup as changeSwitch but does not stop at the first match: every room whose
     * name occurs in title gets setTemp with temp passed through unchanged. Success changes
     * nothing locally; a failure shows the returned message as a toast.
     */
    public void changeTemp(String title, String temp) {
        if (mlist == null) {
            return;
        }
        for (AreaGroupBean areaGroupBean : mlist) {
            Map<String, List<AreaGroupBean>> amap = areaGroupBean.areaMap;
            Set<String> keySet = amap.keySet();
            for (String cateId : keySet) {
                List<AreaGroupBean> cateList = amap.get(cateId);
                if (cateList == null) {
                    continue;
                }
                for (AreaGroupBean areaBean : cateList) {
                    if (title.contains(areaBean.name)) {
                        System.out.println("changeTemp title->" + title + " value->" + temp);
                        BoxBiz.setTemp(requireActivity(), areaBean.deviceNo, App.selectBoxDeviceNo,
                                temp, (code, msg, data) -> {
                                    if (code != 0) {
                                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                    }
                }
            }
        }
    }

    public void refreshData() {
        if (!isComplate) {
            return;
        }
        // With serial switching enabled nothing is loaded.
        if (SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)) {
            return;
        }
        // Cleared before submitting, so any call made while this load is pending returns at the
        // first check.
        isComplate = false;
        // The load runs on BlockedThreadPool, and the view changes below are posted with
        // runOnUiThread because the callback is not assumed to run on the main thread.
        BlockedThreadPool.getBlockedThreadPool().submit(() -> {
            BoxBiz.getAreaGroupList(requireActivity(), App.selectBoxDeviceNo, (code, msg, groups) -> {
                // Reset before the code check, so a failed load does not block later calls.
                isComplate = true;
                if (code == 0) {
                    System.out.println("roomFragment refreshData");
                    // mlist is swapped on the callback's thread before the new adapter reads it on
                    // the UI thread.
                    mlist = groups;
                    requireActivity().runOnUiThread(() -> {
                        // A new adapter on every success; setupWithViewPager rebuilds the tabs
                        // from getPageTitle.
                        FragmentAdapter adapter = new FragmentAdapter(getChildFragmentManager());
                        viewpager.setAdapter(adapter);
                        tabs.setupWithViewPager(viewpager);
                    });
                }
            });
        });

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible reloads only when nothing is loaded; otherwise the existing beans stay
        // and events keep them current.
        if (!hidden) {
            if (mlist == null || mlist.isEmpty()) {
                refreshData();
            }
        }
    }

    /**
     * BACKGROUND mode runs this off the main thread, so row redraws are posted to the UI thread.
     * The room is looked up in BoxBiz.allAreaMap by deviceId, and unknown devices are ignored.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(MqttMsgEvent msgEvent) {
        Object data = msgEvent.getData();
        if (data == null) return;
        MQTTMsgBean msgBean = (MQTTMsgBean) data;
        AreaGroupBean areaBean = BoxBiz.allAreaMap.get(msgBean.deviceId);
        if (areaBean == null) return;
        try {
            // A write reply updates power only, and only when it carries a switch value. A report
            // updates each of switch, temperature and humidity that is present.
            if (msgBean.topic.endsWith("/properties/write/reply") && msgBean.properties.get("switch") != null) {
                areaBean.power = (Boolean) msgBean.properties.get("switch");
            } else if (msgBean.topic.endsWith("/properties/report")) {
                // A missing key becomes "", so the isEmpty check skips it; a present value such as
                // 23.5 becomes "23.5" and is applied.
                if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("switch") == null ? "" : msgBean.properties.get("switch")))) {
                    areaBean.power = (Boolean) msgBean.properties.get("switch");
                }
                if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("temperature") == null ? "" : msgBean.properties.get("temperature")))) {
                    areaBean.temperature = String.valueOf(msgBean.properties.get("temperature"));
                }
                if (!TextUtils.isEmpty(String.valueOf(msgBean.properties.get("humidity") == null ? "" : msgBean.properties.get("humidity")))) {
                    areaBean.humidity = String.valueOf(msgBean.properties.get("humidity"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A room bound to a row is redrawn directly. Otherwise an intent named after the package
        // plus ".update_areagroup" is broadcast for any receiver registered for it.
        if (areaBean.itemRefreshListener != null) {
            requireActivity().runOnUiThread(() -> areaBean.itemRefreshListener.onItemRefresh(areaBean));
        } else {
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent(requireActivity().getPackageName() + ".update_areagroup"));
        }
        System.out.println("roomfragment onMessageEvent");
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AreaGroupBean areaBean) {
        if (areaBean.itemRefreshListener != null) {
            requireActivity().runOnUiThread(() -> areaBean.itemRefreshListener.onItemRefresh(areaBean));
        } else {
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent(requireActivity().getPackageName() + ".update_areagroup"));
        }
        System.out.println("roomfragment onMessageEvent");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ResetGroupMode groupMode) {
        refreshData();
    }


}
