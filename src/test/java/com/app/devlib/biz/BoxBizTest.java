package com.app.devlib.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Looper;

import com.app.devlib.app.App;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.TestEnv;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: the selected box, the shared air-quality beans, the mode lookup. */
@RunWith(RobolectricTestRunner.class)
public class BoxBizTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void cloud() {
        TestEnv.cloud();
    }

    private void boxes() {
        App.selectBoxDeviceNo = null;
        boolean[] main = new boolean[1];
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

    @Test
    public void systemStateSharesItsAirQualityBeans() {
        SystemStateBean[] state = new SystemStateBean[1];
        BoxBiz.getSystemState(app, "EDGE-HVAC-0001", (code, msg, data) -> state[0] = data);
        TestEnv.waitFor(() -> state[0] != null, 10000);
        assertSame(state[0].airQualitys.get(2), BoxBiz.airQualityMap.get("PM25"));
    }

    @Test
    public void areaDetailMapsModesByValue() {
        AreaDetailBean[] detail = new AreaDetailBean[1];
        BoxBiz.getAreaDetail(app, 102, (code, msg, data) -> detail[0] = data);
        TestEnv.waitFor(() -> detail[0] != null, 10000);
        assertEquals("heating_floor", detail[0].modeEleMap.get("5").key);
        assertEquals("mediWind", detail[0].windSpeedSet.dataType.elements.get(1).key);
    }
}
