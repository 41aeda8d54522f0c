/*
 * Hosts RoomFragment in a bare activity on a landscape 1280-dp screen under Robolectric and checks
 * the first box's rooms. It covers the tabs and rows built from the cloud's groups, power taps,
 * and the detail side panel with its temperature, wind, mode, run-time and trend controls. It also
 * covers the ammeter and smart-home panels. Results are checked on the views and in the cloud's
 * published list of messages, filtered by device id and property. row(), panel() and screen()
 * search the current fragments on each call, so they follow pages and panels that were rebuilt.
 * Cloud state is read and changed under the cloud's lock, and every failing path is removed in a
 * finally block.
 */
package com.app.ral.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.cloud.StandInCloud;
import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.AreaGroupBean;
import com.app.ral.room.adapter.RoomItemAdapter;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.TestEnv;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The rooms page as the app joins it: RoomFragment → RoomGroupFragment → RoomItemAdapter → side panels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RoomFragmentTest {
    /**
     * Upper bound in milliseconds for each TestEnv.waitFor.
     */
    private static final long WAIT = 10000;
    /**
     * Static, so all tests share one cloud, its state and its published list.
     */
    private static StandInCloud cloud;
    private AppCompatActivity activity;
    private RoomFragment room;

    @BeforeClass
    public static void startCloud() {
        cloud = TestEnv.cloud();
    }

    @Before
    public void showRooms() {
        // an edge hub left open by another test stays quiet: with the system off its loop switches the devices off
        System.setProperty("edgehvac.loop", "false");
        // Rows and details are read for the first box. The first row of group 0 is powered on
        // again so each test starts with it on.
        App.selectBoxDeviceNo = "EDGE-HVAC-0001";
        synchronized (cloud) {
            cloudRow(0, "1").addProperty("power", true);
        }
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        App.getScreenSize(activity);
        room = new RoomFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, room).commitNow();
        // Waits until two named rows are bound, which means the groups answer has arrived and the
        // pages exist.
        TestEnv.waitFor(() -> row("客厅") != null && row("主卧") != null, WAIT);
    }

    @After
    public void wakeTheHub() {
        // Clears the property set in showRooms, so the hub's loop can run again after this test.
        System.clearProperty("edgehvac.loop");
    }

    private View row(String name) {
        // Searches the list of every page for a bound child whose title matches. A row not laid
        // out is not a child, and null tells waitFor to keep polling.
        for (Fragment page : room.getChildFragmentManager().getFragments()) {
            RecyclerView list = page.getView() == null ? null : page.getView().findViewById(R.id.room_listview);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (name.contentEquals(text(list.getChildAt(i), R.id.room_title_tv))) return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The view shows that image (its own, or its background). */
    private boolean shows(View parent, int id, int res) {
        View v = parent.findViewById(id);
        // Takes an ImageView's own drawable when it has one and falls back to the background.
        // Drawables loaded from the same resource share a ConstantState, which is what gets
        // compared.
        Drawable d = v instanceof ImageView && ((ImageView) v).getDrawable() != null ? ((ImageView) v).getDrawable() : v.getBackground();
        return d.getConstantState().equals(activity.getDrawable(res).getConstantState());
    }

    private void click(View parent, int id) {
        parent.findViewById(id).performClick();
        // Idles the main looper so dialogs, popups and transactions posted by the click are in
        // place when the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogFragment panel() {
        for (Fragment page : room.getChildFragmentManager().getFragments()) {
            // The detail panel is a child of whichever page opened it, under the roomDetailDialog
            // tag, so every page is searched.
            Fragment f = page.getChildFragmentManager().findFragmentByTag("roomDetailDialog");
            if (f != null) return (DialogFragment) f;
        }
        return null;
    }

    /** The screen shown in the side panel a row opened. */
    private View screen() {
        // Null until the panel has put a screen with a view into its content container.
        Fragment f = panel() == null ? null : panel().getChildFragmentManager().findFragmentById(R.id.right_dialog_content);
        return f == null ? null : f.getView();
    }

    private List<String> writes(String deviceNo, String property) {
        // Copied into a new list under the published list's own lock, so callers count and index a
        // fixed snapshot. The "before" counts in the tests make the new write sit at index before.
        synchronized (cloud.published) {
            return cloud.published.stream().filter(m -> m.contains("\"deviceId\":\"" + deviceNo + "\"") && m.contains("\"" + property + "\""))
                    .collect(Collectors.toList());
        }
    }

    /** The first row of that category in that group of the first box, in the cloud's state. */
    private JsonObject cloudRow(int group, String cate) {
        // Throws if the group or the category key is missing. Every call here uses category "1"
        // with group 0 or 1.
        return cloud.state().getAsJsonObject("groups").getAsJsonArray("EDGE-HVAC-0001").get(group).getAsJsonObject()
                .getAsJsonObject("areaMap").getAsJsonArray(cate).get(0).getAsJsonObject();
    }

    private JsonObject detail(String deviceId) {
        // The detail the cloud answers for a device id such as "101". Changing it before
        // openDetail sets what the panel loads.
        return cloud.state().getAsJsonObject("details").getAsJsonObject(deviceId);
    }

    private View openDetail(String name) {
        click(row(name), R.id.list_item);
        // Waits for the title to name the room, so an earlier panel's screen is not taken for this
        // one.
        TestEnv.waitFor(() -> screen() != null && name.equals(text(screen(), R.id.title_tv)), WAIT);
        // the day trend must have come, so that no answer reaches the panel after it closed
        TestEnv.waitFor(() -> ((LineChart) screen().findViewById(R.id.chart_room)).getXAxis().getValueFormatter() instanceof IndexAxisValueFormatter, WAIT);
        return screen();
    }

    @Test
    public void tabsRowsAndRoomPicker() {
        TabLayout tabs = room.requireView().findViewById(R.id.tabs);
        // Two tabs, the second named from the cloud's second group. A room row shows its cloud
        // temperature plus the degree sign, the ammeter its reading, and the smart-home row its
        // brand with the status icon hidden.
        assertEquals(2, tabs.getTabCount());
        assertEquals("二楼", tabs.getTabAt(1).getText().toString());
        assertEquals(cloudRow(0, "1").get("temperature").getAsString() + "℃", text(row("客厅"), R.id.room_temp_tv));
        assertEquals("1280.5°", text(row("电表"), R.id.room_temp_tv));
        assertEquals("品牌：睿联", text(row("智能窗帘"), R.id.room_temp_tv));
        assertEquals(View.GONE, row("智能窗帘").findViewById(R.id.img_status).getVisibility());

        // The more-rooms popup lists the groups. Its second entry must move the pager to page 1
        // and close the popup.
        click(room.requireView(), R.id.morerom_btn);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) pop.getContentView().findViewById(R.id.pop_list)).getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) room.requireView().findViewById(R.id.viewpager)).getCurrentItem());
        assertFalse(pop.isShowing());
    }

    @Test
    public void powerOffAfterConfirmOnAtOnce() {
        // Switching off asks first. before counts the earlier switch writes, so the confirmed
        // write is the one at index before.
        click(row("客厅"), R.id.img_status);
        int before = writes("hmi-101", "switch").size();
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        TestEnv.waitFor(() -> shows(row("客厅"), R.id.img_status, R.mipmap.icon_system_switch_off), WAIT);
        assertTrue(writes("hmi-101", "switch").get(before).contains("\"switch\":false"));

        // Switching on needs no dialog, giving two writes in total from this test: off and then
        // on.
        click(row("客厅"), R.id.img_status);
        TestEnv.waitFor(() -> shows(row("客厅"), R.id.img_status, R.mipmap.icon_system_switch_on), WAIT);
        assertEquals(before + 2, writes("hmi-101", "switch").size());
    }

    @Test
    public void failedVoicePowerIsReverted() {
        AreaGroupBean bedroom = BoxBiz.allAreaMap.get("hmi-102");
        cloud.failing.add("system/writeProperties/powerSet");
        try {
            // changeSwitch takes a voice command string and returns true once it matches. The bean
            // is on at once, then goes back to off after the cloud refuses the power write, and
            // the row shows the off image.
            assertTrue(room.changeSwitch("打开主卧", true));
            assertTrue(bedroom.power);
            TestEnv.waitFor(() -> !bedroom.power, WAIT);
            assertTrue(shows(row("主卧"), R.id.img_status, R.mipmap.icon_system_switch_off));
        } finally {
            cloud.failing.remove("system/writeProperties/powerSet");
        }
    }

    @Test
    public void ammeterAndSmartHomeRowsOpenTheirPanels() {
        // The ammeter row opens an energy panel whose today figure comes from the cloud.
        View energy = openPanel("电表", R.id.today_tv);
        TestEnv.waitFor(() -> text(energy, R.id.today_tv).contains("6.7"), WAIT);
        LineChart chart = energy.findViewById(R.id.energy_chart);
        TestEnv.waitFor(() -> chart.getXAxis().getValueFormatter() instanceof IndexAxisValueFormatter, WAIT);
        // After the year tab, the chart's first x label becomes the first month.
        click(energy, R.id.energy_year);
        TestEnv.waitFor(() -> "1月".equals(chart.getXAxis().getValueFormatter().getFormattedValue(0)), WAIT);
        click(energy, R.id.close_btn);
        // Dismissal may still be pending, so a panel that is no longer added also counts as
        // closed.
        assertTrue(panel() == null || !panel().isAdded());

        // The smart-home panel lists two commands. The first turns the status switch true and the
        // second false, and each result is polled on the status text.
        View device = openPanel("智能窗帘", R.id.status_tv);
        TestEnv.waitFor(() -> text(device, R.id.status_tv).contains("switch：false"), WAIT);
        ViewGroup commands = device.findViewById(R.id.command_list);
        TestEnv.waitFor(() -> commands.getChildCount() == 2, WAIT);
        commands.getChildAt(0).performClick();
        TestEnv.waitFor(() -> text(device, R.id.status_tv).contains("switch：true"), WAIT);
        commands.getChildAt(1).performClick();
        TestEnv.waitFor(() -> text(device, R.id.status_tv).contains("switch：false"), WAIT);
    }

    private View openPanel(String row, int viewId) {
        click(row(row), R.id.list_item);
        // Waits for a view that only that panel type holds, because the screen is built after the
        // row tap answers.
        TestEnv.waitFor(() -> screen() != null && screen().findViewById(viewId) != null, WAIT);
        return screen();
    }

    @Test
    public void temperatureClampedAtMaxAndMin() {
        synchronized (cloud) {
            // With the set point already at 30, plus still writes 30, so the value is held at the
            // upper bound.
            detail("101").getAsJsonObject("tempSet").addProperty("value", "30");
        }
        View d = openDetail("客厅");
        int before = writes("hmi-101", "tempSet").size();
        click(d, R.id.btn_add);
        TestEnv.waitFor(() -> writes("hmi-101", "tempSet").size() > before, WAIT);
        assertTrue(writes("hmi-101", "tempSet").get(before).contains("\"tempSet\":30}"));
        assertEquals("30", text(d, R.id.degress_tv));
        // Closing first ensures the reopened panel loads the changed detail.
        click(d, R.id.close_btn);

        synchronized (cloud) {
            // At 16, minus writes 16. before + 1 skips the write made by the first panel.
            detail("101").getAsJsonObject("tempSet").addProperty("value", "16");
        }
        View d2 = openDetail("客厅");
        click(d2, R.id.btn_reduce);
        TestEnv.waitFor(() -> writes("hmi-101", "tempSet").size() > before + 1, WAIT);
        assertTrue(writes("hmi-101", "tempSet").get(before + 1).contains("\"tempSet\":16}"));
    }

    @Test
    public void windStepChosenOnTheBar() {
        synchronized (cloud) {
            // The wind step starts at 1, so touching the far end must change it.
            detail("101").getAsJsonObject("windSpeedSet").addProperty("value", "1");
        }
        View d = openDetail("客厅");
        View bar = d.findViewById(R.id.windspeed_progress_layout);
        assertEquals(View.VISIBLE, d.findViewById(R.id.windspeed_layout).getVisibility());
        int before = writes("hmi-101", "windSpeedSet").size();
        long t = SystemClock.uptimeMillis();
        // the bar's right end, as RoomDetailActivity sizes it: the high step
        float x = BaseActivity.getViewWidth(1280) - Utils.dip2px(activity, 25) - 2;
        // A single ACTION_UP at x, 10 chooses the step. The cloud must get step 3 and the label
        // the high-speed text.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 10, 0));
        TestEnv.waitFor(() -> writes("hmi-101", "windSpeedSet").size() > before, WAIT);
        assertTrue(writes("hmi-101", "windSpeedSet").get(before).contains("\"windSpeedSet\":3}"));
        assertEquals("高速风", text(d, R.id.windspeed_progress_tv));
    }

    @Test
    public void heatingSubModeSetFromThePicker() {
        synchronized (cloud) {
            // Copies the second entry of modeEleList in as the room's mode. The picker then offers
            // two sub-modes, and the second must write mode 5.
            detail("101").add("mode", cloud.state().getAsJsonArray("modeEleList").get(1));
        }
        View d = openDetail("客厅");
        click(d, R.id.roommode_layout);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup items = pop.getContentView().findViewById(R.id.pop_list);
        assertEquals(2, items.getChildCount());
        int before = writes("hmi-101", "mode").size();
        items.getChildAt(1).performClick();
        TestEnv.waitFor(() -> writes("hmi-101", "mode").size() > before, WAIT);
        assertTrue(writes("hmi-101", "mode").get(before).contains("\"mode\":5}"));
        assertEquals("地暖", text(d, R.id.roomode_tv));
    }

    @Test
    public void runtimeSaved() {
        synchronized (cloud) {
            detail("101").getAsJsonObject("runtime").addProperty("enable", false);
        }
        View d = openDetail("客厅");
        click(d, R.id.runtime_tv);
        // The run-time dialog is the latest dialog Robolectric saw. Start 8:30 with the switch on
        // must light the detail image, and the cloud must store 08:30.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker start = dialog.findViewById(R.id.start_picker);
        start.setCurrentHour(8);
        start.setCurrentMinute(30);
        ((CompoundButton) dialog.findViewById(R.id.runtime_switch)).setChecked(true);
        dialog.findViewById(R.id.save_btn).performClick();
        TestEnv.waitFor(() -> shows(d, R.id.runtime_tv, R.mipmap.icon_detail_runtime_on), WAIT);
        synchronized (cloud) {
            assertEquals("08:30", detail("101").getAsJsonObject("runtime").getAsJsonArray("list").get(0).getAsJsonObject().get("startTime").getAsString());
        }
    }

    @Test
    public void trendLoadedPerPeriod() {
        View d = openDetail("客厅");
        LineChart chart = d.findViewById(R.id.chart_room);
        // the day trend comes with the panel; each tab waits for its answer before the next (answers may cross)
        String[] first = {"00:00", "1日", "1月", "00:00"};
        int[] tabs = {0, R.id.temp_month, R.id.temp_year, R.id.temp_day};
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] != 0) click(d, tabs[i]);
            String label = first[i];
            TestEnv.waitFor(() -> label.equals(chart.getXAxis().getValueFormatter().getFormattedValue(0)), WAIT);
            // six points: a label for each, none after them
            assertNotEquals("", chart.getXAxis().getValueFormatter().getFormattedValue(5));
            assertEquals("", chart.getXAxis().getValueFormatter().getFormattedValue(6));
        }
    }

    @Test
    public void detailPanelBeforeItsDetailAndAfterItCloses() {
        // With the detail path failing, the panel opens without a detail. Taps on run-time and
        // mode must then open no RuntimeDialog.
        cloud.failing.add("system/smartHome/getInfo");
        try {
            click(row("客厅"), R.id.list_item);
            TestEnv.waitFor(() -> screen() != null, WAIT);
            View d = screen();
            click(d, R.id.runtime_tv);
            click(d, R.id.roommode_layout);
            assertFalse(ShadowDialog.getLatestDialog() instanceof com.app.ral.views.dialogs.RuntimeDialog);
            // a trend asked for just before the panel closes answers after it
            click(d, R.id.temp_year);
            click(d, R.id.close_btn);
            // Uses waitFor as a 1.5 s wall-clock sleep. This lets the late year-trend answer land
            // on the closed panel inside this test, before the path is restored.
            long end = System.currentTimeMillis() + 1500;
            TestEnv.waitFor(() -> System.currentTimeMillis() > end, WAIT);
        } finally {
            cloud.failing.remove("system/smartHome/getInfo");
        }
    }

    @Test
    public void aPostedDetailIsTheOneShown() {
        View d = openDetail("客厅");
        // A detail built from the cloud's JSON with its switch set to the off value, then posted
        // on EventBus. The panel must show it off at once, and a tap turns it on from that posted
        // state.
        AreaDetailBean posted = new Gson().fromJson(detail("101"), AreaDetailBean.class);
        posted.switchValue = posted.switchFalseValue;
        EventBus.getDefault().post(posted);
        assertTrue(shows(d, R.id.room_status_btn, R.mipmap.btn_room_off));
        click(d, R.id.room_status_btn);
        TestEnv.waitFor(() -> shows(d, R.id.room_status_btn, R.mipmap.btn_room_on), WAIT);
    }

    @Test
    public void aFailedLoadLeavesLaterReloadsOn() {
        cloud.failing.add("system/smartHome/deviceGroups");
        try {
            // A refresh while the groups path fails, then one second of wall time so its answer
            // arrives before the path works again.
            room.refreshData();
            long end = System.currentTimeMillis() + 1000;
            TestEnv.waitFor(() -> System.currentTimeMillis() > end, WAIT);
        } finally {
            cloud.failing.remove("system/smartHome/deviceGroups");
        }
        synchronized (cloud) {
            // A new temperature in the cloud must show after a second refresh, so one failed load
            // does not stop later loads.
            cloudRow(0, "1").addProperty("temperature", "19.5");
        }
        room.refreshData();
        TestEnv.waitFor(() -> row("客厅") != null && text(row("客厅"), R.id.room_temp_tv).equals("19.5℃"), WAIT);
    }

    @Test
    public void aRecycledRowAndARoomWithoutARowKeepTheirOwnState() {
        Gson gson = new Gson();
        AreaGroupBean first = gson.fromJson(cloudRow(0, "1"), AreaGroupBean.class), second = gson.fromJson(cloudRow(1, "1"), AreaGroupBean.class);
        RoomItemAdapter adapter = new RoomItemAdapter(activity);
        adapter.setList(Arrays.asList(first, second));
        // One holder bound to row 0 and then row 1, as recycling does. An event for the first bean
        // must leave the holder that now shows the second untouched.
        BaseViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        room.onMessageEvent(first);
        assertEquals(second.name, text(holder.itemView, R.id.room_title_tv));

        AreaGroupBean bedroom = BoxBiz.allAreaMap.get("hmi-102");
        // A bean with no refresh listener, as for a room without a row, must still let
        // changeSwitch send its switch write.
        bedroom.itemRefreshListener = null;
        int before = writes("hmi-102", "switch").size();
        assertTrue(room.changeSwitch("打开主卧", true));
        TestEnv.waitFor(() -> writes("hmi-102", "switch").size() > before, WAIT);
    }
}
