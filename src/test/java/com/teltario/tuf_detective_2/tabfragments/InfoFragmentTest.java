/*
 * Checks that the Info tab lists each board detail loaded at connect under its title, and that
 * SettingListViewAdapter renders a row of type 0. The tall screen lets the list lay out all twelve
 * rows, since only laid-out rows are children.
 */
package com.teltario.tuf_detective_2.tabfragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.teltario.tuf_detective_2.DongleTestBase;
import com.teltario.tuf_detective_2.MainActivity;
import com.teltario.tuf_detective_2.R;
import com.teltario.utils.listview.SettingItem;
import com.teltario.utils.listview.SettingListViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // all twelve rows on the screen
public class InfoFragmentTest extends DongleTestBase {

    @Test
    public void listsTheBoardDetailsLoadedAtConnect() throws Exception {
        // openMain connects to the dongle prepared by DongleTestBase, whose details are listed
        // below.
        MainActivity main = openMain();
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(3);
        // Idling lets the list lay out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = main.findViewById(R.id.info_listView);
        List<String> rows = new ArrayList<>();
        // Child views are only the rows laid out on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.textvTitle)).getText().toString());
        }
        // The operating time of 10000 minutes is 6 × 1440 = 8640, then 22 × 60 = 1320, leaving 40.
        assertEquals(Arrays.asList("Model Name", "Z370 Gaming Board", "BIOS Version", "0606",
                "Product No.", "BOARD-NO-1234567890-ABCDEFG", "Operating Time", "6 days/ 22 hours/ 40 mins",
                "CPU INFO", "Core i7-8700K 3.70GHz", "DRAM INFO", "16384 MB DDR4"), rows);
    }

    @Test
    public void aRowOfTypeZeroIsShownToo() {
        // A single row of type 0 built directly, without any activity.
        List<SettingItem> items = Collections.singletonList(new SettingItem(0, R.drawable.bullet_point_w, "Plain"));
        // Both listener arguments are null, so this rendering needs neither of them.
        SettingListViewAdapter adapter = new SettingListViewAdapter(
                LayoutInflater.from(RuntimeEnvironment.getApplication()), items, null, null);
        View row = adapter.getView(0, null, new ListView(RuntimeEnvironment.getApplication()));
        assertEquals("Plain", ((TextView) row.findViewById(R.id.textvTitle)).getText().toString());
    }
}
