/*
 * Shows the Bluetooth connect screen and, on a button tap, walks the user through turning on
 * Bluetooth and GPS, then scans for the dongle by the name in Define. A first background task
 * reads the scan results and either connects straight to the only device found or lists the
 * addresses in a dialog. A second background task connects to the chosen address and waits for
 * BleControl to finish loading static data before it opens MainActivity and closes this screen.
 * The shared BleControl singleton carries the link between these steps and MainActivity, and
 * onResume drops the link each time this screen returns to the front.
 */
package com.teltario.tuf_detective_2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.control.BleControl;
import com.teltario.control.Define;
import com.teltario.control.DeviceScanner;
import com.teltario.utils.AsyncTask.AsyncTaskBuilder;
import com.teltario.utils.AsyncTask.AsyncTaskManager;

import java.util.List;

public class BleConnect extends Activity
{
    private final static String LOG_TAG = "[BleConnect-Log]";

    /**
     * Keeps this activity so the anonymous listeners and tasks below can pass it as a Context.
     */
    private BleConnect mThis = null;
    Handler mHandler = new Handler();
    /**
     * 2 * 1000 = 2000, passed to DeviceScanner.startScan with the dongle name on every scan.
     */
    long delayPeriod = 2*1000 ;
    /**
     * Time of the last back press that showed the exit toast; 0 means no press yet.
     */
    private long mExitTime = 0;
    
    DeviceScanner ds;
    @Deprecated
    BleControl bc;

	/**
	 * Written from the connect task's background thread with the result of BleControl.connect.
	 */
	boolean bConnResult = false;
    List<BluetoothDevice> bondedDevices;
    List<BluetoothDevice> scannedDevices;
    
    private BluetoothAdapter mBluetoothAdapter = null;
    private LocationManager mLocationManager = null;
    private final int REQUEST_ENABLE_BT = 1;
    private final int REQUEST_ENABLE_GPS = 2;

    private Intent intent;

    TextView tvIcoBt ;
    TextView tvBlueTooth;
    
    public BleConnect(){
    }
    
    @TargetApi(23)
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mThis = this;

        bc = BleControl.instance();

        final BluetoothManager bluetoothManager = (BluetoothManager) mThis.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Initializes the shared controller only once; LaunchPage and the connect task make the
        // same check, so any one of them may be the first to do it.
        if(true != BleControl.instance().isInitialized()) BleControl.instance().initialize(this);

        mLocationManager = (LocationManager) getSystemService(this.LOCATION_SERVICE);

        setContentView(R.layout.activity_ble_connect);
        ImageView view_bt_ico = (ImageView)findViewById(R.id.iv_ico_bt);

        tvIcoBt = (TextView) findViewById(R.id.tv_ico_bt);
        tvIcoBt.setText(R.string.ble_connect);
        
        tvBlueTooth = (TextView)findViewById(R.id.tv_tab);
        tvBlueTooth.setVisibility(View.INVISIBLE);
        
        final Button btnBleconnect = (Button) findViewById(R.id.connect_btn);
        btnBleconnect.setText(R.string.ble_connect_btn);

