/*
 * Checks which WritePropertyCommand events Controller's bool, number and enum writes publish for
 * devices parsed from JSON, and which protocol each command carries. Each device is a short head
 * plus one fixed property list, with single quotes turned into double quotes before parsing. The
 * test instance subscribes to the event bus around every test and records commands in its own
 * list. Then each test checks the count and content of what was recorded.
 */
package com.jalnedex.edgehvac.core.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.common.ErrorType;
import com.jalnedex.edgehvac.core.metadata.Jsonable;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.Controller;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Controller's writes over devices read from the device file: what is sent, and over which protocol. */
@RunWith(RobolectricTestRunner.class)
public class DeviceWriteTest {

    /**
     * Closes the whole device object with "]}", so a head only needs its own fields. There are
     * four properties: a writable bool at false, a writable enum at code 1, a writable int at 24
     * and a read-only number.
     */
    private static final String PROPS = "'properties':["
            + "{'id':'switch','value':false,'writable':true,'dataType':{'type':'bool'}},"
            + "{'id':'mode','value':1,'writable':true,'dataType':{'type':'enum','elements':[{'key':'refrigeration','value':1},{'key':'heating','value':2}]}},"
            + "{'id':'tempSet','value':24,'writable':true,'dataType':{'type':'int'}},"
            + "{'id':'temperature','value':25.5,'writable':false,'dataType':{'type':'number'}}]}";

    /**
     * JUnit makes a new instance for each test, so every test starts with this list empty.
     */
    private final List<WritePropertyCommand> sent = new ArrayList<>();

    @Subscribe
    public void onWrite(WritePropertyCommand command) {
        // the hub's own devices are written by its loop, which other tests leave running
        if (!ReallinksEventBus.getDevices().containsKey(command.getDeviceId())) {
            sent.add(command);
        }
    }

    @Before
    public void register() {
        // Registering in @Before and unregistering in @After keeps an earlier test's instance from
        // recording this test's commands.
        EventBusUtil.register(this);
    }

    @After
    public void unregister() {
        EventBusUtil.unregister(this);
    }

    private static Device device(String head) throws Exception {
        // For example, head "'deviceId':'hmi-1'" becomes {"deviceId":"hmi-1","properties":[...]}.
        // Every apostrophe is replaced, so a head cannot hold a literal single quote.
        return Device.fromJson(Jsonable.MAPPER.readTree(("{" + head + "," + PROPS).replace('\'', '"')));
    }

    private static PropertyMetadata prop(Device device, String id) {
        // The ids the tests pass all exist in PROPS, so the lookup is unwrapped directly.
        return device.getPropertyMetadataWithId(id).get();
    }

    @Test
    public void writesOnlyWritableChangedValuesOfDevicesWithoutError() throws Exception {
        Device d = device("'deviceId':'hmi-1','protocol':{'type':'modbus','params':{'addr':1}}");
        // Only this write can go out: false to true on a writable property. The tempSet write
        // repeats 24, and temperature is read-only.
        Controller.controlBoolTypeProperty(d, prop(d, "switch"), true);
        Controller.controlNumTypeProperty(d, prop(d, "tempSet"), 24);
        Controller.controlNumTypeProperty(d, prop(d, "temperature"), 20.0);
        assertEquals(1, sent.size());
        WritePropertyCommand command = sent.get(0);
        assertEquals("hmi-1", command.getDeviceId());
        // This device has no bind relevancy, so the command has no bound device id.
        assertNull(command.getBindDeviceId());
        // It must be the very protocol instance of the device, not an equal copy.
        assertSame(d.getProtocol().get(), command.getProtocol());
        assertEquals(true, command.getProperties().get(0).getSValue());

        // With the device in FAULT, the write is neither published nor applied locally: tempSet
        // stays 24.
        d.setErrorType(ErrorType.FAULT);
        Controller.controlNumTypeProperty(d, prop(d, "tempSet"), 26);
        assertEquals(1, sent.size());
        assertEquals(24, prop(d, "tempSet").getValue());
    }

    @Test
    public void boundDeviceWritesOverTheBoundDevicesProtocol() throws Exception {
        Device gateway = device("'deviceId':'gw-1','protocol':{'type':'modbus','params':{}}");
        // The bind entry links the valve's switch to gw-1's switch, so the write should travel
        // over gw-1's modbus protocol instead of the valve's stub.
        Device valve = device("'deviceId':'valve-1','protocol':{'type':'stub','params':{}},"
                + "'metadata':{'expands':{'bind':{'relevancy':[{'deviceId':'gw-1','tPropertyId':'switch','sPropertyId':'switch'}]}}}");
        // Putting gw-1 in the hub's device map lets the bind resolve. The command's device id is
        // still valve-1, which is not in the map, so onWrite still records it.
        ReallinksEventBus.getDevices().put("gw-1", gateway);
        try {
            Controller.controlBoolTypeProperty(valve, prop(valve, "switch"), true);
        } finally {
            // The gateway is removed even on failure, so other tests never see it in the hub's
            // map.
            ReallinksEventBus.getDevices().remove("gw-1");
        }
        assertEquals(1, sent.size());
        assertEquals("valve-1", sent.get(0).getDeviceId());
        assertEquals("gw-1", sent.get(0).getBindDeviceId());
        assertSame(gateway.getProtocol().get(), sent.get(0).getProtocol());
    }

    @Test
    public void enumWriteLooksTheCodeUpAmongTheElements() throws Exception {
        Device d = device("'deviceId':'hmi-2','protocol':{'type':'stub','params':{}}");
        // "refrigeration" maps to 1, the current value, so nothing is sent. "sleep" matches no
        // element and sends nothing. Only "heating" (code 2) is sent.
        Controller.controlEnumTypeProperty(d, prop(d, "mode"), "refrigeration");
        Controller.controlEnumTypeProperty(d, prop(d, "mode"), "sleep");
        Controller.controlEnumTypeProperty(d, prop(d, "mode"), "heating");
        assertEquals(1, sent.size());
        assertEquals(2, sent.get(0).getProperties().get(0).getSValue());
    }
}
