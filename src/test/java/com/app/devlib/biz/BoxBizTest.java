/*
 * Checks that fetching the box list selects the box saved under select_box while the list still
 * has it, and otherwise the first box. It runs against the cloud that TestEnv.cloud sets up.
 */
package com.app.devlib.biz;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Looper;

import com.app.devlib.app.App;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.TestEnv;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rule the screens rest on: the selected box. */
@RunWith(RobolectricTestRunner.class)
public class BoxBizTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void cloud() {
        TestEnv.cloud();
    }

    private void boxes() {
        // Clearing the selection keeps a value left by the previous call from passing the check.
        App.selectBoxDeviceNo = null;
        boolean[] main = new boolean[1];
        // getBoxs runs on a worker thread. The callback records whether it arrived on the main
        // looper, and the wait ends only when it did.
        new Thread(() -> BoxBiz.getBoxs(app, (code, msg, data) -> main[0] = Looper.myLooper() == Looper.getMainLooper())).start();
        TestEnv.waitFor(() -> main[0], 10000);
    }

    @Test
    public void getBoxsSelectsTheSavedBoxElseTheFirst() {
        SharedPrefUtils.saveData(app, "select_box", "EDGE-HVAC-0002");
        boxes();
        assertEquals("EDGE-HVAC-0002", App.selectBoxDeviceNo);
        SharedPrefUtils.saveData(app, "select_box", "EDGE-GONE");
        boxes();
        assertEquals("EDGE-HVAC-0001", App.selectBoxDeviceNo);
    }
}
