/*
 * Drives PolicyManage's rule groups (global, protect, running, stop), plus CarPolicy called
 * directly, against the hub's configured devices and devices built from JSON and added to its
 * controllers, with the hub's own loop held off by a system property. Each test gets a new
 * PolicyManage by clearing its static instance through reflection. It then sets both system-state
 * objects with system(), seeds properties through p(...).setValue, runs one rule group and reads
 * results back as text through v(). Devices, product info, cloud state and config properties are
 * shared by all tests, so anything a test adds or changes is undone in a finally block.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.app.ral.TestEnv;
import com.google.gson.JsonObject;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.core.metadata.Jsonable;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ControllerExtend;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.scene.AutoScene;
import com.jalnedex.edgehvac.hvac.business.scene.CarSceneData;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.model.SystemState;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.policy.PolicyManage;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The policy groups run as the hub's loop runs them (the loop itself held off), on the shipped devices. */
@RunWith(RobolectricTestRunner.class)
public class EdgePoliciesTest {

    private PolicyManage policies;

    @BeforeClass
    public static void holdLoop() {
        TestEnv.cloud();
        System.setProperty("edgehvac.loop", "false");
    }

    @AfterClass
    public static void releaseLoop() {
        // leave the system off, with the restart after power loss spent
        system(false, ModeType.REFRIGERATION);
        // Removing the temp properties file drops the lmode and scenetype keys that tests write,
        // before the stop rule runs once more with the system off.
        new File(ReallinksEventBus.getPath() + "temp/tempconfig.properties").delete();
        PolicyManage.getInstance().executeStopRule();
        System.clearProperty("edgehvac.loop");
    }

