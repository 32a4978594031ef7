/*
 * Default hooks for AsyncTaskBuilder: work returns true, onPostExecute does nothing, and
 * publishProgress returns its arguments. The builder copies the activity and timeout count at
 * construction.
 */
package com.teltario.utils.AsyncTask;

import android.app.Activity;

public class AsyncTaskManager {
    Activity mActivity;
    int TimeoutTimes;
    
    public AsyncTaskManager(Activity activity, int timeoutTimes) {
        this.mActivity = activity;
        this.TimeoutTimes = timeoutTimes;
    }
    
    protected Boolean doInBackground(Void ...params)
    {
        return true;
    }

    protected void onPostExecute(Boolean ...params)
    {
        
    }
    
    public Integer[] publishProgress(Integer ...IntProgress)
    {
    	return IntProgress;
    	
    }
    
}
