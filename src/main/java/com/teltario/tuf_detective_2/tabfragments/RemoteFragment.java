/*
 * Offers five remote actions as buttons: power, restart, shutdown, clear CMOS and patch. Each
 * button asks for confirmation in an AlertDialog before sending its command through BleControl.
 * Every click first checks the BLE link and, if it is down, opens BleConnect and finishes the
 * activity. Clear CMOS and patch also run commandTask, which repeats the command, waits, forces a
 * shutdown, waits again, and shows a toast if anything failed.
 */
package com.teltario.tuf_detective_2.tabfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.control.BleControl;
import com.teltario.tuf_detective_2.BleConnect;
import com.teltario.tuf_detective_2.R;
import com.teltario.utils.AsyncTask.AsyncTaskBuilder;
import com.teltario.utils.AsyncTask.AsyncTaskManager;

public class RemoteFragment extends Fragment{
	
    private static final String LOG_TAG = "[RemoteFragment-Log]";
	private OnFragRemoteListener m_listener = null;
    /**
     * A new builder is assigned on each dialogEvent call.
     */
    AlertDialog.Builder build;	
    Button powerBtn, restartBtn, shutdownBtn, cleancmosBtn, patchBtn;
	TextView remoteTitle;
	private View mRootView = null;
	private Context mContext;
	BleControl bc = null;
	
	public interface OnFragRemoteListener
	{
		public void setFragRemoteUpdateHandler(Handler handler);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		// The controller is fetched before the cache check, so it is set even when the cached view
		// is returned.
		bc = BleControl.instance();
		
		// The inflated view is cached, so listeners are attached once per fragment instance.
		if (null != mRootView) {
			return mRootView;
		}
		
		mContext = inflater.getContext();
		mRootView = inflater.inflate(R.layout.fragment_tabs_remote, container, false);
	
		// load font
		remoteTitle = (TextView) mRootView.findViewById(R.id.remote_frag_title);
		Typeface titleFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Black.ttf");
		remoteTitle.setTypeface(titleFont);
		remoteTitle.setText(getString(R.string.title_remote));
		
		
		try {
			
			// power btn
			powerBtn = (Button) mRootView.findViewById(R.id.btnPower);
			// All five buttons follow the same pattern: if connected, open the confirmation dialog
			// keyed by the button id; otherwise return to BleConnect.
			powerBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (bc.isConnected()) {
						dialogEvent(v.getId());							
					}
					else{
						// goto bleconnect if bluetooth disconnect.
						Intent intent = new Intent().setClass(mContext,
								BleConnect.class);
						startActivity(intent);
						getActivity().finish();
					}
				}
			});
			
			restartBtn = (Button) mRootView.findViewById(R.id.btnRestart);
			restartBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (bc.isConnected()) {
						dialogEvent(v.getId());							
					}
					else{
						// goto bleconnect if bluetooth disconnect.
						Intent intent = new Intent().setClass(mContext,
								BleConnect.class);
						startActivity(intent);
						getActivity().finish();
					}
				}
			});
			
			shutdownBtn = (Button) mRootView.findViewById(R.id.btnShutDown);
			shutdownBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (bc.isConnected()) {		
						dialogEvent(v.getId());							
					}
					else{
						// goto bleconnect if bluetooth disconnect.
						Intent intent = new Intent().setClass(mContext,
								BleConnect.class);
						startActivity(intent);
						getActivity().finish();
					}
				}
			});
			cleancmosBtn = (Button) mRootView.findViewById(R.id.btnClean);
			cleancmosBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					if (bc.isConnected()) {
						dialogEvent(v.getId());							
					}
					else{
						// goto bleconnect if bluetooth disconnect.
						Intent intent = new Intent().setClass(mContext,
								BleConnect.class);
						startActivity(intent);
						getActivity().finish();
					}
				}
			});
			
			patchBtn = (Button) mRootView.findViewById(R.id.btnPatch);
			patchBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (bc.isConnected()) {
						dialogEvent(v.getId());							
					}
					else{
						// goto bleconnect if bluetooth disconnect.
						Intent intent = new Intent().setClass(mContext,
								BleConnect.class);
						startActivity(intent);
						getActivity().finish();
					}
				}
			});
			
			
		} catch (Exception ex) {
			// A failure while wiring buttons is only logged, and the partly wired view is still
			// returned.
			Log.e(LOG_TAG, "[Button Click] " + ex.toString());
		}
		
		return mRootView;
	}
	
