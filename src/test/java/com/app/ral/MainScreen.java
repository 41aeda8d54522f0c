package com.app.ral;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.cloud.StandInCloud;
import com.app.devlib.app.App;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.mqtt.MqttService;
import com.app.ral.home.HomeFragment;
import com.app.ral.views.MoreBoxDialog;
import com.baidu.aip.asrwakeup3.core.wakeup.MyWakeup;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.locks.LockSupport;

/**
 * MainActivity as the app opens it after login (home shown, rooms loaded), with the two MQTT services bound as Android binds them, on a
 * cloud whose system states, rooms and details are back at their seed values. Use with @Config(qualifiers = "w1280dp-h800dp-land-mdpi").
 */
public class MainScreen {
    /**
     * A deep copy of the cloud state, taken by the first MainScreen in this class loader, before
     * any screen changes it.
     */
    private static JsonObject seed;
    public final MainActivity activity;
    private final ActivityController<MainActivity> controller;
    private final ServiceController<MqttService> mqtt;
    private final ServiceController<org.eclipse.paho.android.service.MqttService> paho;

    private MainScreen(boolean voice) {
        StandInCloud cloud = TestEnv.cloud();
        synchronized (cloud) {
            // The copy is made under the cloud's lock because the cloud's threads read and write
            // the same state.
            if (seed == null) seed = cloud.state().deepCopy();
            // Only these three keys go back to the seed. Changes to boxes or other keys carry over
            // to later screens.
            for (String key : new String[]{"systemStates", "groups", "details"}) cloud.state().add(key, seed.get(key).deepCopy());
        }
        // an edge hub left open by another test stays quiet (it still answers the cloud's commands)
        System.setProperty("edgehvac.loop", "false");
        Application app = RuntimeEnvironment.getApplication();
        TestEnv.edge(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
        if (voice) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        else shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // These match the 1280x800 qualifiers the tests run with.
        App.width = 1280;
        App.height = 800;
        paho = Robolectric.buildService(org.eclipse.paho.android.service.MqttService.class).create();
        mqtt = Robolectric.buildService(MqttService.class);
        // Each service's binder is registered so that bindService calls for its class reach these
        // instances.
        for (android.app.Service s : new android.app.Service[]{paho.get(), mqtt.get()}) {
            Intent intent = new Intent(app, s.getClass());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), s.onBind(intent));
        }
        // The map is cleared so the wait below sees rooms loaded by this screen, not left over
        // from an earlier one.
        BoxBiz.allAreaMap.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestEnv.waitFor(() -> home() != null && home().isInit && BoxBiz.allAreaMap.containsKey("hmi-102"), 15000);
        mqtt.create();
    }

    public static MainScreen open() {
        return new MainScreen(true);
    }

    /** As open(), with the recording permission not (yet) granted. */
    public static MainScreen openWithoutVoice() {
        return new MainScreen(false);
    }

    /** The first box's system state in the cloud. */
    public static JsonObject box1() {
        // This is the same key TestEnv.edge gives the edge hub as its licence key.
        return TestEnv.cloud().state().getAsJsonObject("systemStates").getAsJsonObject("EDGE-HVAC-0001");
    }

    public HomeFragment home() {
        return page(HomeFragment.class);
    }

    public <T> T page(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** The latest shown dialog of that type, once it shows. */
    public static <T extends Dialog> T dialog(Class<T> type) {
        // The array is a holder the lambda can write to. The last matching dialog that is still
        // showing wins.
        Object[] found = new Object[1];
        TestEnv.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (type.isInstance(d) && d.isShowing()) found[0] = d;
            }
            return found[0] != null;
        }, 5000);
        return type.cast(found[0]);
    }

    /** Picks the second box (offline, no rooms) in the box dialog, and waits until both pages have reloaded for it. */
    public void switchToSecondBox() {
        View root = home().requireView();
        TextView weather = root.findViewById(R.id.weather_tv), notice = root.findViewById(R.id.notice_tv);
        // Both texts are emptied so the final wait only passes once the home page has reloaded
        // them for the new box.
        weather.setText("");
        notice.setText("");
        root.findViewById(R.id.morebox_img).performClick();
        RecyclerView boxes = dialog(MoreBoxDialog.class).findViewById(R.id.box_listview);
        TestEnv.waitFor(() -> boxes.findViewHolderForAdapterPosition(1) != null, 5000);
        boxes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.changebox_img).performClick();
        // The second box has no rooms, so an empty room map shows the room reload has happened.
        TestEnv.waitFor(() -> weather.length() > 0 && notice.length() > 0 && BoxBiz.allAreaMap.isEmpty(), 10000);
    }

    /** A run speaks near the panel: the wake word, then the phrase. */
    public void say(String phrase) {
        MyWakeup.hear("小睿");
        // The main looper is idled so the wake word is handled before the phrase arrives.
        shadowOf(Looper.getMainLooper()).idle();
        MyWakeup.hear(phrase);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void close() {
        // lets the cloud's late answers land while the screen is still there
        for (int quiet = 0; quiet < 3; quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(100_000_000L);
        }
        // The activity is torn down before the MQTT client and the services it was bound to.
        controller.pause().stop().destroy();
        MqttBiz.getInstance().close();
        mqtt.destroy();
        paho.destroy();
        // This undoes the property set in the constructor.
        System.clearProperty("edgehvac.loop");
    }
}
