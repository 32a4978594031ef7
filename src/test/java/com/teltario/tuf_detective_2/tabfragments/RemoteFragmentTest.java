/*
 * Checks the remote tab's buttons: each opens a confirm dialog with its own message, OK makes the
 * dongle record a 0x40 command and No records none, clear CMOS ends with a shutdown, BleControl
 * refuses a command until the previous write is acknowledged, and a press while disconnected
 * returns to BleConnect.
 */
package com.teltario.tuf_detective_2.tabfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.teltario.control.BleControl;
import com.teltario.stubs.AndroidHost;
import com.teltario.tuf_detective_2.BleConnect;
import com.teltario.tuf_detective_2.DongleTestBase;
import com.teltario.tuf_detective_2.MainActivity;
import com.teltario.tuf_detective_2.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RemoteFragmentTest extends DongleTestBase {

    /**
     * Clicks a button and checks that the newest AlertDialog carries the expected message, then
     * returns it so the caller can press one of its buttons.
     */
    private AlertDialog tap(MainActivity main, int button, int message) {
        main.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void okSendsTheCommandAndNoSendsNothing() throws Exception {
        MainActivity main = openMain();
        tap(main, R.id.btnPower, R.string.power_dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waits long enough for a write to reach the dongle, so the empty list means nothing was
        // sent rather than not yet.
        AndroidHost.runFor(500);
        assertEquals(Collections.emptyList(), dongle.getRemoteCommands());

        int[][] buttons = {{R.id.btnPower, R.string.power_dialog}, {R.id.btnRestart, R.string.restart_dialog},
                {R.id.btnShutDown, R.string.shutdown_dialog}};
        for (int[] button : buttons) {
            tap(main, button[0], button[1]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Each command must be acknowledged before the next is accepted, so the presses are
            // spaced out.
            AndroidHost.runFor(300);
        }
        // Power, restart and shutdown give function bytes 00, 01 and 02 after the 40.
        assertEquals(Arrays.asList("40 00", "40 01", "40 02"), dongle.getRemoteCommands());
    }

    @Test
    public void clearCmosIsSentAgainAndFollowedByForceShutdown() throws Exception {
        MainActivity main = openMain();
        tap(main, R.id.btnClean, R.string.clear_cmos_dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The command's task ends by closing its progress dialog.
        assertTrue(AndroidHost.runUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing), 8000));

        // Only the first and last commands are checked, since the clear command may be repeated
        // before the closing shutdown.
        assertEquals("40 03", dongle.getRemoteCommands().get(0));
        assertEquals("40 02", dongle.getRemoteCommands().get(dongle.getRemoteCommands().size() - 1));
    }

    @Test
    public void aCommandIsRefusedUntilTheOneBeforeIsAcknowledged() throws Exception {
        connect();
        BleControl bc = BleControl.instance();
        // BleControl's thread is held back, as on a busy phone, until both calls are made.
        Looper worker = ShadowLooper.getAllLoopers().stream()
                .filter(l -> "BleControlHandlerThread".equals(l.getThread().getName()) && l.getThread().isAlive())
                .findFirst().get();
        // With the worker paused the write stays queued, so the first command is accepted but not
        // yet acknowledged when the second is tried.
        shadowOf(worker).pause();
        assertTrue(bc.remotePower());
        assertFalse(bc.remoteRestart());
        shadowOf(worker).unPause();
        AndroidHost.runFor(300);
        assertTrue(bc.remoteRestart());
        AndroidHost.runFor(300);
        assertEquals(Arrays.asList("40 00", "40 01"), dongle.getRemoteCommands());
    }

    @Test
    public void disconnectedButtonGoesBackToConnect() throws Exception {
        MainActivity main = openMain();
        BleControl.instance().disconnect();
        AndroidHost.runFor(100);
        // Pressed while disconnected, the button leaves for BleConnect and sends nothing.
        main.findViewById(R.id.btnPatch).performClick();
        assertEquals(BleConnect.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(Collections.emptyList(), dongle.getRemoteCommands());
    }
}
