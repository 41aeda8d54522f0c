/*
 * Runs the main screen against a live broker. A second client, h7-box, publishes on the
 * edge/<box>/ topics, and each test waits until the screen's handlers show the effect. The test
 * subscribes to MqttMsgEvent on the EventBus and records the topic of each message, which publish
 * uses to know the panel has received it. The broker address comes from the ral.mqtt.broker system
 * property and the cloud from TestEnv.cloud. The box client lives for the whole class, the screen
 * for one test.
 */
package com.app.devlib.util.mqtt;

import static com.app.ral.MainScreen.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.models.MQTTMsgBean;
import com.app.ral.MainScreen;
import com.app.ral.R;
import com.app.ral.TestEnv;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.app.ral.views.dialogs.RuntimeDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What a box publishes on the broker reaches the main screen's handlers through MqttService and MqttBiz. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MqttBizTest {
    /**
     * Topic prefixes of the first and second box; each topic used below is one of these plus a
     * suffix such as stage.
     */
    private static final String BOX1 = "edge/EDGE-HVAC-0001/", BOX2 = "edge/EDGE-HVAC-0002/";
    private static MqttClient box;
    /**
     * onMessage fills this list while the test thread reads it, so the list is synchronized.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private MainScreen screen;

    @BeforeClass
    public static void connectBox() throws Exception {
        TestEnv.cloud();
        box = new MqttClient(System.getProperty("ral.mqtt.broker"), "h7-box", new MemoryPersistence());
        box.connect();
    }

    @AfterClass
    public static void disconnectBox() throws Exception {
        box.disconnect();
        box.close();
    }

    @Before
    public void open() {
        screen = MainScreen.open();
        // Registering here and unregistering in close means a test records only messages delivered
        // while its screen is open.
        EventBus.getDefault().register(this);
    }

    @After
    public void close() {
        EventBus.getDefault().unregister(this);
        screen.close();
    }

    @Subscribe
    public void onMessage(MqttMsgEvent event) {
        // Only the topic is kept, because the tests check arrival here and check effects through
        // the views.
        received.add(((MQTTMsgBean) event.getData()).topic);
    }

    /** Publishes (again while the panel may still be subscribing) until the panel has received it. */
    private void publish(String topic, String json) throws Exception {
        // Earlier copies of this topic are removed, so only a fresh arrival can end the loop.
        received.removeIf(topic::equals);
        // Up to 40 publishes, each followed by up to 25 rounds of idling and 20 ms sleeps. That is
        // 25 × 20 = 500 ms per publish, or about 40 × 0.5 = 20 s before the assertion fails.
        for (int i = 0; i < 40 && !received.contains(topic); i++) {
            // QoS 1 without retain, so a panel that subscribes late never gets an old copy; that
            // is why the loop repeats the publish.
            box.publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
            for (int j = 0; j < 25 && !received.contains(topic); j++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        assertTrue(topic, received.contains(topic));
    }

    private TextView homeText(int id) {
        return screen.home().requireView().findViewById(id);
    }

    @Test
    public void stateSyncAndAirQualityReachTheHomePage() throws Exception {
        // highWind must move the fan seek bar to progress 2 and set the speed label to the text
        // the wait names.
        publish(BOX1 + "systemstate/sync", "{\"content\":{\"systemSwitch\":true,\"mode\":\"refrigeration\",\"scene\":\"leaveHome\",\"fanSpeed\":\"highWind\"}}");
        SeekBar fan = screen.home().requireView().findViewById(R.id.windspeed_seekbar);
        TestEnv.waitFor(() -> fan.getProgress() == 2 && homeText(R.id.windspeed_tv).getText().toString().equals("高风"), 5000);
        // A report from hmi-101 must update BoxBiz.airQualityMap and show PM25 in the third row of
        // the air list.
        publish(BOX1 + "properties/report", "{\"deviceId\":\"hmi-101\",\"properties\":{\"temperature\":27,\"PM25\":12}}");
        TestEnv.waitFor(() -> "27".equals(BoxBiz.airQualityMap.get("temperature").value), 5000);
        RecyclerView air = screen.home().requireView().findViewById(R.id.airinfo_listview);
        TestEnv.waitFor(() -> "12".contentEquals(((TextView) air.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.airquality_tv)).getText()), 5000);
    }

    @Test
    public void reportsAndRepliesReachTheRoomRowsAndTheOpenRoomDetail() throws Exception {
        // A report turns hmi-102 on, then a write reply with retCode 0 turns it off. The room row
        // follows both, so a successful write reply is applied like a report.
        publish(BOX1 + "properties/report", "{\"deviceId\":\"hmi-102\",\"properties\":{\"switch\":true,\"temperature\":23.5}}");
        TestEnv.waitFor(() -> BoxBiz.allAreaMap.get("hmi-102").power && "23.5".equals(BoxBiz.allAreaMap.get("hmi-102").temperature), 5000);
        publish(BOX1 + "properties/write/reply", "{\"deviceId\":\"hmi-102\",\"retCode\":0,\"properties\":{\"switch\":false}}");
        TestEnv.waitFor(() -> !BoxBiz.allAreaMap.get("hmi-102").power, 5000);

        RightDialogFragment detail = new RightDialogFragment();
        Bundle args = new Bundle();
        args.putString("fragment_path", "com.app.ral.room.RoomDetailActivity");
        args.putInt("deviceId", 101);
        detail.setArguments(args);
        detail.show(screen.activity.getSupportFragmentManager(), "roomDetailDialog");
        TextView[] indoor = new TextView[1];
        // Waits until the detail dialog's view exists, shows 25.5℃ and has index labels on the
        // room chart's x axis. indoor keeps the view for the later checks.
        TestEnv.waitFor(() -> detail.getDialog() != null && (indoor[0] = detail.getDialog().findViewById(R.id.indoor_temp_tv)) != null
                && indoor[0].getText().toString().equals("25.5℃")
                && ((LineChart) detail.getDialog().findViewById(R.id.chart_room)).getXAxis().getValueFormatter() instanceof IndexAxisValueFormatter, 10000);
        // A later report must replace the temperature shown while the detail is open.
        publish(BOX1 + "properties/report", "{\"deviceId\":\"hmi-101\",\"properties\":{\"temperature\":26.5,\"tempConOffset\":1}}");
        TestEnv.waitFor(() -> indoor[0].getText().toString().equals("26.5℃"), 5000);
        // A deviceRuntimeSet reply with enable true must switch the detail's runtime icon to its
        // on image.
        publish(BOX1 + "others/reply", "{\"type\":\"deviceRuntimeSet\",\"retCode\":0,\"content\":{\"deviceId\":\"hmi-101\",\"enable\":true,\"list\":[{\"start\":\"06:00\",\"end\":\"22:00\"}]}}");
        TestEnv.waitFor(() -> shadowOf(detail.getDialog().findViewById(R.id.runtime_tv).getBackground()).getCreatedFromResId() == R.mipmap.icon_detail_runtime_on, 5000);
    }

    @Test
    public void runtimeReplyReachesTheHomeIconAndTheOpenDialog() throws Exception {
        // The runtime dialog is opened first, so the reply must reach both the open dialog's
        // picker and the home icon.
        screen.home().requireView().findViewById(R.id.runtime_img).performClick();
        TimePicker start = dialog(RuntimeDialog.class).findViewById(R.id.start_picker);
        publish(BOX1 + "others/reply", "{\"type\":\"sysRuntimeSet\",\"retCode\":0,\"content\":{\"enable\":true,\"list\":[{\"start\":\"07:30\",\"end\":\"21:00\"}]}}");
        // The reply's 07:30 must land as hour 7 and minute 30 on the start picker.
        TestEnv.waitFor(() -> start.getCurrentHour() == 7 && start.getCurrentMinute() == 30, 5000);
        assertEquals(R.mipmap.icon_runtime_on, shadowOf(screen.home().requireView().findViewById(R.id.runtime_img).getBackground()).getCreatedFromResId());
    }

    @Test
    public void offlineDialogOpensOnDisconnectedAndClosesOnConnected() throws Exception {
        // disconnected must open a ConfirmDialog with the offline text, and connected must close
        // it.
        publish(BOX1 + "disconnected", "{\"edgeId\":\"EDGE-HVAC-0001\",\"timestamp\":1}");
        ConfirmDialog offline = dialog(ConfirmDialog.class);
        assertEquals(screen.activity.getString(R.string.device_offline_text), ((TextView) offline.findViewById(R.id.content_tv)).getText().toString());
        publish(BOX1 + "connected", "{\"edgeId\":\"EDGE-HVAC-0001\",\"timestamp\":2}");
        TestEnv.waitFor(() -> !offline.isShowing(), 5000);
    }

    @Test
    public void boxSwitchMovesTheSubscription() throws Exception {
        // Receiving a BOX1 message first proves the first box was subscribed before the switch.
        publish(BOX1 + "stage", "{}");
        screen.switchToSecondBox();
        publish(BOX2 + "stage", "{}");
        // After the switch, one BOX1 message is sent without retries. Then a BOX2 message is
        // waited for, which gives the BOX1 message time to arrive if the old subscription had
        // stayed.
        received.clear();
        box.publish(BOX1 + "stage", "{}".getBytes(StandardCharsets.UTF_8), 1, false);
        publish(BOX2 + "rule/upload", "{}");
        assertFalse(received.contains(BOX1 + "stage"));
    }
}
