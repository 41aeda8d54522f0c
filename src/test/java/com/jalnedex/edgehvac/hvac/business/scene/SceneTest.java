/*
 * Checks the supply target suTarTemp that EnergyController writes to device energy-201 as scenes
 * change, with the hub opened under Robolectric and its loop held off by a system property. Before
 * each test the hub is opened and the test waits for the energy controller to hold a scene. The
 * system is then switched on in heating with the AUTO scene type, and the stored energy-201 scene
 * file is rebuilt from the base config. After each test the system is switched off.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.app.ral.TestEnv;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.EnergyController;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.model.SystemState;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;

/** Scene set-points as EnergyController applies and stores them (the hub's loop held off). */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {

    @BeforeClass
    public static void holdLoop() {
        TestEnv.cloud();
        System.setProperty("edgehvac.loop", "false");
    }

    /**
     * System properties are JVM-wide, so clearing this one keeps later test classes from starting
     * with the loop held off.
     */
    @AfterClass
    public static void releaseLoop() {
        System.clearProperty("edgehvac.loop");
    }

    @Before
    public void openHub() {
        Context context = RuntimeEnvironment.getApplication();
        TestEnv.edge(context);
        ReallinksEventBus.of().open(context);
        // the hub has loaded once its controllers hold their first scene (its last step)
        TestEnv.waitFor(() -> ReallinksEventBus.energyController != null && ReallinksEventBus.energyController.getCurrentScene() != null, 10000);
        system(true, ModeType.HEATING);
        // the base file from the global config: energySuTemp heating 34, refrigeration 17
        new File(Scene.getScenePath() + "energy-201").delete();
        ReallinksEventBus.energyController.createBaseSceneConfig();
    }

    @After
    public void switchOff() {
        system(false, ModeType.HEATING);
    }

    /**
     * Writes the same switch, mode and AUTO scene type into both newSysData and systemState, so
     * the two agree whichever one the controller reads.
     */
    private static void system(boolean on, ModeType mode) {
        for (SystemState state : new SystemState[]{ReallinksEventBus.newSysData, ReallinksEventBus.systemState}) {
            state.setSystemSwitch(on);
            state.setMode(mode);
            state.setSceneType(SceneType.AUTO);
        }
    }

    private static int suTarTemp() {
        // Reads the live property value; the Number cast and intValue accept any numeric type it
        // is stored as, dropping any fraction.
        Object value = ReallinksEventBus.getDevices().get("energy-201").getPropertyMetadataWithId("suTarTemp").get().getValue();
        return ((Number) value).intValue();
    }

    @Test
    public void leaveHomeRelaxesTheAutoSetPointAndKeepsItsOwnPerMode() {
        EnergyController energy = ReallinksEventBus.energyController;
        energy.changeScene(new LeaveHomeScene());
        // Leave-home in heating is expected at 31, three below the base heating value of 34.
        assertEquals(31, suTarTemp());

        // a set-point written while away is stored for leave-home in heating only
        HashMap<String, Object> notice = new HashMap<>();
        notice.put("deviceId", "energy-201");
        notice.put("suTarTemp", 40);
        // The map is posted on the event bus in the shape of a device report, carrying deviceId
        // and the new suTarTemp.
        EventBusUtil.post(notice);
        energy.changeScene(new AutoScene());
        assertEquals(34, suTarTemp());
        energy.changeScene(new LeaveHomeScene());
        assertEquals(40, suTarTemp());

        system(true, ModeType.REFRIGERATION);
        energy.changeScene(new LeaveHomeScene());
        // Leave-home in refrigeration is expected at 20, three above the base 17; the 40 stored
        // under heating does not apply.
        assertEquals(20, suTarTemp());
    }
}
