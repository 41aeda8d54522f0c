/*
 * Runs the home page of MainScreen under Robolectric, backed by the cloud from TestEnv. Taps on
 * mode rows, the wind seek bar, the scene button and the run-time dialog must change the first
 * box's JSON in the cloud. Cloud answers and EventBus posts must change what the page shows. Each
 * test opens a fresh MainScreen in open(), waits there for the first load and closes it in
 * close(). Tests that make a cloud path fail add it to the cloud's failing set and remove it in a
 * finally block, so the failure ends with the test even when an assertion throws.
 */
package com.app.ral.home;

import static com.app.ral.MainScreen.box1;
import static com.app.ral.MainScreen.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.app.App;
import com.app.devlib.models.SystemStateBean;
import com.app.ral.MainScreen;
import com.app.ral.R;
import com.app.ral.TestEnv;
import com.app.ral.home.adapter.ModeAdapter;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.app.ral.views.dialogs.RuntimeDialog;
import com.jalnedex.edgehvac.hvac.common.model.SystemState;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home page as MainActivity shows it, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HomeFragmentTest {
    /**
     * Opened afresh before each test and closed after it. The helpers below read views through
     * home.requireView(), so they work only while home has a view.
     */
    private MainScreen screen;
    private HomeFragment home;

    @BeforeClass
    public static void cloud() {
        // Brings the cloud up before the first MainScreen opens, because open() already waits on
        // its answers.
        TestEnv.cloud();
    }

    @Before
    public void open() {
        screen = MainScreen.open();
        home = screen.home();
        // Waits up to 5000 ms until the adapter reports no selected mode (-1) and the weather
        // label shows the cloud's value. This way each test starts from the loaded page rather
        // than a half-filled one.
        TestEnv.waitFor(() -> selected() == -1 && text(R.id.weather_tv).equals("26°"), 5000);
    }

    @After
    public void close() {
        screen.close();
    }

    private String text(int id) {
        // Casts to TextView, so the id must be a TextView. requireView throws once the fragment's
        // view is gone.
        return ((TextView) home.requireView().findViewById(id)).getText().toString();
    }

    private int selected() {
        // Index the ModeAdapter marks as selected. -1 means no mode is on, which open() and the
        // switch-off test wait for.
        RecyclerView list = home.requireView().findViewById(R.id.mode_listview);
        return ((ModeAdapter) list.getAdapter()).getSelectModeIndex();
    }

    /** With no mode on, a tap switches at once. */
    private void tapMode(int position) {
        // findViewHolderForAdapterPosition gives null for a row not laid out, so the position must
        // be one the landscape size in @Config lays out.
        RecyclerView list = home.requireView().findViewById(R.id.mode_listview);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.list_item).performClick();
    }

    /**
     * For taps made while a mode is already on: the tap raises a ConfirmDialog, and its right
     * button confirms the change.
     */
    private void clickMode(int position) {
        tapMode(position);
        dialog(ConfirmDialog.class).findViewById(R.id.right_btn).performClick();
    }

    private int background(int id) {
        // Reads, through the Robolectric shadow, the resource id the background was created from.
        // The tests compare ids instead of drawables.
        return shadowOf(home.requireView().findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsStateWeatherNoticeAndAirQuality() {
        // the box's edge starts off, in refrigeration, in the auto scene: the cloud shows it so
        SystemState fresh = new SystemState();
        // A new SystemState holds the defaults, and the first box's switch, mode name and scene
        // name in the cloud must equal them.
        assertEquals(fresh.getSystemSwitch(), box1().get("systemSwitch").getAsBoolean());
        assertEquals(fresh.getMode().toStr(), box1().get("mode").getAsString());
        assertEquals(fresh.getSceneType().getName(), box1().get("scene").getAsString());
        // The notice text comes in its own answer, so it is polled before the fields that follow
        // are asserted directly.
        TestEnv.waitFor(() -> text(R.id.notice_tv).equals("新风机滤网已使用 90 天，请及时清洗。"), 5000);
        assertEquals("低风", text(R.id.windspeed_tv));
        assertEquals(R.mipmap.intelligent_mode_on, background(R.id.intelligent_img));
        assertEquals(R.mipmap.icon_runtime_off, background(R.id.runtime_img));
        // The air-quality list holds four entries and its empty placeholder is hidden.
        assertEquals(4, ((RecyclerView) home.requireView().findViewById(R.id.airinfo_listview)).getAdapter().getItemCount());
        assertEquals(View.GONE, home.requireView().findViewById(R.id.air_empty).getVisibility());
    }

    @Test
    public void modeChangeIsConfirmedSentAndUndoneWhenRefused() {
        // With no mode on, the first tap selects mode 0 and turns the system on without a dialog.
        tapMode(0);
        TestEnv.waitFor(() -> selected() == 0 && box1().get("systemSwitch").getAsBoolean(), 5000);
        // From here the cloud refuses the change-mode path, so the confirmed switch to mode 2
        // fails.
        TestEnv.cloud().failing.add("system/business/changeMode");
        try {
            clickMode(2);
            // The refusal ends in a toast. The selection must be back on 0 and the cloud's mode
            // unchanged.
            TestEnv.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
            assertEquals(0, selected());
            assertEquals("refrigeration", box1().get("mode").getAsString());
        } finally {
            TestEnv.cloud().failing.remove("system/business/changeMode");
        }
    }

    @Test
    public void tappingTheActiveModeTurnsTheSystemOff() {
        // Turns mode 1 on first, so the next tap hits the active mode.
        tapMode(1);
        TestEnv.waitFor(() -> selected() == 1 && box1().get("systemSwitch").getAsBoolean(), 5000);
        clickMode(1);
        // Confirming that tap leaves no mode selected and systemSwitch false in the cloud.
        TestEnv.waitFor(() -> selected() == -1 && !box1().get("systemSwitch").getAsBoolean(), 5000);
    }

    @Test
    public void windSpeedFromTheSeekBarGoesToTheCloud() {
        SeekBar seekbar = home.requireView().findViewById(R.id.windspeed_seekbar);
        // Calls the listener directly with progress 2 and fromUser true, as a drag would. Step 2
        // must reach the cloud as highWind and set the label.
        shadowOf(seekbar).getOnSeekBarChangeListener().onProgressChanged(seekbar, 2, true);
        TestEnv.waitFor(() -> text(R.id.windspeed_tv).equals("高风") && box1().get("fanSpeed").getAsString().equals("highWind"), 5000);
    }

    @Test
    public void fanSpeedsSLowWindAndSHighWindShowAsLowAndHigh() {
        SeekBar seekbar = home.requireView().findViewById(R.id.windspeed_seekbar);
        SystemStateBean state = new SystemStateBean();
        state.fanSpeed = "sHighWind";
        // The assertions follow each post with no wait: sHighWind must put the bar on step 2, and
        // sLowWind on step 0.
        EventBus.getDefault().post(state);
        assertEquals(2, seekbar.getProgress());
        state.fanSpeed = "sLowWind";
        EventBus.getDefault().post(state);
        assertEquals(0, seekbar.getProgress());
    }

    @Test
    public void leaveHomeSceneGoesToTheCloud() {
        home.requireView().findViewById(R.id.leave_home_mode).performClick();
        // The scene change is polled in the cloud first and then on the leave-home image. After
        // that the automatic-scene image must show its off state.
        TestEnv.waitFor(() -> box1().get("scene").getAsString().equals("leaveHome"), 5000);
        TestEnv.waitFor(() -> background(R.id.leave_home_img) == R.mipmap.intelligent_mode_on, 5000);
        assertEquals(R.mipmap.intelligent_mode_off, background(R.id.intelligent_img));
    }

    /** The first save creates the run-time entry, the next overwrites it; the dialog opens on the saved entry. */
    @Test
    public void runtimeIsSavedCreatedThenOverwritten() {
        // First save with the switch on: the image turns on and the first entry of the cloud's
        // run-time list starts at 08:00.
        saveRuntime(8, 18, true);
        TestEnv.waitFor(() -> background(R.id.runtime_img) == R.mipmap.icon_runtime_on, 5000);
        assertEquals("08:00", box1().getAsJsonObject("runtime").getAsJsonArray("list").get(0).getAsJsonObject().get("startTime").getAsString());
        // Second save with other hours and the switch off. Reopening then shows 9 and 20, so the
        // dialog opens on the overwritten entry.
        saveRuntime(9, 20, false);
        TestEnv.waitFor(() -> background(R.id.runtime_img) == R.mipmap.icon_runtime_off, 5000);
        home.requireView().findViewById(R.id.runtime_img).performClick();
        RuntimeDialog d = dialog(RuntimeDialog.class);
        assertEquals(9, (int) ((TimePicker) d.findViewById(R.id.start_picker)).getCurrentHour());
        assertEquals(20, (int) ((TimePicker) d.findViewById(R.id.end_picker)).getCurrentHour());
    }

    /**
     * Opens the dialog from the run-time image, sets both hours, the end minute and the switch,
     * then saves.
     */
    private void saveRuntime(int start, int end, boolean enable) {
        home.requireView().findViewById(R.id.runtime_img).performClick();
        RuntimeDialog d = dialog(RuntimeDialog.class);
        ((TimePicker) d.findViewById(R.id.start_picker)).setCurrentHour(start);
        ((TimePicker) d.findViewById(R.id.end_picker)).setCurrentHour(end);
        ((TimePicker) d.findViewById(R.id.end_picker)).setCurrentMinute(0);
        ((CompoundButton) d.findViewById(R.id.runtime_switch)).setChecked(enable);
        d.findViewById(R.id.save_btn).performClick();
        // The dialog must close once saved.
        assertFalse(d.isShowing());
    }

    @Test
    public void boxDialogSwitchesTheSelectedBox() {
        // Switching boxes sets App.selectBoxDeviceNo to the second box at once. The page then
        // clears its mode, and a ConfirmDialog carries the device-offline text.
        screen.switchToSecondBox();
        assertEquals("EDGE-HVAC-0002", App.selectBoxDeviceNo);
        TestEnv.waitFor(() -> selected() == -1, 5000);
        TextView offline = dialog(ConfirmDialog.class).findViewById(R.id.content_tv);
        assertEquals(home.getString(R.string.device_offline_text), offline.getText().toString());
    }

    @Test
    public void noticeIconOpensTheNoticePanel() {
        home.requireView().findViewById(R.id.msg_img).performClick();
        // The notice panel is a DialogFragment tagged noticeDialog among home's child fragments,
        // and it is added only after the tap is handled.
        TestEnv.waitFor(() -> home.getChildFragmentManager().findFragmentByTag("noticeDialog") != null, 5000);
        DialogFragment panel = (DialogFragment) home.getChildFragmentManager().findFragmentByTag("noticeDialog");
        // A one-element array lets the lambda keep the list it found. The list is looked up inside
        // the wait because the dialog's views exist only once it shows.
        RecyclerView[] list = new RecyclerView[1];
        TestEnv.waitFor(() -> (list[0] = panel.getDialog().findViewById(R.id.notice_listview)) != null
                && list[0].getAdapter().getItemCount() == 3, 5000);
        // Closing must remove the fragment from the child manager.
        panel.getDialog().findViewById(R.id.close_btn).performClick();
        TestEnv.waitFor(() -> home.getChildFragmentManager().findFragmentByTag("noticeDialog") == null, 5000);
    }

    @Test
    public void aPageWithoutAStateYetOpensNoRuntimeAndARecreatedViewKeepsFollowing() {
        // A second HomeFragment, added while the system-state path fails, never gets a state, and
        // a tap on its run-time image must then open no RuntimeDialog.
        HomeFragment bare = new HomeFragment();
        TestEnv.cloud().failing.add("system/home/systemState");
        try {
            screen.activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, bare).commitNow();
            bare.requireView().findViewById(R.id.runtime_img).performClick();
        } finally {
            TestEnv.cloud().failing.remove("system/home/systemState");
        }
        // Checked after the finally block, by looking at the latest dialog Robolectric saw.
        assertFalse(ShadowDialog.getLatestDialog() instanceof RuntimeDialog);

        // Detaching and attaching home rebuilds its view. A state posted afterwards must still
        // reach the new wind label.
        FragmentManager fm = screen.activity.getSupportFragmentManager();
        fm.beginTransaction().detach(home).commitNow();
        fm.beginTransaction().attach(home).commitNow();
        SystemStateBean state = new SystemStateBean();
        state.fanSpeed = "highWind";
        EventBus.getDefault().post(state);
        assertEquals("高风", text(R.id.windspeed_tv));
    }
}
