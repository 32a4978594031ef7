/*
 * Shows the launch screen, makes sure location and Bluetooth permissions are granted, and
 * initializes the shared BleControl. Three seconds after a resume with permissions in place, it
 * opens MainActivity if a link already exists, or BleConnect if not, and finishes itself. When
 * permissions are missing, it asks for them and schedules nothing; the check runs again on a later
 * onResume. onPause cancels the pending navigation.
 */
package com.teltario.tuf_detective_2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.teltario.control.BleControl;
import com.teltario.control.MonitorInfo;
import com.teltario.control.SimpleInfo;

public class LaunchPage extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    private final static String LOG_TAG = "[LaunchPage-Log]";

    boolean mDoubleBackToExitPressedOnce;
    LaunchPage mThis = null;
    Handler mHandler = new Handler();
    /**
     * Time of the last back press that showed the exit toast; 0 until the first one.
     */
    private long mExitTime = 0;

    ImageView mIconTuf;
    
    public LaunchPage()
    {
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mThis = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_lunch_page);
        mIconTuf = (ImageView) findViewById(R.id.icon_tuf);
        mDoubleBackToExitPressedOnce = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // Returns early with nothing scheduled while a permission request is pending.
            if(true != prepareAppPermissions()) {

                Log.w(LOG_TAG, "[onResume] Need to request for permissions.");
                return;
            }

            if(true != BleControl.instance().isInitialized()) BleControl.instance().initialize(this);

            // Schedules the move to the next screen after 3 s; onPause clears it if the user
            // leaves first.
            mHandler.postDelayed(mOpenNextScreen, 3*1000);
        }
        catch(Exception e) {

            Log.e(LOG_TAG, "[onResume] " + e.toString());
        }

        // Formats every voltage, temperature and fan reading as "name=value (min,max)" and each
        // info item as "name=value". For example, a reading named V with value 1.2 and limits 1.0
        // and 1.4 gives "V=1.2 (1.0,1.4) \n". This part also runs after an exception above is
        // caught.
        StringBuilder sb = new StringBuilder();

        BleControl bc = BleControl.instance();
        for (MonitorInfo info : bc.getMonitorVoltage()) {
            sb.append(info.getName() + "=" + info.getValue() + " (" + info.getMinLimit() + "," + info.getMaxLimit() + ") \n");
        }
        for (MonitorInfo info : bc.getMonitorTemperature()) {
            sb.append(info.getName() + "=" + info.getValue() + " (" + info.getMinLimit() + "," + info.getMaxLimit() + ") \n");
        }
        for (MonitorInfo info : bc.getMonitorFanSpeed()) {
            sb.append(info.getName() + "=" + info.getValue() + " (" + info.getMinLimit() + "," + info.getMaxLimit() + ") \n");
        }
        for (SimpleInfo info : bc.getInfoList()) {
            sb.append(info.getName() + "=" + info.getValue() + " \n");
        }
    }

    @Override
    public void onPause()
    {
        // Removes the pending mOpenNextScreen so it cannot start a new screen after this one has
        // paused.
        if(null !=mHandler) mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bKeyDownResult;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // The same double-press rule as the other screens: only a second press within 2000 ms
            // of the toast finishes. The back key is always consumed here, because the method
            // returns true.
            if ((System.currentTimeMillis() - mExitTime) > 2000)
            {
                mDoubleBackToExitPressedOnce = true;
                String exit_msg = getResources().getString(R.string.back_again_to_exit);
                Toast.makeText(this, exit_msg, Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else
            {
                mDoubleBackToExitPressedOnce = false;
                finish();
            }
            bKeyDownResult = true;
        } else
        {
            bKeyDownResult = super.onKeyDown(keyCode, event);
        }
        return bKeyDownResult;
    }

    Runnable mOpenNextScreen = new Runnable()
    {

        @Override
        public void run()
        {
            try
            {
                // Chooses the target by the current link state, so a link that is already open
                // skips the connect screen.
                if(BleControl.instance().isConnected()) {

                    Intent intent = new Intent();
                    intent.setClass(mThis, MainActivity.class);
                    startActivity(intent);
                }
                else {

                    Intent intent = new Intent();
                    intent.setClass(mThis, BleConnect.class);
                    startActivity(intent);
                }

                // Finishes in both branches so that back from the next screen does not return to
                // the launch page.
                finish();
            }
            catch(Exception e)
            {
                Log.e(LOG_TAG, "[mOpenNextScreen] " + e.toString());
            }
        }
    };

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION_GPS = 0x30;
    private boolean prepareAppPermissions()
    {
        boolean bResult = false;

        // do/while(false) lets each check leave early with break and fall through to the single
        // return.
        do {

            // request permissions for Android MarshMallow (API ver.23) and above
            if (Build.VERSION.SDK_INT < 23) {
                bResult = true;
                break;
            }

            bResult = true;
            // Only coarse location and Bluetooth are checked here, but the request below also asks
            // for fine location.
            if( (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    && (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)) )
            {
                break;
            }

            // request permission
            String[] pers = { android.Manifest.permission.ACCESS_FINE_LOCATION
                            , Manifest.permission.ACCESS_COARSE_LOCATION
                            , Manifest.permission.BLUETOOTH
                            };
            // The request is asynchronous, so this returns false and onResume stops; the grant
            // itself is not acted on until the check passes on a later onResume.
            ActivityCompat.requestPermissions(this, pers, REQUEST_PERMISSION_GPS);
            bResult = false;

        } while(false);

        return bResult;
    }

    // To Override method of "ActivityCompat.OnRequestPermissionsResultCallback" to get request permission result.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if(REQUEST_PERMISSION_GPS == requestCode) {

            // Logs a grant only when there are exactly three results and the first one (fine
            // location) is granted; the other two are not checked. Both branches only log.
            if((3 == grantResults.length) && (PackageManager.PERMISSION_GRANTED == grantResults[0])) {

                Log.i(LOG_TAG, "[onRequestPermissionsResult] GPS permission is granted");
            }
            else {

                Log.i(LOG_TAG, "[onRequestPermissionsResult] GPS permission is NOT granted");
            }
        }
    }
}