    @Before
    public void openHub() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestEnv.edge(context);
        ReallinksEventBus.of().open(context);
        TestEnv.waitFor(() -> ReallinksEventBus.sprayController != null, 10000);
        // a fresh PolicyManage, as at hub start
        Field instance = PolicyManage.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        policies = PolicyManage.getInstance();
    }

    private static void system(boolean on, ModeType mode) {
        for (SystemState state : new SystemState[]{ReallinksEventBus.newSysData, ReallinksEventBus.systemState}) {
            state.setSystemSwitch(on);
            state.setMode(mode);
            state.setSceneType(SceneType.AUTO);
        }
    }

    private static PropertyMetadata p(String deviceId, String id) {
        return ReallinksEventBus.getDevices().get(deviceId).getPropertyMetadataWithId(id).get();
    }

    private static String v(String deviceId, String id) {
        // String.valueOf lets the assertions compare text such as "true", "2" or "34" whatever
        // type the value is stored as, and turns a null value into "null".
        return String.valueOf(p(deviceId, id).getValue());
    }

    @Test
    public void freezeProtectionRunsEnergyDevicesInHeatingUntilTheSupplyIsWarm() throws Exception {
        system(false, ModeType.REFRIGERATION);
        // With the system off, a return temperature of 30 and a supply of 3 are expected to put
        // the global rule into protection.
        p("energy-201", "reTemp").setValue(30);
        p("energy-201", "suTemp").setValue(3);
        policies.executeGlobalRule();
        assertTrue(policies.getIsProtected());
        // Runs after the global rule has set the protected flag; the unit is then expected to have
        // mode "2" and its switch on.
        policies.executeProtectRule();
        assertEquals("2", v("energy-201", "mode"));
        assertEquals("true", v("energy-201", "switch"));
        // the hub's loop while protected: what the protect rules set stands, no tick writes it again
        List<String> writes = new CopyOnWriteArrayList<>();
        // Records the device id of every WritePropertyCommand posted while the loop runs; the
        // CopyOnWriteArrayList lets the subscriber add from whichever thread posts, while the test
        // thread reads the list afterwards.
        Object watch = new Object() {
            @Subscribe
            public void on(WritePropertyCommand command) {
                writes.add(command.getDeviceId());
            }
        };
        EventBusUtil.register(watch);
        // Clearing the property lets the hub's loop tick for about 2.5 s. The finally block holds
        // the loop off again and unregisters the watcher even if the sleep is interrupted, so no
        // later test runs with the loop live.
        System.clearProperty("edgehvac.loop");
        try {
            Thread.sleep(2500);
        } finally {
            System.setProperty("edgehvac.loop", "false");
            EventBusUtil.unregister(watch);
        }
        assertFalse(writes.toString(), writes.contains("energy-201"));

        // A supply of 31 is expected to end protection and switch the unit back off.
        p("energy-201", "suTemp").setValue(31);
        policies.executeGlobalRule();
        assertFalse(policies.getIsProtected());
        assertEquals("false", v("energy-201", "switch"));
    }

    @Test
    public void aStopAfterPowerLossRestoresTheLastModeOnce() {
        system(false, ModeType.REFRIGERATION);
        // The lmode and scenetype keys in the temp properties file describe the state to restore
        // after power loss; with lmode set to heating, the stop rule is expected to switch the
        // system on in HEATING.
        CommonUtils.setProperty(ReallinksEventBus.getPath() + "temp/tempconfig.properties", "lmode", "heating");
        CommonUtils.setProperty(ReallinksEventBus.getPath() + "temp/tempconfig.properties", "scenetype", "default");
        policies.executeStopRule();
        assertTrue(ReallinksEventBus.newSysData.getSystemSwitch());
        assertEquals(ModeType.HEATING, ReallinksEventBus.newSysData.getMode());

        // When the system is switched off again, a second stop-rule run leaves it off, because the
        // first run has used up the stored restart.
        system(false, ModeType.HEATING);
        policies.executeStopRule();
        assertFalse(ReallinksEventBus.newSysData.getSystemSwitch());
    }

    @Test
    public void aSlaveFollowsItsMastersSystemState() {
        system(false, ModeType.REFRIGERATION);
        JsonObject states = TestEnv.cloud().state().getAsJsonObject("systemStates");
        // The cloud state's systemStates holds one JSON object per edge id. The original object is
        // kept, and the edited master is built from a deep copy, so putting saved back in finally
        // undoes the change exactly.
        JsonObject saved = states.getAsJsonObject("EDGE-HVAC-0002");
        JsonObject master = saved.deepCopy();
        master.addProperty("systemSwitch", true);
        master.addProperty("mode", "heating");
        master.addProperty("fanSpeed", "highWind");
        synchronized (TestEnv.cloud()) {
            states.add("EDGE-HVAC-0002", master);
        }
        // Pointing the edge at a master makes the global rule copy that master's switch, mode and
        // fan speed into newSysData; the master id is reset in finally, before the assertions run.
        ReallinksEventBus.getProductInfo().getEdge().setMaster("EDGE-HVAC-0002");
        try {
            policies.executeGlobalRule();
        } finally {
            ReallinksEventBus.getProductInfo().getEdge().setMaster("");
            synchronized (TestEnv.cloud()) {
                states.add("EDGE-HVAC-0002", saved);
            }
        }
        assertTrue(ReallinksEventBus.newSysData.getSystemSwitch());
        assertEquals(ModeType.HEATING, ReallinksEventBus.newSysData.getMode());
        assertEquals("highWind", ReallinksEventBus.newSysData.getFanSpeed());
    }

    @Test
    public void theWeatherAtTheEdgeLocationIsKeptInTheProductInfo() {
        // With the weather cleared, the global rule is expected to fetch it again and store the
        // same temp that the cloud state reports.
        ReallinksEventBus.getProductInfo().setWeather(null);
        policies.executeGlobalRule();
        String temp = TestEnv.cloud().state().getAsJsonObject("weather").get("temp").getAsString();
        assertEquals(temp, ReallinksEventBus.getProductInfo().getWeather().get("temp"));
    }

    @Test
    public void roomPanelsCallForEquipmentWhileTheRoomIsOffItsSetTemperature() {
        system(true, ModeType.REFRIGERATION);
        // In refrigeration with a set temperature of 24, a room at 28 is expected to call for
        // equipment, and a room at 23.5 to stop calling.
        p("hmi-101", "switch").setValue(true);
        p("hmi-101", "tempSet").setValue(24);
        p("hmi-101", "temperature").setValue(28.0);
        policies.executeRunningRule();
        assertEquals("true", v("hmi-101", "topEquipStat"));

        p("hmi-101", "temperature").setValue(23.5);
        policies.executeRunningRule();
        assertEquals("false", v("hmi-101", "topEquipStat"));
    }

    @Test
    public void freshAirDehumidifiesAboveTheDewPointTarget() {
        system(true, ModeType.REFRIGERATION);
        p("freshair-401", "switch").setValue(true);
        // A supply-air dew point of 17 is expected to turn the dehumidification rate flag on, and
        // a dew point of 12 to turn it off.
        p("freshair-401", "suAirDewP").setValue(17);
        policies.executeRunningRule();
        assertEquals("true", v("freshair-401", "suAirDhSetRate"));

        p("freshair-401", "suAirDewP").setValue(12);
        policies.executeRunningRule();
        assertEquals("false", v("freshair-401", "suAirDhSetRate"));

        // before the unit's first readings, the rooms' humidity still drives dehumidification
        p("freshair-401", "suAirDewP").setValue(null);
        p("freshair-401", "suAirTemp").setValue(null);
        p("freshair-401", "suAirDhSwitch").setValue(false);
        p("hmi-101", "humidity").setValue(60);
        p("hmi-102", "humidity").setValue(60);
        policies.executeRunningRule();
        assertEquals("true", v("freshair-401", "suAirDhSwitch"));
    }

    @Test
    public void freshAirHumidifiesDryRoomsWhenHeating() {
        system(true, ModeType.HEATING);
        p("freshair-401", "switch").setValue(true);
        p("freshair-401", "suAirAhSwitch").setValue(false);
        // In heating, rooms at 40 % and 42 % humidity are expected to switch humidification on
        // while the unit runs.
        p("hmi-101", "humidity").setValue(40);
        p("hmi-102", "humidity").setValue(42);
        policies.executeRunningRule();
        assertEquals("true", v("freshair-401", "suAirAhSwitch"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFilterOfARunningFreshAirUnitIsUsedUpWhenItsFunctionIsOff() throws Exception {
        system(true, ModeType.REFRIGERATION);
        p("freshair-401", "switch").setValue(true);
        p("freshair-401", "suAirAhSwitch").setValue(false);
        // A filter supply tied to the unit's suAirAhSwitch, with 80 left and an enabled auto
        // policy targeting freshair-401. With that function off while the unit runs, its remainder
        // is expected to drop from 80 to 0.
        RLProductInfo.Supply filter = new RLProductInfo.Supply();
        filter.setId("fs-auto-test");
        filter.setType("fs");
        filter.setSubType("suAirAhSwitch");
        filter.setUp(80);
        Map<String, Object> auto = new HashMap<>();
        auto.put("type", "auto");
        auto.put("state", true);
        auto.put("td", "freshair-401");
        filter.getPolicy().add(auto);
        ReallinksEventBus.getProductInfo().getSupplies().add(filter);
        try {
            // the first sighting only records the time; the first deduction comes a day later
            policies.executeRunningRule();
            assertEquals(80, filter.getUp(), 0);
            // The first run stored a sighting time under the supply id in SuppliesPolicy's static
            // timeStampsMap; moving that time back 86400000 ms, one day, makes the second run
            // count a full day.
            Field stamps = SuppliesPolicy.class.getDeclaredField("timeStampsMap");
            stamps.setAccessible(true);
            ((Map<String, Long>) stamps.get(null)).put("fs-auto-test", System.currentTimeMillis() - 86400000);
            policies.executeRunningRule();
        } finally {
            // The supply is removed from the shared product info even if a run throws; the filter
            // object keeps its value for the assertion that follows.
            ReallinksEventBus.getProductInfo().getSupplies().remove(filter);
        }
        assertEquals(0, filter.getUp(), 0);
    }

    @Test
    public void theAutoSceneMovesTheHeatPumpSupplyWithinItsBandForARoomOffItsSetTemperature() {
        system(true, ModeType.HEATING);
        ReallinksEventBus.energyController.changeScene(new AutoScene());
        assertEquals("34", v("energy-201", "suTarTemp"));
        p("energy-201", "switch").setValue(true);
        p("hmi-101", "switch").setValue(true);
        p("hmi-101", "tempSet").setValue(24);
        p("hmi-101", "temperature").setValue(18.0);
        // Only systemState's scene type is changed. Under LEAVEHOME the running rule is expected
        // to leave the target at 34, even though the room at 18 is below its set 24.
        ReallinksEventBus.systemState.setSceneType(SceneType.LEAVEHOME);
        policies.executeRunningRule();
        assertEquals("34", v("energy-201", "suTarTemp"));

        ReallinksEventBus.systemState.setSceneType(SceneType.AUTO);
        policies.executeRunningRule();
        // Back in AUTO, the same room gap is expected to raise the target from 34 to 36.
        assertEquals("36", v("energy-201", "suTarTemp"));
    }

    @Test
    public void smartHomeEquipmentRunsWhileTheRoomIsWarmerThanItsSetTemperature() throws Exception {
        system(true, ModeType.REFRIGERATION);
        Device room = shDevice("sh-test", "'areaPath':'测试'");
        // a device whose enable map leaves the mode out sits the mode out
        Device heatingOnly = shDevice("sh-part", "'areaPath':'测试','enable':{'heating':true}");
        ReallinksEventBus.shController.addDevice(room);
        ReallinksEventBus.shController.addDevice(heatingOnly);
        try {
            policies.executeRunningRule();
        } finally {
            ReallinksEventBus.shController.removeDeviceWithId("sh-test");
            ReallinksEventBus.shController.removeDeviceWithId("sh-part");
        }
        // In refrigeration, the room at 28 against a set 24 is expected to turn both equipment
        // flags on, while the heating-only device keeps frEquipStat false.
        assertEquals(true, room.getPropertyMetadataWithId("frEquipStat").get().getValue());
        assertEquals(true, room.getPropertyMetadataWithId("topEquipStat").get().getValue());
        assertEquals(false, heatingOnly.getPropertyMetadataWithId("frEquipStat").get().getValue());
    }

    private static Device shDevice(String id, String expands) throws Exception {
        // The expands text is spliced inside the device's expands object; the four properties
        // start as a room at 28, a set temperature of 24 and both equipment flags false.
        return stub(id, "'expands':{" + expands + "},'properties':["
                + "{'id':'temperature','value':28,'writable':false,'dataType':{'type':'number'}},"
                + "{'id':'tempSet','value':24,'writable':true,'dataType':{'type':'int'}},"
                + "{'id':'frEquipStat','value':false,'writable':true,'dataType':{'type':'bool'}},"
                + "{'id':'topEquipStat','value':false,'writable':true,'dataType':{'type':'bool'}}]");
    }

    /** A device on the stand-in protocol, from JSON written with single quotes. */
    private static Device stub(String id, String rest) throws Exception {
        // Every single quote becomes a double quote before parsing, so no value in this JSON can
        // itself contain an apostrophe; the device uses the 'stub' protocol type with empty
        // params.
        return Device.fromJson(Jsonable.MAPPER.readTree(("{'deviceId':'" + id + "','protocol':{'type':'stub','params':{}}," + rest + "}").replace('\'', '"')));
    }

    @Test
    public void aBindingTakesTheExpandsOfItsOwnEntryOnly() throws Exception {
        Device gateway = stub("gw-test",
                "'properties':[{'id':'tempSet','value':24,'writable':true,'dataType':{'type':'int'},'expands':{'unit':'℃'}}]");
        ReallinksEventBus.getDevices().put("gw-test", gateway);
        // The expands text closes the expands object early and adds a top-level metadata entry.
        // Its bind relevancy links tempSet to the gateway's tempSet, and temperature to gone-1, a
        // device id absent from the hub.
        Device bound = shDevice("sh-bind", "'areaPath':'测试'},'metadata':{'expands':{'bind':{'relevancy':["
                + "{'deviceId':'gw-test','tPropertyId':'tempSet','sPropertyId':'tempSet'},"
                + "{'deviceId':'gone-1','tPropertyId':'tempSet','sPropertyId':'temperature'}]}}");
        ReallinksEventBus.shController.addDevice(bound);
        try {
            // Only the entry for the gateway that is present copies its ℃ unit; temperature, bound
            // to the absent device, is expected to have no unit.
            assertEquals("℃", bound.getPropertyMetadataWithId("tempSet").get().getExpands().get("unit"));
            assertFalse(bound.getPropertyMetadataWithId("temperature").get().getExpands().containsKey("unit"));
        } finally {
            ReallinksEventBus.shController.removeDeviceWithId("sh-bind");
            ReallinksEventBus.getDevices().remove("gw-test");
        }
    }

    @Test
    public void theHeatExchangerRunsOnlyWhileItsHeatPumpRuns() {
        system(true, ModeType.HEATING);
        // With the heat pump's topEquipStat true the exchanger is expected to switch on, and with
        // it false to switch off.
        p("energy-201", "topEquipStat").setValue(true);
        p("hex-301", "switch").setValue(false);
        policies.executeRunningRule();
        assertEquals("true", v("hex-301", "switch"));

        p("energy-201", "topEquipStat").setValue(false);
        policies.executeRunningRule();
        assertEquals("false", v("hex-301", "switch"));
    }

    @Test
    public void theValveFollowsItsAreasTargetAndShutsOnCutOffsAndStoppedExchangers() throws Exception {
        system(true, ModeType.REFRIGERATION);
        // A configured hexwwwLLimit of 20 against a supply of 3 in refrigeration is expected to
        // close the valve (rate 0, switch off). The entry is removed in finally because the
        // properties map is shared.
        ControllerExtend.getAllProperties().put("hexwwwLLimit", "20");
        try {
            p("energy-201", "topEquipStat").setValue(true);
            p("hex-301", "suTemp").setValue(3);
            policies.executeRunningRule();
            assertEquals("0", v("hex-301", "wwwSetRate"));
            assertEquals("false", v("hex-301", "wwwSetRateSwitch"));
        } finally {
            ControllerExtend.getAllProperties().remove("hexwwwLLimit");
        }

        // an exchanger shut for its stopped heat pump, beside another one that reads its supply
        system(true, ModeType.HEATING);
        Device reader = stub("hex-test",
                "'expands':{'areaPath':'一楼'},'properties':["
                + "{'id':'suTemp','value':20,'writable':false,'dataType':{'type':'number'}},"
                + "{'id':'wwwSetRate','value':0,'writable':true,'dataType':{'type':'int'}},"
                + "{'id':'wwwSetRateSwitch','value':false,'writable':true,'dataType':{'type':'bool'}}]");
        // The extra exchanger sits in another area and reads a supply of 20; it is removed in
        // finally so later tests see only the configured exchangers.
        ReallinksEventBus.hexController.addDevice(reader);
        try {
            p("energy-201", "topEquipStat").setValue(false);
            policies.executeRunningRule();
        } finally {
            ReallinksEventBus.hexController.removeDeviceWithId("hex-test");
        }
        // The reader's valve switch is expected on, while hex-301, whose heat pump stopped, has
        // both its switch and its valve switch off.
        assertEquals("true", String.valueOf(reader.getPropertyMetadataWithId("wwwSetRateSwitch").get().getValue()));
        assertEquals("false", v("hex-301", "switch"));
        assertEquals("false", v("hex-301", "wwwSetRateSwitch"));

        // an area's virtual target is its own: another area without one heats to the configured 35
        p("energy-201", "topEquipStat").setValue(true);
        p("hex-301", "suTemp").setValue(40);
        // In heating, hex-301 reads 40 against its own target of 16, so its valve is expected shut
        // at 0. The added exchanger reads 30, below the configured 35, so its valve is expected to
        // open.
        p("hex-301", "suTarTemp").setValue(16);
        Device upstairs = stub("hex-test2",
                "'expands':{'areaPath':'二楼'},'properties':["
                + "{'id':'suTemp','value':30,'writable':false,'dataType':{'type':'number'}},"
                + "{'id':'wwwSetRate','value':0,'writable':true,'dataType':{'type':'int'}}]");
        ReallinksEventBus.hexController.addDevice(upstairs);
        try {
            policies.executeRunningRule();
        } finally {
            ReallinksEventBus.hexController.removeDeviceWithId("hex-test2");
        }
        assertEquals("0", v("hex-301", "wwwSetRate"));
        assertNotEquals("0", String.valueOf(upstairs.getPropertyMetadataWithId("wwwSetRate").get().getValue()));
    }

    @Test
    public void aCarNearingHomeInTheLeaveHomeSceneTurnsTheSystemBackOn() throws Exception {
        system(false, ModeType.REFRIGERATION);
        ReallinksEventBus.systemState.setSceneType(SceneType.LEAVEHOME);
        CommonUtils.setProperty(ReallinksEventBus.getPath() + "temp/tempconfig.properties", "lmode", "heating");
        CommonUtils.setProperty(ReallinksEventBus.getPath() + "temp/tempconfig.properties", "scenetype", "default");
        // Builds a device whose metadata marks it as a car at speed 30, starting at longitude
        // 121.47; a goHome scene entry with status true is then registered for it by id.
        Device car = stub("car-test",
                "'metadata':{'expands':{'deviceType':'car','speed':30}},'properties':["
                + "{'id':'longitude','value':121.47,'writable':false,'dataType':{'type':'number'}},"
                + "{'id':'latitude','value':31.23,'writable':false,'dataType':{'type':'number'}}]");
        ReallinksEventBus.scController.addDevice(car);
        CarSceneData scene = new CarSceneData();
        scene.getSceneContent().add(new CarSceneData.Scene());
        scene.getSceneContent().get(0).getParams().put("status", true);
        scene.getSceneContent().get(0).getParams().put("sceneType", "goHome");
        ReallinksEventBus.scController.getSceneDatas().put("car-test", scene);
        // CarPolicy is run directly rather than through PolicyManage; matches is asserted first,
        // so a policy that does not match fails there rather than at the end.
        CarPolicy policy = new CarPolicy();
        PolicyMode mode = new PolicyMode(PolicyType.CAR);
        try {
            assertTrue(policy.matches(mode));
            // ten readings within 2 km, then one closer than all of them
            for (int i = 0; i <= 10; i++) {
                // Eleven readings, for i from 0 to 10, step the latitude down by 0.001, from
                // 31.245 to 31.235, at a fixed longitude.
                car.getPropertyMetadataWithId("latitude").get().setValue(31.245 - i * 0.001);
                policy.process(mode);
            }
        } finally {
            ReallinksEventBus.scController.removeDeviceWithId("car-test");
            ReallinksEventBus.scController.getSceneDatas().remove("car-test");
        }
        // The goHome approach is expected to restore the system from the temp file, switched on in
        // HEATING.
        assertTrue(ReallinksEventBus.newSysData.getSystemSwitch());
        assertEquals(ModeType.HEATING, ReallinksEventBus.newSysData.getMode());
    }
}
