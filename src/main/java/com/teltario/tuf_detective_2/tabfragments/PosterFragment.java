/*
 * Shows a debug code and a message read from the BLE device in a poster tab, and keeps them fresh
 * by polling every 100 ms while the fragment is resumed. onResume starts the polling loop on a
 * Handler and onPause clears that Handler's queue. The host activity also gets a UI Handler, and
 * any message sent to it triggers the same refresh. If the link is down at resume time, or stays
 * down for more than five seconds while polling, the fragment opens BleConnect and finishes its
 * activity.
 */
package com.teltario.tuf_detective_2.tabfragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.control.BleControl;
import com.teltario.tuf_detective_2.BleConnect;
import com.teltario.tuf_detective_2.R;
import com.teltario.tuf_detective_2.lib.PosterMapHelper;
import com.teltario.utils.FormatConverter;

import java.util.Calendar;

public class PosterFragment extends Fragment {

	private static final String LOG_TAG = "[PosterFragment-Log]";

	Context mContext;

	public static final int 	GROUP_POSTER_ID = 16;
	/**
	 * Type values that AddItem(String, String) switches on after parsing its hex type string.
	 */
	public static final int     POSTER_CODE = 0;
	public static final int     POSTER_MESSAGE = 1;
	
	View mRootView = null;
	TextView posterTitle, codeLabel, messageLabel, codeContent, messageContent;
	
	BleControl bc;
	Handler mRefreshInfoTimer = null;
	
	private boolean mEnablePosterMode = false;

	/**
	 * These are static, so the last code and message written are shared by every instance of this
	 * fragment.
	 */
	private static String	mstrDbgCode = "";
	private static String	mstrMsgCode = "";
	
	/**
	 * Points to the most recent instance once its activity has been created; it is not cleared
	 * here.
	 */
	public static PosterFragment	m_this = null;  

	/**
	 * Zero while the link is up; otherwise the clock time at which polling first found the link
	 * down.
	 */
	private Long	mDisconnectTimeInMillis = 0L;
	
	OnFragPosterListener m_listener;
	
	public interface OnFragPosterListener
	{
		public void setFragPosterUpdateHandler(Handler handler);
	}

	PosterMapHelper  mPosterMapHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated view is cached, so fonts, labels and the map helper are set up once per
		// fragment instance.
		if (null != mRootView) {
			return mRootView;
		}
		
		bc = BleControl.instance();
		mContext = getActivity().getApplication();
		mPosterMapHelper = new PosterMapHelper(mContext);
		mRootView = inflater.inflate(R.layout.fragment_tabs_poster, container, false);
	
		// load font
		posterTitle = (TextView) mRootView.findViewById(R.id.poster_frag_title);
		Typeface titleFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Black.ttf");
		posterTitle.setTypeface(titleFont);
		posterTitle.setText(getString(R.string.title_post));

		codeLabel = (TextView) mRootView.findViewById(R.id.debug_code_label);
		codeLabel.setText(getString(R.string.debug_code));

		codeContent = (TextView) mRootView.findViewById(R.id.debug_code_content);
		Typeface labelFont = Typeface.createFromAsset(mContext.getResources().getAssets(), "fonts/Roboto-Bold.ttf");
		codeContent.setTypeface(labelFont);

		messageLabel = (TextView) mRootView.findViewById(R.id.debug_msg_label);
		messageLabel.setText(getString(R.string.debug_message));
		
		messageContent = (TextView) mRootView.findViewById(R.id.debug_msg_content);	
		
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// One Handler is reused across resumes; onPause only empties its queue.
		if (null == mRefreshInfoTimer) {
			mRefreshInfoTimer = new Handler();
		}
		
