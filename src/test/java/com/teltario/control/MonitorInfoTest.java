/*
 * Checks how MonitorInfo parses a comma-separated feature line into a divisor and limits, and how
 * it names sensors by type and id bytes.
 */
package com.teltario.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorInfoTest {

    @Test
    public void featureLineGivesFractionAndLimits() {
        // Field index 7 (10) divides the raw value, and indexes 8 and 9 are the min and max
        // limits: 355 / 10 gives 35.5.
        MonitorInfo info = MonitorInfo.parseSupportFeatures("CPU FAN,32,,,,,,10,300,900.5,00,,,1");
        info.setValue(355);
        assertEquals(35.5f, info.getValue(), 0.0001f);
        assertEquals(300f, info.getMinLimit(), 0f);
        assertEquals(900.5f, info.getMaxLimit(), 0f);

        // A divisor that is not a number rejects the whole line.
        assertNull(MonitorInfo.parseSupportFeatures("CPU FAN,32,,,,,,ten"));
        // A divisor of 0 leaves the raw value unscaled, so 355 stays 355.
        info = MonitorInfo.parseSupportFeatures("CPU FAN,32,,,,,,0");
        info.setValue(355);
        assertEquals(355f, info.getValue(), 0f);
    }

    @Test
    public void sensorNamesByTypeAndId() {
        // Types 0x30, 0x31 and 0x32 hold the voltage, temperature and fan names.
        assertEquals("+VDDQ_CD", MonitorInfo.getNameById((byte) 0x30, (byte) 0x06));
        assertEquals("TUF ICe", MonitorInfo.getNameById((byte) 0x31, (byte) 0x16));
        assertEquals("PCH FAN", MonitorInfo.getNameById((byte) 0x32, (byte) 0x23));
        assertNull(MonitorInfo.getNameById((byte) 0x30, (byte) 0x0A));
        // Null for an id missing from a table and for a type with no table.
        assertNull(MonitorInfo.getNameById((byte) 0x20, (byte) 0x01));
    }
}
