/*
 * Runs the hub's fresh-air controller through a system switch on and off, with the hub opened
 * against a local cloud. Each test first forces a known state: the system switch off, the saved
 * mode and scene file deleted, the stop rule run, and the reported state off. After the test the
 * switch is forced off again. Device values are read as strings and polled until they match.
 */
package com.jalnedex.edgehvac.hvac.business;

import android.content.Context;

import com.app.ral.TestEnv;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.computation.policy.PolicyManage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The fresh-air and HMI controllers as the hub's loop opens and closes them on a system switch. */
@RunWith(RobolectricTestRunner.class)
public class EdgeControllersTest {

    @BeforeClass
    public static void cloud() {
        TestEnv.cloud();
    }

    @Before
    public void openHub() {
        // This property is set only while the hub is opened and reset, and is cleared once the
        // reset is done.
        System.setProperty("edgehvac.loop", "false");
        Context context = RuntimeEnvironment.getApplication();
        TestEnv.edge(context);
        ReallinksEventBus.of().open(context);
        // The spray controller being set is taken as the sign that opening has finished, with up
        // to 10 s allowed.
        TestEnv.waitFor(() -> ReallinksEventBus.sprayController != null, 10000);
        // the restart after power loss has had its one chance, so the switch stays as asked
        ReallinksEventBus.newSysData.setSystemSwitch(false);
        // Deleting this file drops any saved last mode and scene.
        new File(ReallinksEventBus.getPath() + "temp/tempconfig.properties").delete();
        PolicyManage.getInstance().executeStopRule();
        System.clearProperty("edgehvac.loop");
        // The reset counts as done only when the reported state shows the switch off.
        TestEnv.waitFor(() -> !ReallinksEventBus.systemState.getSystemSwitch(), 10000);
    }

    @After
    public void switchOff() {
        // Forcing off after each test means the next test's start does not depend on this one.
        ReallinksEventBus.newSysData.setSystemSwitch(false);
        TestEnv.waitFor(() -> !ReallinksEventBus.systemState.getSystemSwitch(), 10000);
    }

    /**
     * String.valueOf lets booleans and numbers be compared alike, for example true to "true" and 2
     * to "2".
     */
    private static String v(String deviceId, String id) {
        return String.valueOf(ReallinksEventBus.getDevices().get(deviceId).getPropertyMetadataWithId(id).get().getValue());
    }

    @Test
    public void theFreshAirUnitTakesTheSystemModeAndFanSpeedAndStopsWithTheSystem() {
        ReallinksEventBus.newSysData.setMode(ModeType.HEATING);
        ReallinksEventBus.newSysData.setFanSpeed("mediWind");
        ReallinksEventBus.newSysData.setSystemSwitch(true);
        // Heating is expected to map to mode code 2 on the fresh-air unit, and "mediWind" to
        // windSpeedSet 2.
        TestEnv.waitFor(() -> v("freshair-401", "switch").equals("true") && v("freshair-401", "mode").equals("2")
                && v("freshair-401", "windSpeedSet").equals("2"), 10000);

        ReallinksEventBus.newSysData.setSystemSwitch(false);
        TestEnv.waitFor(() -> v("freshair-401", "switch").equals("false"), 10000);
    }
}
