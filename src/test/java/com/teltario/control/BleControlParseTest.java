/*
 * Feeds raw packets straight into BleControl's parsers and reads back the monitor lists, info list
 * and POST texts they fill. Each test starts with a freshly initialized BleControl whose sensor
 * lists have been loaded by useFakeData. Reading packets are nine bytes long, with the type at
 * byte 0, the sensor id at byte 1 and the value in bytes 7 and 8.
 */
package com.teltario.control;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules by which notified packets become readings and POST codes. */
@RunWith(RobolectricTestRunner.class)
public class BleControlParseTest {
    private BleControl bc;

    @Before
    public void loadFeatures() {
        bc = new BleControl();
        bc.initialize(RuntimeEnvironment.getApplication());
        bc.useFakeData();
    }

    /**
     * Bytes 2 to 6 are zero, so only type, id and the two value bytes vary.
     */
    private static byte[] packet(int type, int id, int b7, int b8) {
        return new byte[] {(byte) type, (byte) id, 0, 0, 0, 0, 0, (byte) b7, (byte) b8};
    }

    @Test
    public void readingsAreLowByteFirstAndTemperatureIsSigned() {
        // 0xD0 then 0x07, taken low byte first, gives 0x07D0 = 2000, which this sensor reports as
        // 2.0.
        bc.parseData(packet(0x30, 0x00, 0xD0, 0x07));
        assertEquals(2.0f, bc.getMonitorVoltage().get(0).getValue(), 0.0001f);

        // Low byte first this is 0x00F6 = 246; the expected −10 is 0xF6 read as a signed byte.
        bc.parseData(packet(0x31, 0x00, 0xF6, 0x00));
        assertEquals(-10f, bc.getMonitorTemperature().get(0).getValue(), 0f);

        // Fan speeds stay unsigned, so 0xFFFF is 65535 and not −1.
        bc.parseData(packet(0x32, 0x00, 0xFF, 0xFF));
        assertEquals(65535f, bc.getMonitorFanSpeed().get(0).getValue(), 0f);
    }

    @Test
    public void aLoadStartedAgainAsksForThePageCountsFirst() {
        bc.loadStaticData();
        bc.parseStaticData(new byte[] {1, 1, 1, 1, 1});
        bc.parseStaticData("Z370\0".getBytes()); // the link drops here
        // The assertions below hold only if this second load starts over at the page-count reply,
        // so that the second {1,1,1,1,1} is not stored as a detail.
        bc.loadStaticData();
        bc.parseStaticData(new byte[] {1, 1, 1, 1, 1});
        bc.parseStaticData("Z370\0".getBytes());
        bc.parseStaticData("0606\0".getBytes());
        // Entries 0 and 1 hold the first two details of the second load, in order.
        assertEquals("Z370", bc.getInfoList().get(0).getValue());
        assertEquals("0606", bc.getInfoList().get(1).getValue());
    }

    @Test
    public void shortOrUnknownPacketsChangeNothing() {
        // Eight bytes, one short of the nine needed for byte 8.
        bc.parseData(new byte[] {0x30, 0x00, 0, 0, 0, 0, 0, 0x10});
        // Id 0x0A has no voltage sensor, as MonitorInfoTest also shows.
        bc.parseData(packet(0x30, 0x0A, 0x10, 0x00));
        // Type 0x3F is none of the reading types 0x30 to 0x32.
        bc.parseData(packet(0x3F, 0x00, 0x10, 0x00));
        for (MonitorInfo info : bc.getMonitorVoltage()) {
            // Float.MIN_VALUE is the value a sensor keeps until a valid packet sets it.
            assertEquals(Float.MIN_VALUE, info.getValue(), 0f);
        }
    }

    @Test
    public void posterCodeIsHexAndMessagesComeFromTheirTables() {
        // Type 0x10 with id 0 is the debug code: byte 7, 0xFF, is shown as four hex digits
        // followed by a space.
        bc.parseData(new byte[] {0x10, 0x00, 0, 0, 0, 0, 0, (byte) 0xFF});
        assertEquals("00FF ", bc.getPosterDebugCode());

        // Ids 1, 2 and 3 each pick their own message table, so the same byte 0x0E gives different
        // text under ids 1 and 2.
        bc.parseData(new byte[] {0x10, 0x01, 0, 0, 0, 0, 0, 0x0E});
        assertEquals("Entering boot menu", bc.getPosterMessage());
        bc.parseData(new byte[] {0x10, 0x02, 0, 0, 0, 0, 0, 0x0E});
        assertEquals("Power saving mode", bc.getPosterMessage());
        // Id 3 maps 0x01 to the same text that id 2 gives for 0x0E.
        bc.parseData(new byte[] {0x10, 0x03, 0, 0, 0, 0, 0, 0x01});
        assertEquals("Power saving mode", bc.getPosterMessage());
    }
}
