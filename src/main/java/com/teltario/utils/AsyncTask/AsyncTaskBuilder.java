/*
 * Runs a manager's background work as an AsyncTask behind a non-cancelable dialog, with a polling
 * thread that cancels the task once the manager's timeout count is reached. onPreExecute shows the
 * dialog. doInBackground starts the timer and then runs the manager's work. onPostExecute passes
 * the result to the manager, stops the timer and closes the dialog. A cancel ends in onCancelled,
 * which runs the same cleanup and shows a toast chosen by whether the timeout fired. The back key
 * disconnects BleControl and, after a timeout, also runs that cleanup.
 */
package com.teltario.utils.AsyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.teltario.control.BleControl;
import com.teltario.tuf_detective_2.R;

public class AsyncTaskBuilder extends AsyncTask<Void, Integer, Boolean>{
	private final String LOG_TAG = "AsyncTaskBuilder";
	AsyncTaskManager mAsyncManager = null;
	private Activity mActivity;
	int TimeoutTimes;
	Thread mTimeoutThread;
	/**
	 * Loop flag for the timer thread. onPostExecute and the cancel path clear it and also
	 * interrupt the thread, so the thread leaves its sleep and sees the change.
	 */
	boolean isRunThread = true;
	/**
	 * Set on the timer thread when the count is reached. It is read on the UI thread to choose the
	 * back-key action and the toast text.
	 */
	boolean isTimeout = false;
	
	public AsyncTaskBuilder(AsyncTaskManager asyncTaskManager)
	{
		super();
		mAsyncManager = asyncTaskManager;
		mActivity = asyncTaskManager.mActivity;
		TimeoutTimes =  asyncTaskManager.TimeoutTimes;
	}
	
	AlertDialog mDialog;

	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        AlertDialog.Builder builder = setAlertDialog(mActivity , R.style.StyledDialog);

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View view = inflater.inflate(R.layout.sample, null);
        builder.setView(view);

        mDialog = builder.create();
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
	}
	
	@Override
    protected Boolean doInBackground(Void... params) {
	    // The timer starts on the worker thread just before the manager's work, so mTimeoutThread
	    // is only set once doInBackground has begun.
	    Timeout(TimeoutTimes);
		return mAsyncManager.doInBackground();
    }
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		// The message comes from the manager's publishProgress called with no arguments, not from
		// the values passed in. A null result clears the text.
		Integer[] Progress = mAsyncManager.publishProgress();
		
		if(Progress != null) {
			mDialog.setMessage("DownLoad Progress："+ Progress[0] +"%");
		} else {
			mDialog.setMessage("");
		}
	};
	
	@Override
	protected void onPostExecute(Boolean result) {
    	mAsyncManager.onPostExecute(result);
	    isRunThread = false;
	    mTimeoutThread.interrupt();
		mDialog.dismiss();
	};
	
	//-------------------------- Timeout --------------------------
	private void Timeout(final int TimeoutTimes)
	{
		mTimeoutThread = new Thread (){
			@Override 
			public void run() {
				int spendTimes = 0;
				while(isRunThread){
					try	{
				        Log.i(LOG_TAG, "[Timeout] second: " + String.valueOf(spendTimes));
						Thread.sleep(1000);
						spendTimes++;
					} catch (Exception e) {
						Log.i(LOG_TAG, "[Timeout] error" + e);
					}
					
					// The check follows each sleep, so at least one tick always passes. With
					// TimeoutTimes 5, cancel fires when spendTimes reaches 5, about five seconds
					// in. An interrupted sleep adds no tick.
					if(spendTimes >= TimeoutTimes)
					{
					    isTimeout = true;
						// cancel(true) interrupts the worker, and AsyncTask then calls onCancelled
						// on the UI thread instead of onPostExecute.
						cancel(true);
						break;
					}
				}
			}
		};
		mTimeoutThread.start();
	}

	//-------------------------- Alert Dialog --------------------------
	private AlertDialog.Builder setAlertDialog(Activity activity , int styleDialog) {
	    AlertDialog.Builder ab = new AlertDialog.Builder(activity,styleDialog).setOnKeyListener(
                new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {           
                boolean result = true;               
                // Only a completed, non-canceled back release is consumed; every other key event
                // returns false. Back always disconnects, but cleanup runs here only after a
                // timeout.
                if( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
                    
                    BleControl.instance().disconnect();
                    
                    if(isTimeout)
                    {
                        setTaskCancel();
                    }
                 } else {
                    result = false;
                }
                return result;
            }
        });
	    return ab;
	}
	
	@Override
    protected void onCancelled() {
        super.onCancelled();
        setTaskCancel();
    }
	
	private void setTaskCancel() {
	    
        mDialog.dismiss();
        cancel(true);
        isRunThread = false;
        mTimeoutThread.interrupt();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // A timeout shows the can't-connect string resource; any other cancel shows a
                // fixed message.
                if(isTimeout)
                {
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.activity_watch_cant_connect_device_msg), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(mActivity, "The Task is canceled !", Toast.LENGTH_SHORT).show();
                }
            }
        });
	}
	
	
	
	private void setTaskCancel(Boolean taskCancel) {
	    if(taskCancel)
	    {
	        mDialog.dismiss();
	    	cancel(true);
	        isRunThread = false;
	        mTimeoutThread.interrupt();

	        mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if(isTimeout)
                    {
                        Toast.makeText(mActivity, "Timeout !", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(mActivity, "The Task is canceled !", Toast.LENGTH_SHORT).show();
                    }
                }
            });
	    }
	    else
	    {
	    	cancel(true);
	    	isRunThread = false;
	        mTimeoutThread.interrupt();
	    	if(isTimeout)
            {
                mDialog.dismiss();
            }
	    }
	}
}
