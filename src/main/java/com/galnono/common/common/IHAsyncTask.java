/*
 * Base AsyncTask whose launch runs the task on the app-wide executor held by IHMain when one
 * exists, otherwise on AsyncTask's shared thread pool. Subclasses may keep a device-action
 * feedback callback.
 */
package com.galnono.common.common;

import android.os.AsyncTask;

import com.galnono.common.IHUtils;
import com.galnono.common.devices.interfaces.IDeviceActionFeedback;

import java.util.concurrent.ThreadPoolExecutor;

@SuppressWarnings("unused")
public abstract class IHAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>  {

    private static final String TAG = "IHAsyncTask";

    protected IDeviceActionFeedback callback;

    /**
     * Calling launch instead of execute avoids the default serial executor, so tasks can run in
     * parallel.
     */
    public AsyncTask<Params, Progress, Result> launch(Params... params) {
        ThreadPoolExecutor customExec = IHMain.getInstance().mIhExecutor;

        if (customExec == null) {
            IHUtils.logDebug(TAG, "Executing task on standard executor...");
            return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }

        IHUtils.logDebug(TAG, "Executing task on custom executor...");
        return executeOnExecutor(customExec, params);
    }
}
