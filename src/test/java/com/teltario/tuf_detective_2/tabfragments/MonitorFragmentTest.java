/*
 * Checks the Monitor tab: readings set on the simulated dongle show scaled and with units, values
 * outside a sensor's limits turn yellow, sensors with no reading show N/A in white, only one group
 * is expanded at a time, and the temperature unit can be switched. It also checks that after
 * repeated refreshes without a connection the screen returns to BleConnect.
 */
package com.teltario.tuf_detective_2.tabfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.teltario.control.BleControl;
import com.teltario.stubs.AndroidHost;
import com.teltario.stubs.TufDongle;
import com.teltario.tuf_detective_2.BleConnect;
import com.teltario.tuf_detective_2.DongleTestBase;
import com.teltario.tuf_detective_2.MainActivity;
import com.teltario.tuf_detective_2.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorFragmentTest extends DongleTestBase {

    /** Readings above CPU Input's 2.080 v and CPU's 75 °C, and below CPU FAN's 300 RPM. */
    private MainActivity openMonitor() throws Exception {
        // The readings are set after connecting, and tab 1 is the Monitor tab.
        MainActivity main = openMain();
        dongle.setReading(TufDongle.VOLTAGE, 0x00, 2500);
        dongle.setReading(TufDongle.TEMPERATURE, 0x00, 90);
        dongle.setReading(TufDongle.FAN, 0x00, 200);
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(1);
        return main;
    }

    private static void refresh() {
        // Ten seconds of main-looper time; each call counts as one refresh in the disconnect test
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** The visible row of the named sensor, or null. */
    private static View find(ExpandableListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.expandable_child_title);
            // The title must be shown, so rows of a collapsed group are not matched.
            if (title != null && title.isShown() && name.contentEquals(title.getText())) {
                return row;
            }
        }
        return null;
    }

    /** The value and unit shown in the visible row of the named sensor. */
    private static String row(ExpandableListView list, String name) {
        View row = find(list, name);
        return row == null ? null : ((TextView) row.findViewById(R.id.expandable_child_content)).getText() + " "
                + ((TextView) row.findViewById(R.id.expandable_child_unit)).getText();
    }

    private static int colour(ExpandableListView list, String name) {
        return ((TextView) find(list, name).findViewById(R.id.expandable_child_content)).getCurrentTextColor();
    }

    @Test
    public void showsScaledReadingsWithUnitsOneGroupAtATime() throws Exception {
        MainActivity main = openMonitor();
        // Lets the readings reach BleControl before the screen refreshes.
        AndroidHost.runFor(300);
        refresh();
        ExpandableListView list = main.findViewById(R.id.mexplvMonitorFrag);
        int yellow = main.getColor(R.color.yellow);
        int white = main.getColor(R.color.white);

        // 2500 is shown as 2.5, and it is above CPU Input's 2.080 limit, so the value is yellow.
        assertEquals("2.5 v", row(list, "CPU Input"));
        assertEquals(yellow, colour(list, "CPU Input"));
        // A sensor with no reading shows N/A and stays white.
        assertEquals("N/A v", row(list, "+VDDQ_CD"));
        assertEquals(white, colour(list, "+VDDQ_CD"));

        // Expanding group 1 collapses group 0, so CPU Input's row is no longer shown.
        list.expandGroup(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.isGroupExpanded(0));
        assertNull(row(list, "CPU Input"));
        assertEquals("90.0 °C", row(list, "CPU"));
        assertEquals(yellow, colour(list, "CPU"));
        assertEquals("N/A °C", row(list, "MB"));
        assertEquals(white, colour(list, "MB"));

        // Clicks the first shown unit toggle in the temperature group.
        for (int i = 0; i < list.getChildCount(); i++) {
            View toggle = list.getChildAt(i).findViewById(R.id.mbtnChangeTempUnit);
            if (toggle != null && toggle.isShown()) {
                toggle.performClick();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // 90 °C × 9 / 5 + 32 = 194 °F, and the value stays yellow after the switch.
        assertEquals("194.0 °F", row(list, "CPU"));
        assertEquals(yellow, colour(list, "CPU"));

        list.expandGroup(2);
        shadowOf(Looper.getMainLooper()).idle();
        // 200 RPM is below CPU FAN's 300 minimum, so a value below a limit is yellow as well.
        assertEquals("200.0 RPM", row(list, "CPU FAN"));
        assertEquals(yellow, colour(list, "CPU FAN"));
        assertEquals("N/A RPM", row(list, "CPU OPT FAN"));
        assertEquals(white, colour(list, "CPU OPT FAN"));
    }

    @Test
    public void threeRefreshesWhileDisconnectedGoBackToConnect() throws Exception {
        MainActivity main = openMonitor();
        // Disconnects after the Monitor tab is open.
        BleControl.instance().disconnect();
        AndroidHost.runFor(100);
        // Two refreshes while disconnected leave the screen open.
        refresh();
        refresh();
        assertNull(shadowOf(main).getNextStartedActivity());
        // The third refresh opens the connect screen and finishes MainActivity.
        refresh();
        assertEquals(BleConnect.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
