/*
 * Runs one GATT client for BleControl as a bound service and turns each client callback into a
 * broadcast; it keeps no data of its own beyond the open client and the address it was opened for.
 * initialize must succeed before connect, because connect refuses to run without an adapter.
 * connect either reuses the client for the same address or opens a new one, and the connection
 * state, discovered services, read or notified values and write completions all come back as
 * broadcasts, with the characteristic's UUID as a string extra. disconnect keeps the client for a
 * later reconnect, while close and onUnbind release it, and every GATT operation does nothing
 * while no client exists.
 */
package com.teltario.control;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

/**
 * Drives the GATT connection to the dongle for BleControl and reports every event as a broadcast
 * that BleControl's receiver listens for.
 */
public class BluetoothLeService extends Service {
    private static String TAG = "TUF_" + BluetoothLeService.class.getSimpleName();

    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_CHARACTERISTIC_WRITE = "com.example.bluetooth.le.ACTION_CHARACTERISTIC_WRITE";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    public final static String EXTRA_UUID = "com.example.bluetooth.le.EXTRA_UUID";

    /**
     * getService hands in-process clients this same service object, so they call its methods
     * directly instead of going through IPC.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Compared in connect to decide whether the existing client can be reused; it is not cleared
     * by close.
     */
    private String mBluetoothDeviceAddress = null;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Android calls onUnbind once every client has unbound, so the GATT client is released
        // when nobody is left to use it.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Each callback only sends a broadcast; receivers registered for these actions do all the
     * work.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not checked, and the connecting and disconnecting states send
            // nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                // The characteristics are known only once the services are discovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure no broadcast is sent, so listeners waiting for discovery hear nothing and
            // only the log shows the status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            } else {
                Log.e(TAG, "[onServicesDiscovered] status " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads that fail are dropped without any broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status, so every changed value is passed on.
            broadcastData(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Sent whatever the status: BleControl holds back every write until this one is done.
            Intent intent = new Intent(ACTION_CHARACTERISTIC_WRITE);
            intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
            sendBroadcast(intent);
        }
    };

    /**
     * Carries the characteristic's current value bytes together with its UUID string, which is how
     * a receiver tells one characteristic's data from another's.
     */
    private void broadcastData(BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.putExtra(EXTRA_DATA, characteristic.getValue());
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        sendBroadcast(intent);
    }

    /**
     * Returns false when the system has no Bluetooth manager or adapter; calling it again looks
     * the adapter up afresh.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "[initialize] Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * A true result means only that a connection attempt was started; the outcome arrives later as
     * ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.e(TAG, "[connect] BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // The last device is connected again through its existing GATT client.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            // Reconnects through the existing client without creating a second one for the same
            // device.
            return mBluetoothGatt.connect();
        }

        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.e(TAG, "[connect] Device not found.");
            return false;
        }
        // autoConnect is false, so this is a direct attempt rather than a background wait for the
        // device to appear.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return mBluetoothGatt != null;
    }

    /**
     * Keeps the client open, so a following connect to the same address reuses it through
     * mBluetoothGatt.connect().
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Nulling the field after closing makes the next connect create a new client, even for the
     * same address.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * This only turns on local delivery to onCharacteristicChanged; the device's client
     * configuration descriptor is not written here.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        }
    }

    /**
     * The result of the write call is not returned; completion is reported only by the
     * ACTION_CHARACTERISTIC_WRITE broadcast.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (mBluetoothGatt != null) {
            characteristic.setValue(value);
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * The value arrives later through onCharacteristicRead as an ACTION_DATA_AVAILABLE broadcast.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Returns null when no client exists; the list is meaningful only after
     * ACTION_GATT_SERVICES_DISCOVERED has been broadcast.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        return (mBluetoothGatt == null) ? null : mBluetoothGatt.getServices();
    }
}
