package com.galnono.common.common;

import android.os.AsyncTask;

import com.galnono.common.IHUtils;

import java.util.concurrent.ThreadPoolExecutor;

public abstract class ActionAsyncTask extends IHAsyncTask<Void, Void, Boolean> {

    private static final String TAG = "IHActionAsyncTask";
    public String errorMessage = null;

    // Runs the given action in the background; the result is reported to the callback when the task completes
    public static void launchAction(final Action action) {
        ActionAsyncTask asyncTask = new ActionAsyncTask() {
            protected Boolean runAction(Void... params) {
                return action.runTask();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return runAction(params);
            }
        };
        asyncTask.launch();
    }

    // Uses the app's executor when available, otherwise the standard thread pool
    public void launch() {
        ThreadPoolExecutor exec = IHMain.getInstance().mIhExecutor;
        if (exec == null) { // Standard mode
            IHUtils.logDebug(TAG, "Executing task on standard executor...");
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            IHUtils.logDebug(TAG, "Executing task on custom executor...");
            executeOnExecutor(exec, (Void[]) null);
        }
    }

    @Override
    protected void onPostExecute(Boolean ret) {
        if (this.callback != null)
            this.callback.deviceActionFeedback(ret, errorMessage);
    }
}
