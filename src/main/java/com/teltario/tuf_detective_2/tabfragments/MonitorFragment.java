/*
 * Shows live voltage, temperature and fan-speed readings from BleControl in an expandable list
 * with three groups, and keeps them fresh while the fragment is resumed. onResume creates a
 * Handler, requests monitor mode, loads the data and posts a runnable. The runnable reloads the
 * data every 10 seconds and keeps rescheduling itself until onPause removes it. If the device is
 * found disconnected, bleConnectLoadingData opens BleConnect and finishes the activity. The group
 * and child lists are shared with the adapter by reference, so they are refilled in place and then
 * notifyDataSetChanged is called.
 */
package com.teltario.tuf_detective_2.tabfragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teltario.control.BleControl;
import com.teltario.control.MonitorInfo;
import com.teltario.tuf_detective_2.BleConnect;
import com.teltario.tuf_detective_2.R;
import com.teltario.utils.ExpandableListView.ExpandableAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MonitorFragment extends Fragment {

    private static final String LOG_TAG = "[MonitorFragment-Log]";
    private Context mContext;

    MonitorFragment m_this;
    private OnFragMonitorListener m_listener = null;

    private View mRootView = null;
    /**
     * Stays null until the first onResume, so onAttach always hands the activity null on the first
     * attach.
     */
    Handler mRefreshInfoTimer = null;

    TextView remoteTitle;
    ToggleButton mTempUnit;

    ExpandableAdapter viewAdapter = null;
    ExpandableListView elv;

    BleControl bc = null;

    /**
     * The adapter keeps these same list and map objects, so prepareListData must clear and refill
     * them rather than assign new ones.
     */
    List<String> listDataGroups = new ArrayList<>();
    HashMap<String, List<MonitorInfo>> listDataChild = new HashMap<>();

    List<MonitorInfo> mVoltList = new ArrayList<>();
    List<MonitorInfo> mTempList = new ArrayList<>();
    List<MonitorInfo> mFanList = new ArrayList<>();

    /**
     * Reset to false on every onResume, so monitor mode is requested again after each resume. It
     * stays false after a failed request, so the next load retries.
     */
    private boolean mEnableMonitorMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Returning the cached root keeps the adapter and expand listener from being set up twice
        // when the view is recreated.
        if (mRootView != null)
            return mRootView;

        bc = BleControl.instance();

        mRootView = inflater.inflate(R.layout.fragment_tabs_monitor, container, false);

        remoteTitle = (TextView) mRootView.findViewById(R.id.monitor_frag_title);
        mTempUnit = (ToggleButton) mRootView.findViewById(R.id.mbtnChangeTempUnit);

        remoteTitle.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Black.ttf"));
        remoteTitle.setText(getString(R.string.title_monitor));

        elv = (ExpandableListView) mRootView.findViewById(R.id.mexplvMonitorFrag);

        // Collapses every group other than the one just expanded, so only one group stays open.
        elv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                for (int index = 0; index < elv.getCount(); index++) {
                    if (groupPosition != index)
                        elv.collapseGroup(index);
                }
            }
        });

        prepareListData();
        viewAdapter = new ExpandableAdapter(getActivity(), listDataGroups, listDataChild);
        elv.setAdapter(viewAdapter);
        // The first group, the voltage readings, starts expanded.
        elv.expandGroup(0);

        return mRootView;
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        try {
            m_listener = (OnFragMonitorListener) a;
            m_listener.setFragMonitorUpdateHandler(mRefreshInfoTimer);
        } catch (ClassCastException e) {
            throw new ClassCastException(a.toString()
                    + " must implement OnFragMonitorListener");
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        m_this = this;
        // Each time the activity is created, the fragment tells it false through
        // IsEnableMonitorDetailToInVisibleTabWidget.
        if (m_listener != null)
            m_listener.IsEnableMonitorDetailToInVisibleTabWidget(false);
    }

    public interface OnFragMonitorListener {
        void setFragMonitorUpdateHandler(Handler mRefreshInfoTimer);
        void IsEnableMonitorDetailToInVisibleTabWidget(boolean isEnable);
    }

    /**
     * Runs from onResume and from each timer tick. When connected, it requests monitor mode only
     * until a request succeeds, then refreshes the lists. When not connected, it replaces this
     * screen with BleConnect.
     */
    public void bleConnectLoadingData(){
        if(bc.isConnected()){

            if(true != mEnableMonitorMode){
                mEnableMonitorMode = bc.enableMonitorMode();
                if(true != mEnableMonitorMode){
                    Log.e(LOG_TAG, "[bleConnectLoadingData] enableMonitorMode() failed.");
                }
            }
            prepareListData();
            viewAdapter.notifyDataSetChanged();

        }else{
            Intent intent = new Intent().setClass(getActivity(), BleConnect.class);
            startActivity(intent);

            Activity activity = getActivity();
            // getActivity() can be null once the fragment is detached, so finish is called only
            // when an activity is present.
            if (activity != null)
                activity.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any handler registered with the activity earlier.
        if (m_listener != null)
            m_listener.setFragMonitorUpdateHandler(null);

        if (mRefreshInfoTimer == null) {
            mRefreshInfoTimer = new Handler();
        }

        mEnableMonitorMode = false;
        // Data is loaded here directly, and again almost at once because startRefreshRealTimeInfo
        // uses post rather than postDelayed for its first run.
        bleConnectLoadingData();
        startRefreshRealTimeInfo();
        viewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing all callbacks and messages drops the pending runnable, which stops the
        // 10-second loop until the next onResume posts a new one.
        mRefreshInfoTimer.removeCallbacksAndMessages(null);
    }

    public void startRefreshRealTimeInfo() {
        // Post a Runnable once
        mRefreshInfoTimer.post(new Runnable() {
            // The counter belongs to this runnable object, which reposts itself, so it carries
            // across ticks. It returns to 0 on any connected tick and on each new onResume. For
            // example, disconnected ticks at 0s, 10s and 20s reach 3 on the third tick.
            int disconnectCount = 0;
            @Override
            public void run() {
                try {
                    if (bc.isConnected()) {
                        // bleConnectLoadingData checks the connection again itself, so a drop
                        // between the two checks takes its BleConnect path at once.
                        bleConnectLoadingData();
                        disconnectCount = 0;
                        Log.i(LOG_TAG, "Monitor Update");
                    } else {
                        disconnectCount++;
                        Log.i("disconnectCount", String.valueOf(disconnectCount));
                        if (disconnectCount >= 3) {
                            Intent intent = new Intent().setClass(getActivity(), BleConnect.class);
                            startActivity(intent);
                            getActivity().finish();
                        }

                        Log.i(LOG_TAG, "Monitor disconnect");
                    }
                } catch (Exception ex) {
                    // Any exception is only logged, for example from getActivity() returning null.
                    // The finally block still reschedules the runnable.
                    Log.e(LOG_TAG, "[startRefreshRealTimeInfo] " + ex.toString());
                } finally {
                    // 10s reschedule the post later
                    mRefreshInfoTimer.postDelayed(this, 10 * 1000);
                }
            }
        });
    }


    /**
     * Holds one reading's name, value, maximum and minimum. As a non-static inner class, each
     * instance needs an enclosing MonitorFragment.
     */
    public class monitorList{
        public String mfName = null;
        public float mfValue = 0;
        public float mfMax = 0;
        public float mfMin = 0;

        public monitorList(String Name, float Value, float Max, float Min){
            mfValue = Value;
            mfName = Name;
            mfMax = Max;
            mfMin = Min;
        }
    }

    /**
     * Rebuilds the three group titles and refills each child list from the current BleControl
     * readings. It is called on every refresh, so a reading that disappears from bc also
     * disappears from the list.
     */
    private void prepareListData() {
        // Adding child data
        listDataGroups.clear();
        listDataGroups.add(getString(R.string.voltage));
        listDataGroups.add(getString(R.string.temperature));
        listDataGroups.add(getString(R.string.fanspeed));

        mVoltList.clear();
        for(MonitorInfo mi:bc.getMonitorVoltage()){
            mVoltList.add(mi);
            Log.i("mVoltList", mi.getName() + " + " + mi.getValue() + " + " +mi.getMaxLimit() + " + " +mi.getMinLimit());
        }

        mTempList.clear();
        mTempList.add(bc.getMonitorTemperature().get(0));
        for(MonitorInfo mi:bc.getMonitorTemperature()){
            mTempList.add(mi);
            Log.i("mTempList", mi.getName() + " + " + mi.getValue() + " + " +mi.getMaxLimit() + " + " +mi.getMinLimit());
        }

        mFanList.clear();
        for(MonitorInfo mi:bc.getMonitorFanSpeed()){
            mFanList.add(mi);
            Log.i("mFanList", mi.getName() + " + " + mi.getValue() + " + " +mi.getMaxLimit() + " + " +mi.getMinLimit());
        }

        // The children are keyed by the localized group titles, so the adapter finds each group's
        // readings by that title text. Re-putting the same keys replaces the previous entries.
        listDataChild.put(listDataGroups.get(0), mVoltList);
        listDataChild.put(listDataGroups.get(1), mTempList);
        listDataChild.put(listDataGroups.get(2), mFanList);

    }
}
