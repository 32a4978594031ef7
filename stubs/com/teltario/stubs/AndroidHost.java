package com.teltario.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.teltario.control.BluetoothLeService;

import java.time.Clock;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the Android host's part, which Robolectric leaves to its caller: the user's answer
 * to the permission prompt, the Bluetooth and location switches, binding BluetoothLeService as
 * Android binds it, starting the activity that the app asks for, and running the main loop in
 * step with the clock.
 */
public final class AndroidHost {
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN};

    private AndroidHost() {
    }

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    public static void switchBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    public static void switchGps(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** A phone with Bluetooth LE, Bluetooth and location on; the permissions wait for the user. */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        switchBluetooth(true);
        switchGps(true);

        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        Intent intent = new Intent(app, BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BluetoothLeService.class), service.onBind(intent));
    }

    /** Starts the activity that the given one asked for last, or returns null. */
    @SuppressWarnings("unchecked")
    public static Activity startNext(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Runs the main loop, its clock kept in step with the wall clock that the app's threads sleep
     * on, until the condition holds or the time is up; tells whether it held.
     */
    public static boolean runUntil(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        Clock wall = Clock.systemUTC();
        long start = wall.millis();
        long ran = 0;
        while (!condition.getAsBoolean()) {
            if (ran >= maxMillis) {
                return false;
            }
            Thread.sleep(10);
            long now = Math.min(maxMillis, wall.millis() - start);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - ran));
            ran = now;
        }
        return true;
    }

    public static void runFor(long millis) throws InterruptedException {
        runUntil(() -> false, millis);
    }
}
