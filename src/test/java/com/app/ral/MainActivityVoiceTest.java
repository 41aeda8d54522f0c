/*
 * Speaks to MainActivity through MainScreen.say, which feeds the wake word and then a phrase to
 * the recogniser, and checks the sounds played, the dialog shown and the writes the cloud stored
 * or relayed. A fresh screen is opened before each test and closed after it. The count of
 * already-published messages taken at open lets relayed() return only this test's traffic.
 */
package com.app.ral;

import static com.app.ral.MainScreen.box1;
import static com.app.ral.MainScreen.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.View;
import android.widget.TextView;

import com.app.devlib.biz.BoxBiz;
import com.app.devlib.models.AreaGroupBean;
import com.app.ral.views.dialogs.DeepSeekDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Voice control: the wake word, then a phrase, through MainActivity's recogniser listener. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MainActivityVoiceTest {
    private MainScreen screen;
    /**
     * Size of the cloud's published list when the test began; relayed() skips that many entries.
     */
    private int sent;

    @BeforeClass
    public static void cloud() {
        TestEnv.cloud();
    }

    @Before
    public void open() {
        screen = MainScreen.open();
        sent = TestEnv.cloud().published.size();
    }

    @After
    public void close() {
        screen.close();
    }

    /** What the cloud relayed to the edge since the test began. */
    private List<String> relayed() {
        List<String> all = TestEnv.cloud().published;
        // The cloud appends to this list from its own threads, so the copy is taken under the
        // list's lock and callers can scan it freely while the wait loop polls.
        synchronized (all) {
            return new ArrayList<>(all.subList(sent, all.size()));
        }
    }

    private boolean played(int rawId) throws Exception {
        // soundpool is a static field of MainActivity, so it is read with a null receiver;
        // Robolectric's shadow then reports whether a raw resource was played.
        Field f = MainActivity.class.getDeclaredField("soundpool");
        f.setAccessible(true);
        return shadowOf((SoundPool) f.get(null)).wasResourcePlayed(rawId);
    }

    @Test
    public void wakeThenModePhraseTurnsThatModeOn() throws Exception {
        screen.say("打开制冷");
        // The wake word alone plays zaide and shows the speech radar; haode follows once the
        // phrase has been acted on.
        assertTrue(played(R.raw.zaide));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.speechRadarView).getVisibility());
        // The mode change is seen as the first box's cloud state becoming refrigeration with the
        // system switch on.
        TestEnv.waitFor(() -> box1().get("mode").getAsString().equals("refrigeration") && box1().get("systemSwitch").getAsBoolean(), 5000);
        assertTrue(played(R.raw.haode));
    }

    @Test
    public void devicePhraseSwitchesTheFirstRoomItNames() {
        screen.say("打开客厅和主卧");
        // Of the two rooms named, only hmi-101 gets a switch write, and hmi-102 must appear in no
        // relayed message.
        TestEnv.waitFor(() -> relayed().stream().anyMatch(m -> m.contains("properties/write") && m.contains("hmi-101") && m.contains("\"switch\":true")), 5000);
        assertFalse(relayed().stream().anyMatch(m -> m.contains("hmi-102")));
    }

    @Test
    public void temperaturePhraseSetsEveryRoomItNames() {
        // Unlike the switch phrase, a temperature phrase writes tempSet 26 to both hmi-101 and
        // hmi-102.
        screen.say("客厅和主卧温度调到26度");
        TestEnv.waitFor(() -> relayed().stream().anyMatch(m -> m.contains("hmi-101") && m.contains("\"tempSet\":26"))
                && relayed().stream().anyMatch(m -> m.contains("hmi-102") && m.contains("\"tempSet\":26")), 5000);
    }

    @Test
    public void unknownPhrasePlaysTheNotUnderstoodSound() throws Exception {
        screen.say("讲个笑话");
        assertTrue(played(R.raw.error));
        assertFalse(played(R.raw.haode));
    }

    @Test
    public void aiSearchOpensAnswersAndCloses() {
        screen.say("打开深度搜索");
        DeepSeekDialog ai = dialog(DeepSeekDialog.class);
        TextView content = ai.findViewById(R.id.content_tv);
        // Making the chat endpoint fail turns the answer into the failure text; removing it in
        // finally keeps later tests unaffected even if the wait times out.
        TestEnv.cloud().failing.add("chat/completions");
        try {
            screen.say("地暖怎么用");
            TestEnv.waitFor(() -> content.getText().toString().startsWith("搜索失败"), 5000);
        } finally {
            TestEnv.cloud().failing.remove("chat/completions");
        }
        // The same question again, now answered, fills the content and puts the question in the
        // title.
        screen.say("地暖怎么用");
        TestEnv.waitFor(() -> content.getText().toString().startsWith("关于“地暖怎么用”"), 5000);
        assertEquals("地暖怎么用", ((TextView) ai.findViewById(R.id.title_tv)).getText().toString());
        screen.say("关闭深度搜索");
        assertFalse(ai.isShowing());
    }

    /** A mode phrase that also names a room turns the mode on and leaves the room as it was. */
    @Test
    public void modePhraseTakesPriorityOverTheDeviceByName() {
        AreaGroupBean room = BoxBiz.allAreaMap.get("hmi-102");
        boolean before = room.power;
        screen.say("打开制冷和主卧");
        // The named room's power flag must still hold its value from before the phrase.
        assertEquals(before, room.power);
        TestEnv.waitFor(() -> box1().get("mode").getAsString().equals("refrigeration") && box1().get("systemSwitch").getAsBoolean(), 5000);
        assertFalse(relayed().stream().anyMatch(m -> m.contains("hmi-102")));
    }
}