@Override
public void onAttach(Activity activity) {
	
	super.onAttach(activity);
	try {
		m_listener = (OnFragRemoteListener)activity;
		// This fragment registers a null handler, so the host gets no update handler from this
		// tab.
		m_listener.setFragRemoteUpdateHandler(null);
	}
	catch(ClassCastException e)
	{
		throw new ClassCastException(activity.toString()+" must implement OnFragInfoListener");
	}
}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
	}

	/**
	 * whichButton must be one of the five button ids; any other value gives a dialog with no
	 * message whose OK button does nothing.
	 */
	private void dialogEvent(int whichButton) {
		
		// Use AlertDialog to show the information
		build = new AlertDialog.Builder(mContext);
    	
		switch (whichButton) {
		case R.id.btnPower:
			build.setMessage(R.string.power_dialog);
			break;
		case R.id.btnRestart:
			build.setMessage(R.string.restart_dialog);
			break;
		case R.id.btnShutDown:
			build.setMessage(R.string.shutdown_dialog);
			break;
		case R.id.btnClean:
			build.setMessage(R.string.clear_cmos_dialog);
			break;
		case R.id.btnPatch:
			build.setMessage(R.string.patch_dialog);
			break;
		default:
			break;
		}

		 build.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int any) {
	        	 
	        	 // The link is checked again at confirm time because it may have dropped while the
	        	 // dialog was open. Command return values do not change the flow, and the dialog
	        	 // is dismissed either way.
	        	 switch (whichButton) {
			case R.id.btnPower:
				if (bc.isConnected() && (true != bc.remotePower())) {
				}
				dialog.dismiss();
				break;
			case R.id.btnRestart:
				if (bc.isConnected() && (true != bc.remoteRestart())) {
				}
				dialog.dismiss();
				break;
			case R.id.btnShutDown:
				if (bc.isConnected() && (true != bc.remoteForceShutdown())) {
 				}
				dialog.dismiss();
				break;
			case R.id.btnClean:
				if (bc.isConnected()) {
					if (true != bc.remoteClearCmos()) {
					}
					// The command has just been sent here, and commandTask sends it a second time
					// before the forced shutdown.
					commandTask(whichButton);
				}
				dialog.dismiss();
				break;
			case R.id.btnPatch:
				if (bc.isConnected()) {
					if (true != bc.remotePatchError()) {
					}
					commandTask(whichButton);
				}
				dialog.dismiss();
				break;
			default:
				break;
			}
			}
		});
		
		build.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){  

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling only closes the dialog; no command is sent.
				dialog.dismiss();
			}
		});
		
		if (null != build) {
			build.show();
		}
    }
	
	private void commandTask(int button) {
			// The value 10 is passed to AsyncTaskManager unchanged; its meaning is set by that
			// class.
			AsyncTaskManager asyncTaskManager = new AsyncTaskManager(getActivity(), 10) {
				
				@Override
				public Boolean doInBackground(Void... parmas) {
					try {
						// Sequence: send the command, wait 1000 ms, force a shutdown, then wait
						// 4000 ms. That is about five seconds before a true result reaches
						// onPostExecute.
						if(button == R.id.btnClean){
							bc.remoteClearCmos(); 
							Thread.sleep(1000);
							bc.remoteForceShutdown();
							Thread.sleep(4000);
							return true;
						}else if(button == R.id.btnPatch){
							bc.remotePatchError(); 
							Thread.sleep(1000);
							bc.remoteForceShutdown();
							Thread.sleep(4000);
							return true;
						}
						else{
							// Only the clean and patch ids are handled here; any other id yields
							// false and the error toast.
							Log.e(LOG_TAG,
									"commandTask error");
							return false;
						}
	
					} catch (Exception e) {
						// Any exception from the commands, including an interrupted sleep, returns
						// false and leads to the error toast.
						Log.e(LOG_TAG, "[commandTask] error: " + e);
						return false;
					}
				}
				@Override
				public void onPostExecute(Boolean... result) {
					try {
							// A null or false result shows the toast; an empty array would throw
							// on result[0], and that exception is logged below.
							if (result == null || !result[0]) {
							    Toast.makeText(getActivity(), " Command Error !",
										Toast.LENGTH_SHORT).show();
							}
					} catch (Exception ex) {
						Log.e(LOG_TAG, "[commandTask] " + ex.toString());
					}
				}
			};
		
			// The builder wraps the manager, and execute starts the task.
			AsyncTaskBuilder asyncBuilder = new AsyncTaskBuilder(
					asyncTaskManager);
			asyncBuilder.execute();
		
	}
}
