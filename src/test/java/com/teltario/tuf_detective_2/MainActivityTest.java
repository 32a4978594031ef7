/*
 * Opens MainActivity over a connected dongle and checks its four tabs and its double-Back exit.
 * Tab tags are the visible labels, and only the selected tab's fragment has its views in the
 * activity.
 */
package com.teltario.tuf_detective_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.teltario.control.BleControl;
import com.teltario.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends DongleTestBase {

    @Test
    public void fourLabelledTabsEachShowTheirScreen() throws Exception {
        MainActivity main = openMain();
        TabHost tabHost = main.findViewById(R.id.tabhost);
        // The labels double as tab tags, which getSpecByTag looks up.
        String[] labels = {"Remote", "Monitor", "Poster", "Info"};
        int[] titles = {R.id.remote_frag_title, R.id.monitor_frag_title, R.id.poster_frag_title, R.id.info_frag_title};

        // Remote is selected first and its fragment is already shown.
        assertEquals("Remote", tabHost.getCurrentTabTag());
        assertNotNull(main.findViewById(R.id.remote_frag_title));
        for (String label : labels) {
            View indicator = shadowOf(shadowOf(tabHost).getSpecByTag(label)).getIndicatorAsView();
            assertEquals(label, ((TextView) indicator.findViewById(R.id.tab_label)).getText());
        }
        // Visiting 1, 2, 3 and then 0 covers re-attaching Remote after it was detached.
        for (int i : new int[] {1, 2, 3, 0}) {
            tabHost.setCurrentTab(i);
            for (int j = 0; j < 4; j++) {
                // Each title view exists only while its own tab is selected, since the other
                // fragments are detached.
                assertEquals(i == j, main.findViewById(titles[j]) != null);
            }
        }
    }

    @Test
    public void backTwiceDisconnectsAndCloses() throws Exception {
        MainActivity main = openMain();
        // The first Back keeps the activity open and the dongle connected.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AndroidHost.runFor(100);
        assertFalse(main.isFinishing());
        assertTrue(BleControl.instance().isConnected());

        // A second Back soon after disconnects BleControl and finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AndroidHost.runFor(100);
        assertTrue(main.isFinishing());
        assertFalse(BleControl.instance().isConnected());
    }
}
