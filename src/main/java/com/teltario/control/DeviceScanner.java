/*
 * Finds Bluetooth devices in two ways: by filtering the adapter's bonded set at once, or by a
 * timed LE scan whose results build up in a list that is read later. startScan registers the LE
 * callback and posts a delayed stop on the Handler built in the constructor. Each scan result is
 * reposted to that Handler before it is filtered by name and added if unseen, so additions and the
 * timed stop run on the thread that created the scanner. The name filter and device list are
 * replaced at each start, and getScannedDevices returns the live list itself.
 */
package com.teltario.control;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeviceScanner {
    private static String TAG="TUF_DeviceScanner";

    private Context mContext=null;
    private Handler mHandler=null;
    /**
     * Stays null when LE is unsupported or no adapter exists. getBondedDevices then returns null,
     * and startScan's call on it throws inside its try, so it returns false.
     */
    private BluetoothAdapter mBluetoothAdapter=null;
    private List<BluetoothDevice> mScannedDevices=null;
    /**
     * Blocks overlapping scans. Only stopScan clears it, whether called directly or by the timed
     * runnable.
     */
    private boolean mIsScanning=false;
    private String mScanName=null;

    public DeviceScanner( @NonNull Context context )
    {
        mContext=context;
        mHandler=new Handler();

        // Use this check to determine whether BLE is supported on the device.
        if(!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            Log.e(TAG,"[DeviceScanner] BLE is not supported.");
        }
        else
        {
            // Initializes a Bluetooth adapter through BluetoothManager.
            BluetoothManager bluetoothManager=
                    (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter=bluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            if(mBluetoothAdapter==null)
            {
                Log.e(TAG,"[DeviceScanner] Failed to get BluetoothAdapter.");
            }
        }
    }

    public List<BluetoothDevice> getBondedDevices( @Nullable String name )
    {
        List<BluetoothDevice> retList=null;

        if(mBluetoothAdapter!=null)
        {
            Set<BluetoothDevice> pairedDevices=mBluetoothAdapter.getBondedDevices();
            retList=new ArrayList<BluetoothDevice>();
            for(BluetoothDevice bd: pairedDevices){
                // A null name keeps every bonded device. Otherwise equals is called on the given
                // name, so devices whose getName() is null are skipped without throwing.
                if(name==null || name.equals(bd.getName())) retList.add(bd);
            }
        }

        return retList;
    }

    public List<BluetoothDevice> getScannedDevices()
    {
        return mScannedDevices;
    }

    public boolean startScan( @Nullable String name, long millis )
    {
        boolean retFlag=false;

        try
        {
            if(!mIsScanning)
            {
                // Filter and list are replaced before startLeScan, so results from the new scan
                // see this scan's name and a fresh list. A list obtained earlier from
                // getScannedDevices keeps the old results.
                mScanName=name;

                // 初始化裝置列表
                mScannedDevices=new ArrayList<BluetoothDevice>();
                mScannedDevices.clear();

                // 開始掃描
                mBluetoothAdapter.startLeScan(mLeScanCallback);

                // 檢查指定時間後停止掃描
                mHandler.postDelayed(mStopScan,millis);

                // Set only after both calls succeed, so an exception leaves it false and a later
                // call can try again.
                mIsScanning=true;
                retFlag=true;
            }
        }
        catch( Exception ex )
        {
            Log.e(TAG,"[startScan] "+ex.toString());
        }

        return retFlag;
    }

    public boolean stopScan()
    {
        // A stop made before the timed one fires drops it, so it can't end a later scan early.
        mHandler.removeCallbacks(mStopScan);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mIsScanning=false;

        return true;
    }

    private Runnable mStopScan=new Runnable(){
        @Override
        public void run()
        {
            stopScan();
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback=new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan( final BluetoothDevice device, int rssi, byte[] scanRecord )
        {
            // The callback hands its work to the Handler instead of touching the list here. A
            // result posted just before stopScan can still be added after the scan has stopped.
            mHandler.post(new Runnable(){
                @Override
                public void run()
                {
                    if(mScanName==null || mScanName.equals(device.getName()))
                    {
                        // BluetoothDevice equality compares addresses, so repeated advertisements
                        // from one device add it only once.
                        if(!mScannedDevices.contains(device))
                        {
                            mScannedDevices.add(device);
                        }
                    }
                }
            });
        }
    };

}
