/*
 * Runs IntelRunPolicy directly against the edge's daily run window, with the hub's loop held off.
 * The test opens the hub, stores lmode heating in the temp properties file and installs a
 * 22:00–06:00 window on the product info. It then shifts the default time zone so the policy's
 * clock reads chosen times, and checks newSysData after each process call. The saved runtime, time
 * zone and switch are put back in finally.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.app.ral.TestEnv;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The edge's daily run window (product info runtime), the loop held off. */
@RunWith(RobolectricTestRunner.class)
public class IntelRunPolicyTest {

    @BeforeClass
    public static void holdLoop() {
        TestEnv.cloud();
        System.setProperty("edgehvac.loop", "false");
    }

    @AfterClass
    public static void releaseLoop() {
        System.clearProperty("edgehvac.loop");
    }

    /** Sets the default time zone so that the policy's clock (now + 8 h) reads hh:mm. */
    private static void clockAt(int hh, int mm) {
        // The offset is the wanted minute of the day minus the current (now + 8 h) reading, taken
        // modulo one day and then folded into the range −12 h to just under +12 h. For example, if
        // now + 8 h reads 10:00 and 23:30 is wanted, 84600000 − 36000000 gives 48600000 ms (13.5
        // h). That folds to −37800000 (−10.5 h), and 10:00 − 10.5 h reads 23:30.
        long day = 86400000L;
        long offset = Math.floorMod((hh * 60 + mm) * 60000L - (System.currentTimeMillis() + 28800000L) % day, day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset >= day / 2 ? offset - day : offset), "test"));
    }

    @Test
    public void aWindowAcrossMidnightRunsTheSystemOnBothSidesAndStopsItOutside() {
        Context context = RuntimeEnvironment.getApplication();
        TestEnv.edge(context);
        ReallinksEventBus.of().open(context);
        // the hub has loaded once its controllers hold their first scene (its last step)
        TestEnv.waitFor(() -> ReallinksEventBus.energyController != null && ReallinksEventBus.energyController.getCurrentScene() != null, 10000);
        // With lmode heating stored, a switch-on by the policy is expected to come in HEATING
        // mode.
        CommonUtils.setProperty(ReallinksEventBus.getPath() + "temp/tempconfig.properties", "lmode", "heating");
        CommonUtils.setProperty(ReallinksEventBus.getPath() + "temp/tempconfig.properties", "scenetype", "default");
        RLProductInfo.Edge edge = ReallinksEventBus.getProductInfo().getEdge();
        RLProductInfo.Edge.RunTime saved = edge.getRuntime();
        RLProductInfo.Edge.RunTime window = new RLProductInfo.Edge.RunTime();
        RLProductInfo.Edge.TimeRange night = new RLProductInfo.Edge.TimeRange();
        night.setStart("22:00");
        // The window runs past midnight, so 23:30 and 05:00 fall inside it and 12:00 falls
        // outside.
        night.setEnd("06:00");
        window.setEnable(true);
        window.getList().add(night);
        edge.setRuntime(window);
        TimeZone zone = TimeZone.getDefault();
        IntelRunPolicy policy = new IntelRunPolicy();
        PolicyMode input = new PolicyMode(PolicyType.INTELRUN);
        try {
            for (int[] inside : new int[][]{{23, 30}, {5, 0}}) {
                // The switch is reset to off before each time inside the window, so the assertion
                // shows that the policy turned it on.
                ReallinksEventBus.newSysData.setSystemSwitch(false);
                clockAt(inside[0], inside[1]);
                policy.process(input);
                assertTrue(ReallinksEventBus.newSysData.getSystemSwitch());
                assertEquals(ModeType.HEATING, ReallinksEventBus.newSysData.getMode());
            }
            clockAt(12, 0);
            policy.process(input);
            assertFalse(ReallinksEventBus.newSysData.getSystemSwitch());
        } finally {
            TimeZone.setDefault(zone);
            edge.setRuntime(saved);
            ReallinksEventBus.newSysData.setSystemSwitch(false);
        }
    }
}