        btnBleconnect.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Each tap handles only the first unmet condition (Bluetooth off, then GPS off,
                // then scan), so it can take up to three taps to reach the scan.
                if(!mBluetoothAdapter.isEnabled()) {

                    Intent intentOpenBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intentOpenBT, REQUEST_ENABLE_BT);
                }
                else if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                    Intent intentOpenGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intentOpenGPS, REQUEST_ENABLE_GPS);
                }
                else {

                    // The scanner is created lazily on the first scan and reused by later taps,
                    // and showDialogTask reads its lists.
                    if(null == ds) ds = new DeviceScanner(mThis);
                    ds.startScan(Define.NAME_TUF_DONGLE, delayPeriod);
                    showDialogTask();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
    
    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // Returning to this screen always drops any open link, so the user must pick a device
            // again; a failure is only logged.
            BleControl.instance().disconnect();
        }
        catch(Exception e)
        {
            Log.e(LOG_TAG, "[onResume] " + e.toString());
        }
    }

    @Override
    public void onPause()
    {
        // A null token removes every pending callback and message posted to this handler.
        if(null != mHandler) mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    public boolean mDoubleBackToExitPressedOnce;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // First press, or one more than 2000 ms after the last: shows a toast, records the time,
        // and returns true to consume the key. A press within 2000 ms disconnects, finishes, and
        // returns false. For example, presses at 10000 and 11500 ms are 1500 ms apart, so the
        // second one exits.
        boolean bKeyDownResult ;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                mDoubleBackToExitPressedOnce = true;
                String exit_msg = getResources().getString(R.string.back_again_to_exit);
                Toast.makeText(this, exit_msg, Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                mDoubleBackToExitPressedOnce = false;
                 BleControl.instance().disconnect();
                finish();
            }
            bKeyDownResult = mDoubleBackToExitPressedOnce;
        }
        else {
            bKeyDownResult = super.onKeyDown(keyCode, event);
        }
        return bKeyDownResult;
    }
     
    Runnable mPrepareMainIntent = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                intent = new Intent();
                intent.setClass(mThis, MainActivity.class);
            }
            catch(Exception e)
            {
                Log.e(LOG_TAG, "[mPrepareMainIntent] " + e.toString());
            }
        }
    };

    private void showDialogTask()
    {
        // The overridden doInBackground runs off the UI thread, and onPostExecute receives its
        // return value as bResults[0].
        AsyncTaskManager atm = new AsyncTaskManager(mThis, 10)
        {
            @Override
            public Boolean doInBackground(Void... params)
            {
                // Stays null if anything throws, and onPostExecute then does nothing because only
                // Boolean.TRUE passes its check.
                Boolean bResult = null;
                try
                {
                    // Drops any existing link before reading the scan results, so a new connection
                    // starts clean.
                    BleControl.instance().disconnect();

                    bondedDevices = ds.getBondedDevices(Define.NAME_TUF_DONGLE);
                    scannedDevices = ds.getScannedDevices();
                    
                    // A fixed 3000 ms wait before the results are used; the scan itself was
                    // started with delayPeriod.
                    Thread.sleep(3000);
                    bResult = true;
                }
                catch (Exception e)
                {
                    Log.e(LOG_TAG, "[showDialogTask] " + e.toString());
                }
                
                return bResult;
            }

            @Override
            public void onPostExecute(Boolean... bResults)
            {
                if(null != bResults && Boolean.TRUE.equals(bResults[0])) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(mThis);
                    dialog.setTitle(R.string.tuf_dongle_device);
                    // A null or empty scan list only shows a toast; the dialog built above is not
                    // shown in this case.
                    if( (null == scannedDevices) || (1 > scannedDevices.size()) )
                    {
                        Toast.makeText(mThis,
                                       getResources().getString(R.string.activity_watch_cant_find_device_msg),
                                       Toast.LENGTH_SHORT).show();
                    }
                    else if(1 == scannedDevices.size()) {

                        // With exactly one match, connects without asking the user.
                        toMainActivity(scannedDevices.get(0).getAddress());
                        return;
                    }
                    else {

                        // Address[i] is filled in the same order as scannedDevices, so the tapped
                        // index `which` selects the matching device below.
                        final String[] Address = new String[scannedDevices.size()];
                        for(int i = 0; i < scannedDevices.size(); i++) {

                            Address[i] = scannedDevices.get(i).getAddress();
                        }

                        dialog.setItems(Address, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dia, int which)
                            {
                                Log.i("scannedDevices: ", String.valueOf(scannedDevices.get(which).getAddress()
                                                                         + scannedDevices.get(which).getName()));
                                toMainActivity(scannedDevices.get(which).getAddress());
                            }
                        });
                        dialog.create().show();
                    }
                }
            }
        };

        AsyncTaskBuilder atb = new AsyncTaskBuilder(atm);
        atb.execute();
    }

    protected void toMainActivity(String strAddress)
    {
        // A null address is ignored, and nothing is connected.
        if(null != strAddress) {

            ConnectBleAndReadData(strAddress);
        }
    }

    private void ConnectBleAndReadData(final String strAddress)
    {
        AsyncTaskManager atm = new AsyncTaskManager(mThis, 10)
        {
            @Override
            public Boolean doInBackground(Void... params)
            {
                Boolean bResult = false;
                try
                {
                    // Initializes again here in case the controller was uninitialized since
                    // onCreate, for example by MainActivity.onDestroy.
                    if(true != BleControl.instance().isInitialized()) BleControl.instance().initialize(BleConnect.this);

                    if( (null != strAddress) && (BleControl.instance().isInitialized()) )
                    {
                        bConnResult = BleControl.instance().connect(strAddress);
                        // A failed connect returns false right away, and onPostExecute shows the
                        // cannot-connect toast.
                        if(true != bConnResult) {

                            Log.e(LOG_TAG, "[ConnectBleAndReadData] connect failed");
                            return bResult;
                        }

                        // Polls up to 30 times with a 1-second sleep before each check, so it
                        // waits at most about 30 s. It returns true on the first check that sees
                        // static data loaded. An interrupted sleep is ignored and the loop goes
                        // on.
                        for (int i = 0; i < 30; i++)
                        {
                            try { Thread.sleep(1*1000); Log.i("load static data time ", String.valueOf(i));} catch (Exception e){}
                            if(BleControl.instance().isStaticDataLoaded()) {

                                Log.d("TUF_BleConnect", "[ConnectBleAndReadData] loading static data successfully.");
                                bResult = true;
                                return bResult;
                            }
                        }

                        Log.e("TUF_BleConnect", "[ConnectBleAndReadData] loading static data failed...");
                        // On timeout the link is dropped, so MainActivity is never opened with
                        // partial data.
                        BleControl.instance().disconnect();
                    }
                    else {

                        Log.e("TUF_BleConnect", "[ConnectBleAndReadData] initialize failed.");
                    }
                }
                catch (Exception e)
                {
                    Log.e(LOG_TAG, "[ConnectBleAndReadData] error: " + e);
                }

                return bResult;
            }
            
            @Override
            public void onPostExecute(Boolean... bResults)
            {
                try{
                    
                    // doInBackground always returns a non-null Boolean, so bResults[0] unboxes
                    // without a null check.
                    if (bResults != null && bResults[0])
                    {

                        if(bResults[0]) {
                            
                            intent = new Intent();
                            intent.setClass(mThis, MainActivity.class);
                            startActivity(intent);
                            
                            // Finishing this screen keeps it out of the back stack, so back from
                            // MainActivity does not return here.
                            finish();
                        }
                    }
                    else
                    {
                        Toast.makeText(mThis,
                                       getResources().getString(R.string.activity_watch_cant_connect_device_msg),
                                       Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e) {
                    
                    Log.e(LOG_TAG, "[ConnectBleAndReadData] " + e.toString());
                }
            }
        };
        
        AsyncTaskBuilder atb = new AsyncTaskBuilder(atm);
        atb.execute();
    }
}
