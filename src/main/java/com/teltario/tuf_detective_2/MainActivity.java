/*
 * Hosts the four tab fragments (remote, monitor, poster, info) for the connected device, built
 * through TabManager. It is the place where the BleControl link ends: a double back press
 * disconnects it, and onDestroy disconnects it and uninitializes the controller. It also handles
 * the fragment listener callbacks, which hand it UI handlers and a request to hide the tab widget.
 */
package com.teltario.tuf_detective_2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TabHost;
import android.widget.Toast;

import com.teltario.control.BleControl;
import com.teltario.tuf_detective_2.tabfragments.InfoFragment;
import com.teltario.tuf_detective_2.tabfragments.MonitorFragment;
import com.teltario.tuf_detective_2.tabfragments.PosterFragment;
import com.teltario.tuf_detective_2.tabfragments.RemoteFragment;
import com.teltario.utils.tab.TabManager;

public class MainActivity extends FragmentActivity implements RemoteFragment.OnFragRemoteListener, MonitorFragment.OnFragMonitorListener, PosterFragment.OnFragPosterListener, InfoFragment.OnFragInfoListener
{
    private final static String LOG_TAG = "[MainActivity-Log]";

    public static final String EXTRA_DEVICE_ADDRESS="DeviceAddress";
    
    TabHost mTabHost;
    ViewPager  mViewPager;
    TabManager mTabManager;
    
    private String mDeviceAddress = null;

    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);
        MakeTabUI();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Disconnects only when a link is open, but always uninitializes, so the next screen that
        // uses BleControl has to initialize it again.
        if(BleControl.instance().isConnected()) BleControl.instance().disconnect();
        BleControl.instance().uninitialize();
    }

    public void MakeTabUI()
    {
        mViewPager = (ViewPager)findViewById(R.id.viewpager);
        mTabHost = (TabHost) findViewById(R.id.tabhost);
        mTabHost.setup();
        // The fragments for the tabs are placed in the view with id realtabcontent.
        mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);
        // The tabs are added in order (remote, monitor, poster, info), so index 0 in setCurrentTab
        // below is the remote tab.
        mTabManager.addTab(mTabHost.newTabSpec("Remote"), RemoteFragment.class,  R.layout.tabs_remote_selector,     this.getString(R.string.ma_remote),  null);
        mTabManager.addTab(mTabHost.newTabSpec("Monitor"), MonitorFragment.class, R.layout.tabs_monitor_selector,   this.getString(R.string.ma_monitor), null);
        mTabManager.addTab(mTabHost.newTabSpec("Poster"), PosterFragment.class, R.layout.tabs_poster_selector,     this.getString(R.string.ma_poster),  null);
        mTabManager.addTab(mTabHost.newTabSpec("Info"), InfoFragment.class, R.layout.tabs_info_selector,       this.getString(R.string.ma_info),    null);

        mTabHost.setCurrentTab(0);
        mTabManager.setTabStrip(false);
    }
    
    boolean mDoubleBackToExitPressedOnce;
    private long mExitTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bKeyDownResult ;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Only a second back press within 2000 ms of the toast disconnects and finishes. For
            // example, presses 2500 ms apart each just show the toast again.
            if ((System.currentTimeMillis() - mExitTime) > 2000)
            {
                mDoubleBackToExitPressedOnce = true;
                String exit_msg = getResources().getString(R.string.back_again_to_exit);
                Toast.makeText(this, exit_msg,
                               Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else
            {
                mDoubleBackToExitPressedOnce = false;
                BleControl.instance().disconnect();
                finish();
            }
            bKeyDownResult = true;
        }
        else {

            bKeyDownResult = super.onKeyDown(keyCode, event);
        }
        return bKeyDownResult;
    }

    /**
     * One field shared by all four set*UpdateHandler callbacks, so it holds whichever handler was
     * set last.
     */
    Handler m_uiHandler = null;

    @Override
    public void setFragRemoteUpdateHandler(Handler handler)
    {
        m_uiHandler = handler;
    }
    
    @Override
    public void setFragMonitorUpdateHandler(Handler handler)
    {
        m_uiHandler = handler;
    }
    
    @Override
    public void IsEnableMonitorDetailToInVisibleTabWidget(boolean isEnable)
    {
        // Inverted: enabling the monitor detail view hides the tab widget, and disabling it shows
        // the widget again.
        mTabManager.setIsTagWidgetVisible(!isEnable);
    }
    
    @Override
    public void setFragPosterUpdateHandler(Handler handler)
    {
        m_uiHandler = handler;
    }
    
    @Override
    public void setFragInfoUpdateHandler(Handler handler)
    {
        m_uiHandler = handler;
    }
}