		if (true != BleControl.instance().isConnected()) {
			// goto bleconnect if bluetooth disconnect.
			Intent intent = new Intent().setClass(mContext,
					BleConnect.class);
			startActivity(intent);
			getActivity().finish();
		} else {
			mEnablePosterMode = BleControl.instance().enablePosterMode();
			if (true != mEnablePosterMode) {
			}
			// Each resume posts a new polling runnable, and onPause removes it, so a normal pause
			// and resume cycle leaves one loop running.
			startRefreshRealTimeInfo();
		}
	}
	
	@Override
	public void onPause() {

		if (null != mRefreshInfoTimer) {
			// A null token removes every pending callback and message, which stops the
			// self-reposting poll.
			mRefreshInfoTimer.removeCallbacksAndMessages(null);
		}

		super.onPause();
	}
	
	private void startRefreshRealTimeInfo() {

		mRefreshInfoTimer.post(new Runnable() {

			@Override
			public void run() {

				try {
					if (bc.isConnected()) {
						mDisconnectTimeInMillis = 0L;
						// Because of short-circuit evaluation, enablePosterMode is only called
						// again while the last attempt failed; once it succeeds, the flag stays
						// true.
						if ((true != mEnablePosterMode) && (true != (mEnablePosterMode = BleControl
								.instance().enablePosterMode()))) {
							Log.e("TUF_PosterFragment",
									"[startRefreshRealTimeInfo] enablePosterMode() failed.");
						}
						bleConnectLoadingData();
					} else {
						Log.e(LOG_TAG,
								"[startRefreshRealTimeInfo] disconnected... ");
						// The outage start is recorded only on the first disconnected tick, so
						// later ticks measure from that point.
						if (0 >= mDisconnectTimeInMillis) {
							mDisconnectTimeInMillis = Calendar.getInstance()
									.getTimeInMillis();
						}
						long diffTimeInMillis = Calendar.getInstance()
								.getTimeInMillis() - mDisconnectTimeInMillis;
						// Example: the first tick at time T records T, so the difference is 0.
						// About fifty ticks later the difference passes 5000 ms and navigation
						// happens. A connected tick in between resets the timer to zero.
						if (5000L < diffTimeInMillis) {
							// goto bleconnect if bluetooth disconnect.
							Intent intent = new Intent().setClass(getActivity(),
									BleConnect.class);
							startActivity(intent);
							getActivity().finish();
						}
					}
				} catch (Exception ex) {
					Log.e(LOG_TAG, "[startRefreshRealTimeInfo] " + ex.toString());
				} finally {
					// The runnable reposts itself from finally, so an exception or a navigation
					// still schedules the next tick.
					mRefreshInfoTimer.postDelayed(this, 100);
				} // end try-catch
			} // end run()
		});
	}

	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		try {
			// The host must implement OnFragPosterListener; it receives mPosterUiHandler, which
			// this fragment creates when it is constructed.
			m_listener = (OnFragPosterListener)activity;
			m_listener.setFragPosterUpdateHandler(mPosterUiHandler);
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString()+" must implement OnFragInfoListener");
		}
	}
	
	public void bleConnectLoadingData() {
		if (bc.isConnected()) {
			AddItem();
		} else {
			// goto bleconnect if bluetooth disconnect.
			Intent intent = new Intent().setClass(mContext,
					BleConnect.class);
			startActivity(intent);
			getActivity().finish();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		m_this = this;	 
		// This depends on mPosterMapHelper, which onCreateView builds before onActivityCreated
		// runs.
		mPosterMapHelper.SetupPosterMap();
	}

	/**
	 * strType is parsed as hex to choose the type, and only the first two characters of strKeyCode
	 * are used. Both strings are parsed before the switch, and a key code shorter than two
	 * characters makes substring throw.
	 */
	public void AddItem(String strType, String strKeyCode) {
		int PosterType = FormatConverter.getInstance().hexToInteger(strType);
		String subStr = strKeyCode.substring(0, 2);
		int KeyCode = FormatConverter.getInstance().hexToInteger(subStr);

		switch (PosterType) {
		
		case POSTER_CODE:
		{
			// Example: strKeyCode "3a7f" gives "003A".
			mstrDbgCode = "00" + strKeyCode.substring(0, 2).toUpperCase();
			codeContent.setText(mstrDbgCode);
			break;
		}

		case POSTER_MESSAGE:
			// The key code parsed from the first two hex digits is looked up in the poster map.
			mstrMsgCode = mPosterMapHelper.GetString(KeyCode);
			messageContent.setText(mstrMsgCode);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Pulls both values from BleControl on each call, overwriting whatever AddItem(String, String)
	 * last wrote.
	 */
	public void AddItem() {
		mstrDbgCode = bc.getPosterDebugCode();
		codeContent.setText(mstrDbgCode);
		mstrMsgCode = bc.getPosterMessage();
		messageContent.setText(mstrMsgCode); 
	}
	
	/**
	 * The message content is ignored; every message causes a full refresh.
	 */
	private Handler mPosterUiHandler = new Handler() {
		
		@Override
		public void handleMessage (Message msg) {
			AddItem();			
		}
	};
}
