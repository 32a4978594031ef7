/*
 * Checks the poster tab against the dongle: queued POST packets appear as debug code and message
 * once the tab is re-entered, AddItem formats a hex code, the shared PosterMapHelper maps code 6
 * to detect_memory, and a lost link returns to BleConnect after about five seconds.
 */
package com.teltario.tuf_detective_2.tabfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;
import android.widget.TextView;

import com.teltario.control.BleControl;
import com.teltario.stubs.AndroidHost;
import com.teltario.tuf_detective_2.BleConnect;
import com.teltario.tuf_detective_2.DongleTestBase;
import com.teltario.tuf_detective_2.MainActivity;
import com.teltario.tuf_detective_2.R;
import com.teltario.tuf_detective_2.lib.PosterMapHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PosterFragmentTest extends DongleTestBase {

    private MainActivity main;
    private TabHost tabs;

    /**
     * Call this before shown(), which reads through main; the tests treat tab index 2 as the tab
     * that holds PosterFragment.
     */
    private void openPoster() throws Exception {
        main = openMain();
        tabs = main.findViewById(R.id.tabhost);
        tabs.setCurrentTab(2);
    }

    private String shown(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDongleCodeAndItsPostTextThenStatusText() throws Exception {
        openPoster();
        // The dongle sends queued packets only after the poster command, so the tab is left and
        // re-entered for the app to ask again.
        dongle.addPosterPacket(0, 0xA5);
        dongle.addPosterPacket(1, 6);
        tabs.setCurrentTab(3);
        tabs.setCurrentTab(2);
        // Packets arrive through the main loop, hence the polling; this path shows the code with a
        // trailing space, unlike AddItem below.
        assertTrue(AndroidHost.runUntil(() -> shown(R.id.debug_code_content).equals("00A5 "), 1000));
        assertEquals(main.getString(R.string.detect_memory), shown(R.id.debug_msg_content));

        // All queued packets replay in order, so the status packet now comes last and leaves the
        // boot string shown.
        dongle.addPosterPacket(2, 9);
        tabs.setCurrentTab(3);
        tabs.setCurrentTab(2);
        assertTrue(AndroidHost.runUntil(() -> shown(R.id.debug_msg_content).equals(main.getString(R.string.boot)), 1000));
    }

    @Test
    public void addItemShowsAHexCodeAsTheDebugCode() throws Exception {
        openPoster();
        PosterFragment poster = (PosterFragment) main.getSupportFragmentManager().findFragmentByTag("Poster");
        // Lowercase "a5" is shown upper-cased and padded to four digits.
        poster.AddItem("0", "a5");
        assertEquals("00A5", shown(R.id.debug_code_content));
    }

    @Test
    public void theSharedPosterMapReadsTheGivenContext() {
        PosterMapHelper shared = PosterMapHelper.getInstance(RuntimeEnvironment.getApplication());
        shared.SetupPosterMap();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.detect_memory), shared.GetString(6));
    }

    @Test
    public void overFiveSecondsDisconnectedGoesBackToConnect() throws Exception {
        openPoster();
        BleControl.instance().disconnect();
        // The switch to BleConnect must come between 4.5 and 5.5 seconds after the disconnect.
        AndroidHost.runFor(4500);
        assertNull(shadowOf(main).getNextStartedActivity());
        AndroidHost.runFor(1000);
        assertEquals(BleConnect.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
