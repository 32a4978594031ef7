package com.teltario.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the TUF Dongle, the board's Bluetooth LE device, which can't be had here. Built on
 * Robolectric's Bluetooth shadows and written from the app's side of the protocol: it advertises
 * as "TUF Dongle", is bonded, serves the characteristics abd1 (information), abd2 (monitor and
 * poster) and abd3 (remote), answers information commands with page counts and pages, notifies
 * readings and POST packets after their commands, and records remote commands. Its board details,
 * readings and POST codes come from whoever runs it.
 */
public class TufDongle {
    public static final String NAME = "TUF Dongle";
    public static final int BASIC = 0x20;
    public static final int ADVANCE = 0x21;
    public static final int VOLTAGE = 0x30;
    public static final int TEMPERATURE = 0x31;
    public static final int FAN = 0x32;

    static final UUID SERVICE = UUID.fromString("0000abd0-0000-1000-8000-00805f9b34fb");
    static final UUID INFORMATION = UUID.fromString("0000abd1-0000-1000-8000-00805f9b34fb");
    static final UUID MONITOR = UUID.fromString("0000abd2-0000-1000-8000-00805f9b34fb");
    static final UUID REMOTE = UUID.fromString("0000abd3-0000-1000-8000-00805f9b34fb");

    private static final int PAGE_TEXT_BYTES = 19; // each page: text bytes, then a zero
    private static final long ADVERTISING_INTERVAL_MILLIS = 100;

    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, byte[][]> mInformation = new HashMap<>();
    private final Map<Integer, Integer> mReadings = new LinkedHashMap<>();
    private final List<int[]> mPosterPackets = new CopyOnWriteArrayList<>();
    private final List<String> mRemoteCommands = new CopyOnWriteArrayList<>();

    /** Powers a dongle at the given address: it is bonded and advertises until the test ends. */
    public TufDongle(String address) {
        mDevice = mAdapter.getRemoteDevice(address);
        shadowOf(mDevice).setName(NAME);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);

        Set<BluetoothDevice> bonded = new HashSet<>(mAdapter.getBondedDevices());
        bonded.add(mDevice);
        shadowOf(mAdapter).setBondedDevices(bonded);

        mHandler.post(mAdvertise);
    }

    /** A text item of BASIC (1 Model Name .. 5 MB Manufactory Time) or ADVANCE (1 CPU, 2 DRAM). */
    public void setInformation(int type, int item, String text) {
        byte[] bytes = text.getBytes();
        byte[][] pages = new byte[Math.max(1, (bytes.length + PAGE_TEXT_BYTES - 1) / PAGE_TEXT_BYTES)][];
        for (int i = 0; i < pages.length; i++) {
            int from = i * PAGE_TEXT_BYTES;
            int to = Math.min(bytes.length, from + PAGE_TEXT_BYTES);
            pages[i] = Arrays.copyOf(Arrays.copyOfRange(bytes, from, to), to - from + 1);
        }
        mInformation.put(type << 8 | item, pages);
    }

    /** BASIC item 4: the minutes in three bytes, low byte first. */
    public void setOperatingTime(int minutes) {
        mInformation.put(BASIC << 8 | 4, new byte[][] {{(byte) minutes, (byte) (minutes >> 8), (byte) (minutes >> 16)}});
    }

    /** A raw reading of a VOLTAGE, TEMPERATURE or FAN sensor, sent after the monitor command. */
    public void setReading(int type, int sensorId, int raw) {
        mReadings.put(type << 8 | sensorId, raw);
    }

    /** A POST packet sent after the poster command: sub-type 0 code, 1 POST text, 2 status. */
    public void addPosterPacket(int subType, int code) {
        mPosterPackets.add(new int[] {subType, code});
    }

    /** Each remote command received, as its two hex bytes, such as "40 03". */
    public List<String> getRemoteCommands() {
        return new ArrayList<>(mRemoteCommands);
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    private final Runnable mAdvertise = new Runnable() {
        @Override
        public void run() {
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(mAdapter).getLeScanCallbacks())) {
                callback.onLeScan(mDevice, -50, new byte[0]);
            }
            mHandler.postDelayed(this, ADVERTISING_INTERVAL_MILLIS);
        }
    };

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[] {INFORMATION, MONITOR, REMOTE}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(characteristic);
            shadowGatt.allowCharacteristicNotification(characteristic);
        }
        shadowGatt.addDiscoverableService(service);

        // The dongle takes each write before the app hears that it is done.
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                receive(g, c, c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }
        });

        mHandler.post(() -> shadowGatt.notifyConnection(mDevice.getAddress()));
    }

    private void receive(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] command) {
        UUID uuid = characteristic.getUuid();
        if (INFORMATION.equals(uuid)) {
            // What the app reads next.
            characteristic.setValue(answerInformation(command[0] & 0xFF, command[1], command[5]));
        } else if (MONITOR.equals(uuid) && command[0] == 0x3F) {
            List<byte[]> packets = new ArrayList<>();
            for (Map.Entry<Integer, Integer> reading : mReadings.entrySet()) {
                int raw = reading.getValue();
                packets.add(new byte[] {(byte) (reading.getKey() >> 8), reading.getKey().byteValue(), 0, 0, 0, 0, 0,
                        (byte) raw, (byte) (raw >> 8)});
            }
            notifyPackets(gatt, characteristic, packets);
        } else if (MONITOR.equals(uuid) && command[0] == 0x10) {
            List<byte[]> packets = new ArrayList<>();
            for (int[] packet : mPosterPackets) {
                packets.add(new byte[] {0x10, (byte) packet[0], 0, 0, 0, 0, 0, (byte) packet[1]});
            }
            notifyPackets(gatt, characteristic, packets);
        } else if (REMOTE.equals(uuid) && command[0] == 0x40) {
            mRemoteCommands.add(String.format("%02X %02X", command[0], command[1]));
        }
    }

    private byte[] answerInformation(int type, int item, int page) {
        if (item == 0) {
            byte[] counts = new byte[type == BASIC ? 5 : type == ADVANCE ? 2 : 0];
            for (int i = 0; i < counts.length; i++) {
                byte[][] pages = mInformation.get(type << 8 | (i + 1));
                counts[i] = (byte) (pages == null ? 1 : pages.length); // an item not set is one empty page
            }
            return counts;
        }
        byte[][] pages = mInformation.get(type << 8 | item);
        return (pages == null || page >= pages.length) ? new byte[] {0} : pages[page];
    }

    private void notifyPackets(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, List<byte[]> packets) {
        mHandler.post(() -> {
            for (byte[] packet : packets) {
                characteristic.setValue(packet);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
            }
        });
    }
}
