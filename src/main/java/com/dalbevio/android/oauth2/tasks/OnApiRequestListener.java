package com.dalbevio.android.oauth2.tasks;

/**
 * Callbacks of LoadWebUrlAsyncTask, all called on the UI thread.
 */
public interface OnApiRequestListener {

    void onStartRequest();

    /**
     * @param response body of the answer
     */
    void onFinishRequest(String response);

    void onException(Exception e);
}
