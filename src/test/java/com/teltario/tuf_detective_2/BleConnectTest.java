/*
 * Runs the BleConnect screen against the stub host and simulated dongles: tapping connect checks
 * Bluetooth, then GPS, then scans; one dongle found is connected directly, several are offered in
 * a list, and none shows a toast. A successful connection must load the board details before
 * MainActivity opens and the connect screen finishes. DeviceScanner's timeout is also checked on
 * its own with the main looper's clock.
 */
package com.teltario.tuf_detective_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;

import com.teltario.control.BleControl;
import com.teltario.control.DeviceScanner;
import com.teltario.stubs.AndroidHost;
import com.teltario.stubs.TufDongle;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BleConnectTest extends DongleTestBase {

    /**
     * Builds the activity through its whole start-up lifecycle before tapping, as a user would.
     */
    private BleConnect tapConnect() {
        BleConnect activity = Robolectric.buildActivity(BleConnect.class).setup().get();
        ((Button) activity.findViewById(R.id.connect_btn)).performClick();
        return activity;
    }

    private void assertOpensMainConnectedTo(BleConnect activity, String address) throws Exception {
        // Polls until an activity has been started, with a limit of 9000.
        assertTrue(AndroidHost.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 9000));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(BleControl.instance().isConnected());
        assertTrue(BleControl.instance().isStaticDataLoaded());
        // Exactly one GATT client to the chosen device, so connecting never opened it twice.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts().size());
        // Finishing keeps Back from returning to the connect screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachTapChecksBluetoothThenGps() {
        // With both off, the first tap stops at the Bluetooth request.
        AndroidHost.switchBluetooth(false);
        AndroidHost.switchGps(false);
        BleConnect activity = tapConnect();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        // Once Bluetooth is on, the same tap moves on to the GPS check.
        AndroidHost.switchBluetooth(true);
        ((Button) activity.findViewById(R.id.connect_btn)).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void oneDongleConnectsLoadsDetailsAndOpensMain() throws Exception {
        powerDongle(ADDRESS);
        assertOpensMainConnectedTo(tapConnect(), ADDRESS);
    }

    @Test
    public void severalDonglesAreListedAndThePickedOneConnects() throws Exception {
        String other = "F0:0D:00:00:00:02";
        powerDongle(ADDRESS);
        powerDongle(other);
        BleConnect activity = tapConnect();

        // Two dongles mean a choice list instead of a direct connection.
        assertTrue(AndroidHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 6000));
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(2, items.getAdapter().getCount());
        // The list order is not fixed, so the item is picked by its address.
        int pick = other.equals(items.getAdapter().getItem(0)) ? 0 : 1;
        assertEquals(other, items.getAdapter().getItem(pick));
        shadowOf(items).performItemClick(pick);

        assertOpensMainConnectedTo(activity, other);
        // The dongle not chosen never gets a GATT client.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().isEmpty());
    }

    @Test
    public void aScanStopsOnlyOnItsOwnTimeAndNeverWithoutAnAdapter() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        DeviceScanner scanner = new DeviceScanner(app);
        // The first scan is due to stop at 2000 ms; stopScan at 1000 ms must cancel that timer.
        assertTrue(scanner.startScan(TufDongle.NAME, 2000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        scanner.stopScan();
        assertTrue(scanner.startScan(TufDongle.NAME, 2000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // At 2500 ms, past the first scan's 2000 ms, the second scan, started at 1000 ms with a
        // 2000 ms limit, is still running.
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // At 3100 ms the second scan has passed its own 3000 ms end and its callback is gone.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // Without the Bluetooth LE feature startScan refuses and returns false.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(new DeviceScanner(app).startScan(TufDongle.NAME, 2000));
        // Running past the timeout checks that the refused start left no stop task that fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    @Test
    public void noDongleShowsCantFind() throws Exception {
        // No dongle is powered, so the scan finds nothing.
        BleConnect activity = tapConnect();
        assertTrue(AndroidHost.runUntil(() -> ShadowToast.getLatestToast() != null, 6000));
        assertEquals(activity.getString(R.string.activity_watch_cant_find_device_msg), ShadowToast.getTextOfLatestToast());
        // Only the toast appears; no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
