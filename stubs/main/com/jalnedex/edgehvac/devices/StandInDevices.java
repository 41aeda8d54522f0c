// Stand-in for the field devices behind the edge's protocols (heat pump, heat exchanger, fresh-air
// unit, room panels, meter, curtain), which cannot be had here. It replaces the protocol drivers
// that carry a WritePropertyCommand to a device: the device takes each written target as the
// property's new value and reports the new values back, as a real device's feedback does.
package com.jalnedex.edgehvac.devices;

import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;

public class StandInDevices {

    /** Applies the write and posts the device's report on the bus. */
    public static void write(WritePropertyCommand command) {
        ReportPropertyMessage report = new ReportPropertyMessage();
        report.setMessageId("");
        report.setTimestamp(String.valueOf(System.currentTimeMillis()));
        report.setDeviceId(command.getDeviceId());
        report.setRetCode(0);
        report.setRetMsg("");
        for (PropertyMetadata property : command.getProperties()) {
            property.setValue(property.getSValue());
            report.getProperties().put(property.getId(), property.getValue());
        }
        EventBusUtil.post(report);
    }
}
