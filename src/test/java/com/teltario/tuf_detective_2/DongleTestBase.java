package com.teltario.tuf_detective_2;

import static org.junit.Assert.assertTrue;

import com.teltario.control.BleControl;
import com.teltario.stubs.AndroidHost;
import com.teltario.stubs.TufDongle;

import java.lang.reflect.Field;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A phone prepared by the host with the permissions granted, and a fresh BleControl (its single
 * instance would outlive a test's application otherwise).
 */
public abstract class DongleTestBase {
    protected static final String ADDRESS = "F0:0D:00:00:00:01";
    protected TufDongle dongle;

    @Before
    public void prepareHost() throws Exception {
        Field instance = BleControl.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);

        AndroidHost.prepare();
        AndroidHost.grantPermissions();
    }

    /** Powers a dongle holding a board's details. */
    protected TufDongle powerDongle(String address) {
        TufDongle d = new TufDongle(address);
        d.setInformation(TufDongle.BASIC, 1, "Z370 Gaming Board");
        d.setInformation(TufDongle.BASIC, 2, "0606");
        d.setInformation(TufDongle.BASIC, 3, "BOARD-NO-1234567890-ABCDEFG");
        d.setOperatingTime(10000);
        d.setInformation(TufDongle.ADVANCE, 1, "Core i7-8700K 3.70GHz");
        d.setInformation(TufDongle.ADVANCE, 2, "16384 MB DDR4");
        return d;
    }

    /** Connects BleControl to a dongle as BleConnect does and waits for the board's details. */
    protected void connect() throws Exception {
        dongle = powerDongle(ADDRESS);
        BleControl bc = BleControl.instance();
        bc.initialize(RuntimeEnvironment.getApplication());
        assertTrue(AndroidHost.runUntil(() -> bc.connect(ADDRESS), 1000));
        assertTrue(AndroidHost.runUntil(bc::isStaticDataLoaded, 5000));
    }

    protected MainActivity openMain() throws Exception {
        connect();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
