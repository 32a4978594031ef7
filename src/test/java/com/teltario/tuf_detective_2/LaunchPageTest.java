/*
 * Checks the splash screen: it asks for permissions, initializes BleControl only once they are
 * granted, and after three seconds opens either the connect screen or, when a dongle is already
 * connected, MainActivity. Back pressed twice within two seconds closes it.
 */
package com.teltario.tuf_detective_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.KeyEvent;

import com.teltario.control.BleControl;
import com.teltario.stubs.AndroidHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchPageTest extends DongleTestBase {

    @Test
    public void asksForPermissionsThenOpensConnectAfterThreeSeconds() throws Exception {
        // Every permission the host uses starts denied, so the splash screen must ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(AndroidHost.PERMISSIONS);
        ActivityController<LaunchPage> splash = Robolectric.buildActivity(LaunchPage.class).setup();

        ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH));
        shadowOf(splash.get()).getNextStartedActivity(); // the prompt
        // Past three seconds with permissions denied, nothing opens and BleControl stays
        // uninitialized.
        AndroidHost.runFor(3500);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertFalse(BleControl.instance().isInitialized());

        AndroidHost.grantPermissions();
        // Resuming with permissions granted initializes BleControl and starts the three-second
        // wait again from here.
        splash.pause().resume();
        assertTrue(BleControl.instance().isInitialized());
        // At 2900 ms after resume nothing has opened yet.
        AndroidHost.runFor(2900);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // At 3100 ms the three seconds are over and the connect screen opens.
        AndroidHost.runFor(200);
        assertEquals(BleConnect.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void alreadyConnectedOpensMainKeepingTheLoadedDetails() throws Exception {
        // A dongle is connected and its details loaded before the splash screen starts.
        connect();
        LaunchPage splash = Robolectric.buildActivity(LaunchPage.class).setup().get();
        // MainActivity opens instead of the connect screen, and the details loaded earlier are not
        // reloaded or cleared.
        AndroidHost.runFor(3100);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Z370 Gaming Board", BleControl.instance().getInfoList().get(0).getValue());
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() throws Exception {
        LaunchPage splash = Robolectric.buildActivity(LaunchPage.class).setup().get();
        AndroidHost.runFor(1000);
        // The first Back, one second in, only arms the two-second window.
        splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(splash.isFinishing());
        // The second Back within the window closes the screen.
        splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(splash.isFinishing());
    }
}
