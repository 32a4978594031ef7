package com.teltario.control;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.util.Log;

import com.teltario.tuf_detective_2.lib.PosterMapHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class BleControl{
    private static String TAG = "TUF_" + BleControl.class.getSimpleName();

    private static BleControl mInstance = null;

    private Context mContext = null;
    private boolean mIsInitialized = false;
    private ConnState mConnState = ConnState.DISCONNECTED;

    private BluetoothLeService mBluetoothLeService = null;

    private BluetoothGattCharacteristic mInformationCharacteristic = null;
    private BluetoothGattCharacteristic mMonitorCharacteristic = null;
    private BluetoothGattCharacteristic mPosterCharacteristic = null;
    private BluetoothGattCharacteristic mRemoteCharacteristic = null;
    private String mLastConnectAddress = null;
    /**
     * Wall-clock millis when the last write was queued; 0 means no write is waiting
     * for its acknowledgement.
     */
    private volatile Long mWriteCharacteristicBlockTimeInMillis = 0L;
    private Handler mHandler = null;
    private HandlerThread mHandlerThread = null;

    private volatile boolean mIsStaticDataLoaded = false;
    private StringBuffer mTempDataBuffer = new StringBuffer();
    /**
     * Page counts for the current static-data type; null means the next Information response
     * carries the counts, not page data.
     */
    private volatile int[] mTempTotalPage = null;
    /**
     * Zero-based item index; the item id sent in commands and used for name lookup is this value
     * plus 1.
     */
    private volatile int mTempCurrentIndex = 0;
    /**
     * Page within the current item, sent as byte 5 of the query command.
     */
    private volatile int mTempCurrentPage = 0;
    private volatile byte mTempCurrentType = Define.TYPE_INI;
    private List<MonitorInfo> mMonitorVoltage = new ArrayList<MonitorInfo>();
    private List<MonitorInfo> mMonitorTemperature = new ArrayList<MonitorInfo>();
    private List<MonitorInfo> mMonitorFanSpeed = new ArrayList<MonitorInfo>();
    private String mPosterDebugCode = "";
    private String mPosterMessage = "";
    private List<SimpleInfo> mInfoList = new ArrayList<SimpleInfo>();

    // The elapsed time of writing characteristic (in millis) which is permitted before system decides to reconnect
    private static final long MAX_WRITE_CHARACTERISTIC_BLOCK_TIME_IN_MILLIS = (5 * 1000);
    private PosterMapHelper mPosterMapHelper;

    public static BleControl instance(){
        // Lazily creates the single shared instance on first use.
        if(mInstance == null){
            mInstance = new BleControl();
        }

        return mInstance;
    }

    /**********************************************************************************************/

    /**
     * Initialize and get ready for using BLE.
     * System would bind and start BluetoothLeService when initializing.
     * @param context
     *        Context
     * @return
     *        Init status.
     */
    @MainThread
    public boolean initialize(@NonNull Context context){
        boolean bRet = false;

        try{
            if(context != null){
                // The application context keeps the binding and the receiver from holding the
                // caller. It is replaced on every call, even when already initialized.
                mContext = context.getApplicationContext();

                if(true == mIsInitialized){
                    bRet = true;
                }else{
                    // init BluetoothLeService
                    Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
                    // Binding is asynchronous; mBluetoothLeService stays null until
                    // onServiceConnected runs.
                    mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

                    // hook BluetoothLeService broadcast
                    mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

                    // create handler thread for time consuming ops.
                    mHandlerThread = new HandlerThread("BleControlHandlerThread");
                    mHandlerThread.start();
                    // Writes and static-data queries all run in posting order on this one thread.
                    mHandler = new Handler(mHandlerThread.getLooper());

                    // update status
                    mIsInitialized = true;
                    bRet = true;
                }
            }
        }catch(Exception ex){
            Log.e(TAG, "[initialize] " + ex.toString());
        }

        return bRet;
    }


    /**
     * Clean up resource when BLE is no longer required.
     * @return
     *        Uninit status.
     */
    @MainThread
    public boolean uninitialize(){
        boolean bRet = true;

        try{
            // Pending callbacks are removed before the thread quits, so no queued write runs
            // during teardown. If any step throws, the method returns false and mIsInitialized
            // stays true.
            if(mIsInitialized){
                // remove handler callbacks
                mHandler.removeCallbacksAndMessages(null);

                // stop handler thread
                mHandlerThread.quit();

                // release receiver
                mContext.unregisterReceiver(mGattUpdateReceiver);

                // release service
                mContext.unbindService(mServiceConnection);

                // release members
                mBluetoothLeService = null;
                mContext = null;

                mIsInitialized = false;
            }
        }catch(Exception ex){
            Log.e(TAG, "[uninitialize] " + ex.toString());
            bRet = false;
        }

        return bRet;
    }


    /**
     * Get initializing status.
     * @return
     *        Initializing status.
     */
    public boolean isInitialized(){
        return mIsInitialized;
    }


    /**
     * Get the connection status.
     * @return
     *        Connected or not.
     */
    public boolean isConnected(){
        boolean bRet = false;

        if(ConnState.CONNECTED == mConnState){
            bRet = true;
        }

        return bRet;
    }


    /**
     * Get details of connection status
     * @return
     *        Connection status.
     */
    public ConnState getConnState(){
        return mConnState;
    }


    public boolean isStaticDataLoaded(){
        return mIsStaticDataLoaded;
    }

    public boolean isWriteCharacteristicBlocked(){
        // True from the moment a write is queued until its acknowledgement arrives
        // or a new connection is made.
        return (0 != mWriteCharacteristicBlockTimeInMillis.longValue());
    }


    /**
     * Connect to the BT device with the given address.
     * @param strAddress
     *        Device address.
     * @return
     *        Connection status.
     */
    public boolean connect(@NonNull String strAddress){
        boolean bRet = false;

        // Returns false until onServiceConnected has delivered the service, because bindService()
        // in initialize() completes asynchronously. clearData() empties every list, so the default
        // features must be loaded after it. Without those entries incoming values match no name
        // and are only logged.
        if(strAddress != null && mBluetoothLeService != null){
            // clear old data
            clearData();

            // load the default support feature list
            useFakeSupportFeatures();

            mLastConnectAddress = strAddress;
            // The characteristics stay null until services are discovered on this connection, so
            // commands return false until then.
            bRet = mBluetoothLeService.connect(strAddress);
        }

        return bRet;
    }


    /**
     * Re-connect to the last device.
     * NOTE: it can handle connection error(s).
     * @return
     *        Connection status.
     */
    protected boolean reconnect(){
        boolean bRet = false;

        try{
            if(mBluetoothLeService != null && mLastConnectAddress != null){
                bRet = mBluetoothLeService.connect(mLastConnectAddress);
            }
        }catch(Exception ex){
            Log.e(TAG, "[reconnect] " + ex.toString());
        }

        return bRet;
    }


    @Deprecated
    public boolean disconnect(){
        return disconnectAndClose();
    }
    public boolean disconnectAndClose(){
        // Queued writes and static-data queries are dropped first so that none of them runs
        // against the closed connection. This method always returns true, even when no service is
        // bound.
        if(mBluetoothLeService != null){
            // remove callbacks
            if(mHandler != null) mHandler.removeCallbacksAndMessages(null);

            // disconnect and clean internal data
            mBluetoothLeService.disconnect();

            // with additional operation to close connection I/O
            mBluetoothLeService.close();
        }

        return true;
    }


    @Deprecated
    public void useFakeData(){
        useFakeSupportFeatures();
    }


    /**
     * Each remote command re-enables notification on the remote characteristic, then queues a
     * 7-byte command: TYPE_REMOTE, an action byte, then five zeros. The actions are 0x00 power,
     * 0x01 restart, 0x02 force shutdown, 0x03 clear CMOS and 0x04 patch error. A true result means
     * the command was queued only.
     */
    public boolean remotePower(){
        boolean bRet = false;

        try{
            if(mBluetoothLeService != null && mRemoteCharacteristic != null){
                if(true == enableNotification(mRemoteCharacteristic)){
                    // write power on command to board
                    byte[] bValue = {Define.TYPE_REMOTE, 0x00, 0, 0, 0, 0, 0};
                    bRet = writeCharacteristic(mRemoteCharacteristic, bValue);
                }
            }
        }catch(Exception ex){
            Log.e(TAG, "[remotePower] " + ex.toString());
        }

        return bRet;
    }

    public boolean remoteRestart(){
        boolean bRet = false;

        try{
            if(mBluetoothLeService != null && mRemoteCharacteristic != null){
                if(true == enableNotification(mRemoteCharacteristic)){
                    // write restart command to board
                    byte[] bValue = {Define.TYPE_REMOTE, 0x01, 0, 0, 0, 0, 0};
                    bRet = writeCharacteristic(mRemoteCharacteristic, bValue);
                }
            }
        }catch(Exception ex){
            Log.e(TAG, "[remoteRestart] " + ex.toString());
        }

        return bRet;
    }

    public boolean remoteForceShutdown(){
        boolean bRet = false;

        try{
            if(mBluetoothLeService != null && mRemoteCharacteristic != null){
                if(true == enableNotification(mRemoteCharacteristic)){
                    // write force shutdown command to board
                    byte[] bValue = {Define.TYPE_REMOTE, 0x02, 0, 0, 0, 0, 0};
                    bRet = writeCharacteristic(mRemoteCharacteristic, bValue);
                }
            }
        }catch(Exception ex){
            Log.e(TAG, "[remoteForceShutdown] " + ex.toString());
        }

        return bRet;
    }

    public boolean remoteClearCmos(){
        boolean bRet = false;

        try{
            if(mBluetoothLeService != null && mRemoteCharacteristic != null){
                if(true == enableNotification(mRemoteCharacteristic)){
                    // write clear cmos command to board
                    byte[] bValue = {Define.TYPE_REMOTE, 0x03, 0, 0, 0, 0, 0};
                    bRet = writeCharacteristic(mRemoteCharacteristic, bValue);
                }
            }
        }catch(Exception ex){
            Log.e(TAG, "[remoteClearCmos] " + ex.toString());
        }

        return bRet;
    }

    /**
     * post command to patch POST code error.
     * @return
     *        result
     */
    public boolean remotePatchError(){
        boolean bRet = false;

        try{
            if(mBluetoothLeService != null && mRemoteCharacteristic != null){
                if(true == enableNotification(mRemoteCharacteristic)){
                    // write patch command to board
                    byte[] bValue = {Define.TYPE_REMOTE, 0x04, 0, 0, 0, 0, 0};
                    bRet = writeCharacteristic(mRemoteCharacteristic, bValue);
                }
            }
        }catch(Exception ex){
            Log.e(TAG, "[remotePatchError] " + ex.toString());
        }

        return bRet;
    }


    /**
     * Switch the board to monitor mode.
     *
     * NOTE : Please monitor monitor notification to get data!
     */
    @MainThread
    public boolean enableMonitorMode(){
        // Readings arrive as notifications and are parsed by parseData() into the voltage,
        // temperature and fan lists.
        boolean bRet = false;

        try{
            if(mBluetoothLeService != null && mMonitorCharacteristic != null){
                if(true == enableNotification(mMonitorCharacteristic)){
                    // write trigger command to board
                    byte[] bValue = {Define.TYPE_MONITOR_ALL, 0, 0, 0, 0, 0, 0};
                    bRet = writeCharacteristic(mMonitorCharacteristic, bValue);
                }
            }
        }catch(Exception ex){
            Log.e(TAG, "[enableMonitorMode] " + ex.toString());
        }

        return bRet;
    }

    /**
     * return the voltage information list
     */
    public List<MonitorInfo> getMonitorVoltage() {
        // Returns the live list, not a copy. connect() clears and refills it, and incoming
        // notifications update its values.
        return mMonitorVoltage;
    }

    /**
     * return the temperature information list
     */
    public List<MonitorInfo> getMonitorTemperature() {
        return mMonitorTemperature;
    }

    /**
     * return the fan speed information list
     */
    public List<MonitorInfo> getMonitorFanSpeed() {
        return mMonitorFanSpeed;
    }


    /**
     * Switch the board to poster mode.
     * NOTE : Please monitor poster (monitor) notification to get data!
     */
    @MainThread
    public boolean enablePosterMode(){
        // The poster characteristic is the same object as the monitor one, and its codes arrive
        // through parseData().
        boolean bRet = false;

        try{
            if(mBluetoothLeService != null && mPosterCharacteristic != null){
                if(true == enableNotification(mPosterCharacteristic)){
                    // write trigger command to board
                    byte[] bValue = {Define.TYPE_POSTER, 0x00, 0, 0, 0, 0, 0};
                    bRet = writeCharacteristic(mPosterCharacteristic, bValue);
                }
            }
        }catch(Exception ex){
            Log.e(TAG, "[enablePosterMode] " + ex.toString());
        }

        return bRet;
    }

    /**
     * return the hex format of post code
     */
    public String getPosterDebugCode() {
        return mPosterDebugCode;
    }

    /**
     * return the string format of post code
     */
    public String getPosterMessage() {
        return mPosterMessage;
    }


    /**
     * return the information list
     */
    public List<SimpleInfo> getInfoList() {
        // Returns the live list, not a copy. Its values are filled in as static data is parsed.
        return mInfoList;
    }


    /**********************************************************************************************/
    private void useFakeSupportFeatures(){
        // Voltage
        mMonitorVoltage.clear();
        mMonitorVoltage.add(MonitorInfo.parseSupportFeatures("CPU Input,30,,,,,,1000,,2.080,00,,,1"));
        mMonitorVoltage.add(MonitorInfo.parseSupportFeatures("+VDDQ_CD,30,,,,,,1000,,1.500,06,,,1"));
        mMonitorVoltage.add(MonitorInfo.parseSupportFeatures("+VDDQ_AB,30,,,,,,1000,,1.500,07,,,1"));
        mMonitorVoltage.add(MonitorInfo.parseSupportFeatures("PCH Core,30,,,,,,1000,,1.35,04,,,1"));
        mMonitorVoltage.add(MonitorInfo.parseSupportFeatures("CPU System Agent,30,,,,,,1000,,1.35,08,,,1"));
        mMonitorVoltage.add(MonitorInfo.parseSupportFeatures("CPU VCCIO,30,,,,,,1000,,1.35,09,,,1"));

        mMonitorVoltage.add(MonitorInfo.parseSupportFeatures("+12V,30,,,,,,1000,,12.600,01,,,1"));
        mMonitorVoltage.add(MonitorInfo.parseSupportFeatures("+5V,30,,,,,,1000,,5.250,02,,,1"));
        mMonitorVoltage.add(MonitorInfo.parseSupportFeatures("+3.3V,30,,,,,,1000,,3.465,03,,,1"));

        // Temperature
        mMonitorTemperature.clear();
        mMonitorTemperature.add(MonitorInfo.parseSupportFeatures("CPU,31,,,,,,1,,75,00,,,1"));
        mMonitorTemperature.add(MonitorInfo.parseSupportFeatures("MB,31,,,,,,1,,60,01,,,0"));
        mMonitorTemperature.add(MonitorInfo.parseSupportFeatures("PCH,31,,,,,,1,,100,02,,,1"));
        mMonitorTemperature.add(MonitorInfo.parseSupportFeatures("VCORE(TOP),31,,,,,,1,,100,10,,,1"));
        mMonitorTemperature.add(MonitorInfo.parseSupportFeatures("VCORE(BOT),31,,,,,,1,,100,11,,,0"));
        mMonitorTemperature.add(MonitorInfo.parseSupportFeatures("DRAM-1,31,,,,,,1,,80,12,,,1"));
        mMonitorTemperature.add(MonitorInfo.parseSupportFeatures("DRAM-2,31,,,,,,1,,80,13,,,1"));

        mMonitorTemperature.add(MonitorInfo.parseSupportFeatures("PCIE-1,31,,,,,,1,,80,14,,,0"));
        mMonitorTemperature.add(MonitorInfo.parseSupportFeatures("PCIE-2,31,,,,,,1,,80,15,,,0"));
        mMonitorTemperature.add(MonitorInfo.parseSupportFeatures("TUF ICe,31,,,,,,1,,80,16,,,0"));

        mMonitorTemperature.add(MonitorInfo.parseSupportFeatures("TS_J1,31,,,,,,1,,100,17,,,1"));
        mMonitorTemperature.add(MonitorInfo.parseSupportFeatures("TS_J2,31,,,,,,1,,100,18,,,0"));
        mMonitorTemperature.add(MonitorInfo.parseSupportFeatures("TS_J3,31,,,,,,1,,100,19,,,0"));

        // Fan Speed
        mMonitorFanSpeed.clear();
        mMonitorFanSpeed.add(MonitorInfo.parseSupportFeatures("CPU FAN,32,,,,,,1,300,,00,,,1"));
        mMonitorFanSpeed.add(MonitorInfo.parseSupportFeatures("CPU OPT FAN,32,,,,,,1,300,,01,,,0"));
        mMonitorFanSpeed.add(MonitorInfo.parseSupportFeatures("PCH FAN,32,,,,,,1,300,,23,,,0"));

        mMonitorFanSpeed.add(MonitorInfo.parseSupportFeatures("CHA FAN1,32,,,,,,1,300,,10,,,1"));
        mMonitorFanSpeed.add(MonitorInfo.parseSupportFeatures("CHA FAN2,32,,,,,,1,300,,11,,,0"));
        mMonitorFanSpeed.add(MonitorInfo.parseSupportFeatures("CHA FAN3,32,,,,,,1,300,,12,,,1"));
        mMonitorFanSpeed.add(MonitorInfo.parseSupportFeatures("CHA FAN4,32,,,,,,1,300,,20,,,1"));
        mMonitorFanSpeed.add(MonitorInfo.parseSupportFeatures("CHA FAN5,32,,,,,,1,300,,21,,,1"));

        mMonitorFanSpeed.add(MonitorInfo.parseSupportFeatures("ASST FAN,32,,,,,,1,300,,22,,,1"));
        mMonitorFanSpeed.add(MonitorInfo.parseSupportFeatures("H_AMP_FAN,32,,,,,,1,300,,14,,,1"));

        mMonitorFanSpeed.add(MonitorInfo.parseSupportFeatures("W_PUMP+,32,,,,,,1,300,,13,,,1"));

        // Info
        mInfoList.clear();
        mInfoList.add(SimpleInfo.parseSupportFeatures("Model Name,20,00"));
        mInfoList.add(SimpleInfo.parseSupportFeatures("BIOS Version,20,01"));
        mInfoList.add(SimpleInfo.parseSupportFeatures("Product No.,20,02"));
        mInfoList.add(SimpleInfo.parseSupportFeatures("Operating Time,20,03"));
        mInfoList.add(SimpleInfo.parseSupportFeatures("CPU INFO,21,00"));
        mInfoList.add(SimpleInfo.parseSupportFeatures("DRAM INFO,21,01"));
    }

    @Deprecated
    private void useFakeValue(){
        for(MonitorInfo mi : mMonitorVoltage){
            if(mi.getName() != null){
                mi.setValue(Float.MIN_VALUE);
            }
        }
        for(MonitorInfo mi : mMonitorTemperature){
            if(mi.getName() != null){
                mi.setValue(Float.MIN_VALUE);
            }
        }
        for(MonitorInfo mi : mMonitorFanSpeed){
            if(mi.getName() != null){
                mi.setValue(Float.MIN_VALUE);
            }
        }

        // fake info & feature list
        for(SimpleInfo si : mInfoList){
            if(si.getName() != null){
                if(si.getName().equals("Model Name")){
                    si.setValue("Z97 Deluxe");
                }else if(si.getName().equals("BIOS Version")){
                    si.setValue("0203");
                }else if(si.getName().equals("Product No.")){
                    si.setValue("1234567890");
                }else if(si.getName().equals("Operating Time")){
                    si.setValue("2014/12/12");
                }else if(si.getName().equals("Manufactory Time")){
                    si.setValue("2014/03/12");
                }else if(si.getName().equals("CPU Type")){
                    si.setValue("Intel");
                }else if(si.getName().equals("CPU INFO")){
                    si.setValue("3.8 GHz");
                }else if(si.getName().equals("DRAM INFO")){
                    si.setValue("1377Hz");
                }
            }
        }
    }




    /**********************************************************************************************/
    // BLE Services

    /**
     * Pair and bind BluetoothLeService
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service){
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                return;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName){
            mBluetoothLeService = null;
        }
    };

    /**
     * Handles various events fired by the Service.
     * ACTION_GATT_CONNECTED: connected to a GATT server.
     * ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
     * ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
     * ACTION_CHARACTERISTIC_WRITE: finished writing a characteristic.
     * ACTION_DATA_AVAILABLE: received data from the device.
     * This can be a result of read or notification operations.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            final String action = intent.getAction();
            // Clearing the timer drops a write still pending from an earlier link, so the first
            // command on this link is not refused.
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                mConnState = ConnState.CONNECTED;

                // reset write-character-block timer
                mWriteCharacteristicBlockTimeInMillis = 0L;

            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.e(TAG, "[mGattUpdateReceiver] ACTION_GATT_DISCONNECTED.");
                mConnState = ConnState.DISCONNECTED;
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // parse the discovered services and characteristics.
                final List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();
                parseGattServices(gattServices);
            } else if (BluetoothLeService.ACTION_CHARACTERISTIC_WRITE.equals(action)) {
                // on write character done
                mWriteCharacteristicBlockTimeInMillis = 0L;

                final String strUuid = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
                // Only writes to the Information characteristic are followed by a read. The reply
                // to a static-data command is fetched by reading that same characteristic, which
                // feeds parseStaticData().
                if(Define.UUID_INFORMATION_CHARACTERISTIC.equals(strUuid)){
                    // finish writing command data to "Information" characteristic, then read it.
                    mHandler.post(mReadInformationCharacteristic);
                }
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                final String strUuid = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
                // Information data goes to the static-data parser; data from every other
                // characteristic is dispatched on its first byte in parseData().
                if(Define.UUID_INFORMATION_CHARACTERISTIC.equals(strUuid)){
                    parseStaticData(data);
                }else{
                    parseData(data);
                }
            }
        }
    };


    /**********************************************************************************************/
    // BLE communication ops
    private final Runnable mQueryStaticData = new Runnable(){
        @Override
        public void run(){
            try{
                // Runs on the handler thread. It only issues the next request; the reply comes
                // back through the receiver into parseStaticData().
                if(true == isStaticDataLoaded() || mInformationCharacteristic == null || true != isConnected()){
                    Log.d(TAG, "[mQueryStaticData] Wrong state.");
                }else{
                    // setup command according to type and index
                    byte[] byteArray = null;
                    // Commands are 7 bytes: type, sub-command or item id, three zeros, page
                    // number, zero. Example: BASIC item index 2 at page 1 gives
                    // {TYPE_INFORMATION_BASIC, 3, 0, 0, 0, 1, 0}.
                    if(Define.TYPE_INI == mTempCurrentType){
                        if(mTempTotalPage == null){
                            // query count of static data item
                            byteArray = new byte[] {Define.TYPE_INI, 0x01, 0, 0, 0, 0, 0};
                        }else if(1 <= mTempTotalPage.length && mTempCurrentPage < mTempTotalPage[0]){
                            // query static item header
                            byteArray = new byte[] {Define.TYPE_INI, 0x02, 0, 0, 0, (byte) mTempCurrentPage, 0};
                        }
                    }else if(Define.TYPE_INFORMATION_BASIC == mTempCurrentType){
                        if(mTempTotalPage == null){
                            // query total page number of each static item header
                            byteArray = new byte[] {Define.TYPE_INFORMATION_BASIC, 0x00, 0, 0, 0, 0, 0};
                        }else if(mTempCurrentIndex >= 0 && mTempCurrentIndex < mTempTotalPage.length && mTempCurrentPage < mTempTotalPage[mTempCurrentIndex]){
                            // get static item header data
                            byteArray = new byte[] {Define.TYPE_INFORMATION_BASIC, (byte)(mTempCurrentIndex+1), 0, 0, 0, (byte)mTempCurrentPage, 0};
                        }
                    }else if(Define.TYPE_INFORMATION_ADVANCE == mTempCurrentType){
                        if(mTempTotalPage == null){
                            // query total page number of each static item header
                            byteArray = new byte[] {Define.TYPE_INFORMATION_ADVANCE, 0x00, 0, 0, 0, 0, 0};
                        }else if(mTempCurrentIndex >= 0 && mTempCurrentIndex < mTempTotalPage.length && mTempCurrentPage < mTempTotalPage[mTempCurrentIndex]){
                            // get static item header data
                            byteArray = new byte[] {Define.TYPE_INFORMATION_ADVANCE, (byte)(mTempCurrentIndex+1), 0, 0, 0, (byte)mTempCurrentPage, 0};
                        }
                    }else{
                        Log.e(TAG, "[mQueryStaticData] not supported type");
                    }

                    // When the state is out of range no command is written, and the chain stops
                    // here.
                    if(byteArray != null){
                        writeCharacteristic(mInformationCharacteristic, byteArray);
                    }else{
                        Log.e(TAG, "[mQueryStaticData] Null byteArray (Type = " + mTempCurrentType + ").");
                    }
                }
            }catch(Exception ex){
                Log.e(TAG, "[mQueryStaticData] " + ex.toString());
            }
        }
    };


    private Runnable mReadInformationCharacteristic = new Runnable(){
        @Override
        public void run(){
            try{
                if(mBluetoothLeService != null && mInformationCharacteristic != null && true == isConnected()){
                    mBluetoothLeService.readCharacteristic(mInformationCharacteristic);
                }else{
                    Log.e(TAG, "[mReadInformationCharacteristic] Wrong state.");
                }
            }catch(Exception ex){
                Log.e(TAG, "[mReadInformationCharacteristic] " + ex.toString());
            }
        }
    };


    /**********************************************************************************************/
    // Basic functions
    protected static IntentFilter makeGattUpdateIntentFilter(){
        // These action strings must match those tested in mGattUpdateReceiver exactly, or the
        // events are never delivered.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_CHARACTERISTIC_WRITE);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }


    protected void parseGattServices(List<BluetoothGattService> gattServices){
        if(gattServices == null){
            Log.e(TAG, "[parseGattServices] Null arguments.");
        }else{
            UUID uuid;
            UUID uuidInformation = UUID.fromString(Define.UUID_INFORMATION_CHARACTERISTIC);
            UUID uuidMonitor = UUID.fromString(Define.UUID_MONITOR_CHARACTERISTIC);
            UUID uuidPoster = UUID.fromString(Define.UUID_POSTER_CHARACTERISTIC);
            UUID uuidRemote = UUID.fromString(Define.UUID_REMOTE_CHARACTERISTIC);

            // Loops through available GATT Services.
            for(BluetoothGattService gattService : gattServices){
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

                // save characteristic information for communication using later.
                for(BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics){
                    uuid = gattCharacteristic.getUuid();
                    if(uuidInformation.equals(uuid)){
                        mInformationCharacteristic = gattCharacteristic;
                    }else if(uuidMonitor.equals(uuid)){
                        // Monitor and poster share the characteristic that matches uuidMonitor, so
                        // both fields refer to one object.
                        mMonitorCharacteristic = gattCharacteristic;
                        mPosterCharacteristic = gattCharacteristic;
                    }else if(uuidRemote.equals(uuid)){
                        mRemoteCharacteristic = gattCharacteristic;
                    }
                }
            }

            // Static data is loaded only once all four characteristics are found, and only if it
            // has not been loaded since the last connect().
            if(mInformationCharacteristic != null && mMonitorCharacteristic != null
                    && mPosterCharacteristic != null && mRemoteCharacteristic != null){
                // load/query static data
                if(true != isStaticDataLoaded()){
                    loadStaticData();
                }
            }else{
                Log.e(TAG, "[parseGattServices] Null characteristic(s).");
            }
        }
    }


    /**
     * Maps a byte to 0..255; (byte) 0xF0, which is -16, becomes 240.
     */
    protected int toUnsignedInt(byte b){
        return (b & 0xff);
    }


    protected void parseData(byte[] data){
        if (data == null || data.length <= 0) {
            Log.e(TAG, "[parseData] Wrong arguments.");
        } else{
            if(Define.TYPE_MONITOR_VOLTAGE == data[0]){
                // voltage state data
                // data[1] - name id.
                // data[7+8] - voltage.

                // check length
                if(data.length < 9){
                    Log.e(TAG, "[parseData] Wrong voltage data length.");
                }else{ // parse voltage data
                    // The value is an unsigned 16-bit number with the low byte at index 7; bytes
                    // 0xD0, 0x07 give 2000. The length check guarantees index 8 exists.
                    String strName = MonitorInfo.getNameById(data[0], data[1]);

                    // two bytes value. LSB, MSB
                    float fValue = toUnsignedInt(data[7]) + toUnsignedInt(data[8]) * 256;

                    saveMonitorData(mMonitorVoltage, strName, fValue);
                }
            }else if(Define.TYPE_MONITOR_TEMPERATURE == data[0]){
                // temperature state data
                // data[1] - name id.
                // data[7] - temperature.

                // check length
                if(data.length < 8){
                    Log.e(TAG, "[parseData] Wrong temperature data length.");
                }else{ // parse temperature data
                    // The temperature is one signed byte, so it ranges from -128 to 127; 0xF6
                    // reads as -10.
                    String strName = MonitorInfo.getNameById(data[0], data[1]);

                    // one byte value.
                    float fValue = data[7];

                    saveMonitorData(mMonitorTemperature, strName, fValue);
                }
            }else if(Define.TYPE_MONITOR_FAN == data[0]){
                // fan speed state data
                // data[1] - name id.
                // data[7+8] - fan speed.

                // check length
                if(data.length < 9){
                    Log.e(TAG, "[parseData] Wrong fan data length.");
                }else{ // parse fan data
                    // The fan speed is an unsigned 16-bit number, low byte first, so it ranges
                    // from 0 to 65535.
                    String strName = MonitorInfo.getNameById(data[0], data[1]);

                    // two bytes value. LSB, MSB
                    float fValue = toUnsignedInt(data[7]) + toUnsignedInt(data[8]) * 256;

                    saveMonitorData(mMonitorFanSpeed, strName, fValue);
                }
            }else if(Define.TYPE_POSTER == data[0]){
                // poster code data
                // data[1] - poster parse type
                // data[7] - poster code.

                // check length
                if(data.length < 8){
                    Log.e(TAG, "[parseData] Wrong poster data length.");
                }else{
                    // The map helper is created on the first poster packet and then kept. It is
                    // built from mContext, which is only set between initialize() and
                    // uninitialize().
                    if(mPosterMapHelper == null){
                        // init
                        mPosterMapHelper = new PosterMapHelper(mContext);
                        mPosterMapHelper.SetupPosterMap();
                    }

                    // Sub-type 0x00 stores the code as hex text: 0x2A gives "002A " with a
                    // trailing space, and a byte of 0xFF gives "00FF " because the formatter
                    // treats a negative byte as unsigned. Sub-types 0x01 and 0x02 look up text for
                    // the unsigned code. Any other sub-type is ignored.
                    if(data[1] == 0x00){
                        // raw data
                        mPosterDebugCode = String.format("%04X ", data[7]);
                    }else if(0x01 == data[1]){
                        // message data
                        int code = toUnsignedInt(data[7]);
                        mPosterMessage = mPosterMapHelper.GetString(code);
                    }else if(0x02 == data[1]){
                        // message data
                        int code = toUnsignedInt(data[7]);
                        mPosterMessage = mPosterMapHelper.GetMessage(code);
                    }
                }
            }else{
                // An unknown type is only logged and the packet is dropped.
                Log.e(TAG, "[parseData] unsupported data type : " + String.format("%02X", data[0]));
            }
        }
    }


    /**
     * Static data is fetched one request at a time as a chain. mQueryStaticData writes a 7-byte
     * command to the Information characteristic. The write acknowledgement posts a read, and the
     * read result lands here, which posts the next query. Nothing else drives the chain, so a
     * branch that only logs ends the load with mIsStaticDataLoaded still false.
     */
    protected synchronized void parseStaticData(byte[] data){
        if (data == null || data.length <= 0) {
            Log.e(TAG, "[parseStaticData] Wrong arguments.");
        } else{
            // judge current parsing type
            if(Define.TYPE_INI == mTempCurrentType){
                // parse & handle INI response.
                if(mTempTotalPage == null){
                    // query count of static data item
                    mTempTotalPage = new int[1]; mTempTotalPage[0] = data[0];

                    // reset temp status variables.
                    mTempCurrentIndex = 0;
                    mTempCurrentPage = 0;
                }else{
                    // parse data
                    // INI pages append the whole packet, zero bytes included, not just the text
                    // before the first zero. The INI page count is data[0] read as a signed byte.
                    String strData = new String(data);

                    // append data to temp buffer
                    mTempDataBuffer.append(strData);

                    // next page to parse
                    mTempCurrentPage++;
                }

                // check page loop
                if(mTempCurrentPage < mTempTotalPage[0]){
                    // query next page
                    mHandler.post(mQueryStaticData);
                }else{
                    // reset temp status variables.
                    // When all INI pages are read the collected text is dropped, and the load
                    // moves on to the BASIC type with a fresh page table.
                    clearTempBuffer();

                    // handle parsed header data.
                    mTempCurrentType = Define.TYPE_INFORMATION_BASIC;

                    // query page data
                    mHandler.post(mQueryStaticData);
                }
            }else if((Define.TYPE_INFORMATION_BASIC == mTempCurrentType)
                    || (Define.TYPE_INFORMATION_ADVANCE == mTempCurrentType)){
                // parse & handle INFO response.
                if(mTempTotalPage == null){
                    // query total page number of each static item header
                    mTempTotalPage = new int[ data.length ];
                    // The first BASIC or ADVANCE response holds one page count per item, the count
                    // for item n+1 at byte n. Counts are read as signed bytes, so a byte of 0x80
                    // or above gives a negative count. Such an item, like one with a count of 0,
                    // is stored as an empty string without any page being requested.
                    for(int i = 0; i < data.length; i++){
                        mTempTotalPage[i] = data[i];
                    }

                    // reset temp status variables.
                    mTempCurrentIndex = 0;
                    mTempCurrentPage = 0;
                }else{
                    // get static item header data
                    int index = 0;
                    // Each page is kept only up to its first zero byte, and the pages of one item
                    // are joined in order in mTempDataBuffer.
                    for(index=0; index<data.length; index++) if(data[index] == 0) break;
                    String strValidData = new String(data, 0, index);

                    /* [Start] Special case for "Operate Time" data */
                    if(Define.TYPE_INFORMATION_BASIC == mTempCurrentType)
                        if(4 == (mTempCurrentIndex + 1)){
                            // The fourth BASIC item holds a minute counter of up to three bytes,
                            // least significant first, instead of text. index starts at the
                            // highest byte present, which is 2 for packets of three or more bytes.
                            // Example: bytes 0x10, 0x27, 0x00 give 0x002710 = 10000 minutes. With
                            // at most three bytes the total stays within 0..16777215.
                            index = (3 <= data.length)? (2) : (data.length - 1);

                            int value = 0;
                            int totalMinutes = 0;
                            // little-endian minutes, read from the most significant byte
                            for(; index >= 0; index--){
                                value = toUnsignedInt(data[index]);
                                totalMinutes = (totalMinutes * 256) + value;
                            }

                            // parse "Operate Time"
                            if(totalMinutes < 0 || mTempCurrentPage > 0){
                                Log.e(TAG, "[parseStaticData] Wrong \"Operate Time\" data.");
                            }else{
                                // 10000 minutes gives 40 mins, 166 hours so 22 hours, and 6 days,
                                // producing "6 days/ 22 hours/ 40 mins". Only the first page is
                                // converted; any later page of this item appends its text up to
                                // the first zero byte unchanged.
                                int mins = totalMinutes % 60;
                                int hours = (totalMinutes / 60) % 24;
                                int days = (totalMinutes / 60) / 24;
                                strValidData = (days + " days/ " + hours + " hours/ " + mins + " mins");
                            }
                        }
                    /* [End] Special case for "Operate Time" data */

                    // append data to temp buffer
                    mTempDataBuffer.append(strValidData);

                    // next page to parse
                    mTempCurrentPage++;
                }

                // check page loop
                if(mTempCurrentIndex >= 0 && mTempTotalPage != null && mTempTotalPage.length > mTempCurrentIndex){
                    // Once every page of the current item is in, the joined text is saved under
                    // the name for id index+1, and the state moves to the next item at page 0.
                    if(mTempCurrentPage < mTempTotalPage[mTempCurrentIndex]){
                        // query next page
                        mHandler.post(mQueryStaticData);
                    }else{
                        // reset temp status variables.
                        String strData = mTempDataBuffer.toString();

                        String strName = SimpleInfo.getInfoNameById(mTempCurrentType, (byte)(mTempCurrentIndex+1));

                        // save the data to static list.
                        if(mTempTotalPage == null || mTempTotalPage.length <= mTempCurrentIndex){
                            Log.e(TAG, "[parseStaticData] Wrong state.");
                        }else if(strName == null){
                            Log.e(TAG, "[parseStaticData] Null name.");
                        }else{
                            // handle parsed data.
                            saveInformationData(strName, strData);
                        }

                        // clear temp buffer to parse next
                        if(mTempDataBuffer.length() > 0) mTempDataBuffer.delete(0, mTempDataBuffer.length());
                        // After the last BASIC item, clearTempBuffer() sets the page table back to
                        // null, so the first ADVANCE request asks for page counts. After the last
                        // ADVANCE item the chain stops without posting another query and the data
                        // is marked loaded.
                        mTempCurrentIndex++;
                        mTempCurrentPage = 0;

                        // query next type
                        if(mTempTotalPage.length <= mTempCurrentIndex){
                            clearTempBuffer();

                            if(Define.TYPE_INFORMATION_BASIC == mTempCurrentType){
                                // finish BASIC data query, then start ADVANCE data query!
                                mTempCurrentType = Define.TYPE_INFORMATION_ADVANCE;
                            }else{
                                // finish all basic/advance data query!
                                Log.d(TAG, "parseStaticData] Finish parsing information data.");
                                mIsStaticDataLoaded = true;
                                return;
                            }
                        }

                        // query next page
                        mHandler.post(mQueryStaticData);
                    }
                }else{
                    Log.e(TAG, "[parseStaticData] Wrong state (TYPE_INFO).");
                }
            }else{
                Log.e(TAG, "[parseStaticData] unsupported data type : " + String.format("%02X", mTempCurrentType));
            }
        }
    }


    protected boolean enableNotification(BluetoothGattCharacteristic characteristic){
        // Notification is turned off and then on so that it is re-armed even when already set.
        // Returns true whenever both the service and the characteristic are non-null; the service
        // calls' results are not inspected.
        boolean bRet = true;

        if(mBluetoothLeService != null && characteristic != null){
            // disable old configuration
            mBluetoothLeService.setCharacteristicNotification(characteristic, false);

            // enable notification to get data
            mBluetoothLeService.setCharacteristicNotification(characteristic, true);
        }else{
            Log.e(TAG, "[enableNotification] Null arguments.");
            bRet = false;
        }

        return bRet;
    }


    protected void saveMonitorData(List<MonitorInfo> list, String strName, float fValue){
        if(list == null || strName == null){
            Log.e(TAG, "[saveMonitorData] Null arguments.");
        }else{
            // Only the first entry with the same name is updated. Every entry needs a non-null
            // name, since equals is called on it.
            boolean bFound = false;
            for(MonitorInfo mi : list){
                if(mi.getName().equals(strName)){
                    mi.setValue(fValue);
                    bFound = true;
                    break;
                }
            }

            if(!bFound){
                Log.e(TAG, "[saveMonitorData] not mapped data name : " + strName);
            }
        }
    }
    
    
    protected void saveInformationData(String strName, String strValue){
        if(strName == null || strValue == null){
            Log.e(TAG, "[saveInformationData] Null arguments.");
        }else{
            if(mInfoList != null){
                // Only the first entry with the same name is updated. Every entry needs a non-null
                // name, since equals is called on it.
                boolean bFound = false;
                for(SimpleInfo si : mInfoList){
                    if(si.getName().equals(strName)){
                        si.setValue(strValue);
                        bFound = true;
                        break;
                    }
                }

                if(!bFound){
                    Log.e(TAG, "[saveInformationData] not mapped data name : " + strName);
                }
            }else{
                Log.e(TAG, "[saveInformationData] Null InfoList.");
            }
        }
    }


    protected void clearData(){
        // clear characteristic information
        mInformationCharacteristic = null;
        mMonitorCharacteristic = null;
        mPosterCharacteristic  =null;
        mRemoteCharacteristic = null;

        // clear temp query data
        mIsStaticDataLoaded = false;
        clearTempBuffer();
        // loadStaticData() replaces this type with BASIC before the first query.
        mTempCurrentType = Define.TYPE_INI;

        // clear monitor data
        mMonitorVoltage.clear();
        mMonitorTemperature.clear();
        mMonitorFanSpeed.clear();
        mPosterDebugCode = "";
        mPosterMessage = "";

        // clear info data
        mInfoList.clear();
    }


    protected void loadStaticData(){
        mIsStaticDataLoaded = false;
        // A load cut short by a lost link starts over from the page counts.
        clearTempBuffer();
        // Starts at BASIC. The query runs on the handler thread, so initialize() must have created
        // mHandler.
        mTempCurrentType = Define.TYPE_INFORMATION_BASIC;

        // query static data
        mHandler.post(mQueryStaticData);
    }


    /**
     * clear temporary query data
     */
    protected void clearTempBuffer(){
        if(mTempDataBuffer.length() > 0) mTempDataBuffer.delete(0, mTempDataBuffer.length());
        // A null page table tells both the query and the parser that the next step is the
        // page-count request.
        mTempTotalPage = null;
        mTempCurrentIndex = 0;
        mTempCurrentPage = 0;
    }


    /**
     * send commands to control board.
     * @param characteristic
     *        operating characteristic
     * @param value
     *        command value
     * @return
     *        status
     */
    protected synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value){
        // Returns true only when the write was queued on the handler thread, not when it reached
        // the device. While an earlier write is unacknowledged the call returns false, and the
        // command is not queued for later. Callers on other threads pass the gate one at a time.
        boolean bRet = false;

        try{
            if(true != isConnected()){
                Log.d(TAG, "[writeCharacteristic] It's disconnected.");
            }else if(true == isWriteCharacteristicBlocked()){
                Log.d(TAG, "[writeCharacteristic] Write blocked or device disconnected.");

                // reconnect if it takes too long (> threshold)
                long diffTimeInMillis = Calendar.getInstance().getTimeInMillis() - mWriteCharacteristicBlockTimeInMillis;
                // A write left unacknowledged for more than 5000 ms triggers reconnect().
                // Example: a timer stamped at 10000 and a call at 16000 differ by 6000, so a
                // reconnect is tried. The timer is cleared only if reconnect() returns true,
                // and the current command is not sent either way.
                if(0 < mWriteCharacteristicBlockTimeInMillis && MAX_WRITE_CHARACTERISTIC_BLOCK_TIME_IN_MILLIS < diffTimeInMillis){
                    if(true == reconnect()) {
                        Log.d(TAG, "[writeCharacteristic] Write characteristic blocked too long, try reconnect()");
                        mWriteCharacteristicBlockTimeInMillis = 0L;
                    }
                }
            }else{
                // write to board if it's allowed.
                Runnable work = new Runnable(){
                    @Override
                    public void run(){
                        if(mBluetoothLeService != null){
                            mBluetoothLeService.writeCharacteristic(characteristic, value);
                        }
                    }
                };

                if(mHandler == null){
                    Log.e(TAG, "[writeCharacteristic] mHandler is null.");
                }else{
                    // put ble job into message queue, so it can be treated as sync mode.
                    synchronized (mHandler){
                        // The timer is stamped when the write is queued, so a second call blocks
                        // at once. ACTION_CHARACTERISTIC_WRITE or a new connection sets it back to 0.
                        mWriteCharacteristicBlockTimeInMillis = Calendar.getInstance().getTimeInMillis();
                        mHandler.post(work);
                        bRet = true;
                    }
                }
            }
        }catch(Exception ex){
            Log.e(TAG, "[writeCharacteristic] " + ex.toString());
        }

        return bRet;
    }



    /**********************************************************************************************/
    // Enums
    public enum ConnState{
        DISCONNECTED, CONNECTING, CONNECTED
    }
}
