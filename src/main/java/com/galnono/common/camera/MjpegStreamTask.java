/*
 * Opens an MJPEG stream over HTTP on a background thread and hands it to an MjpegView.
 * doInBackground passes its parameters to fetchStream, which returns an MjpegInputStream or null.
 * onPostExecute then dismisses the progress dialog set through setProgressDialog, if any, and
 * gives the result to the view, marking the view active even when the result is null.
 */
package com.galnono.common.camera;

import android.app.ProgressDialog;

import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.IHUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

public class MjpegStreamTask extends IHAsyncTask<String,Void,Object>{

    private ProgressDialog progressDialog = null;
    private MjpegView view = null;

    public MjpegStreamTask(MjpegView view) {
        this.view = view;
    }

    /**
     * Expects three parameters: the stream URL, then the user name and password. Authentication is
     * only set up when both of the last two are non-null, and a null URL returns null without
     * making a request.
     */
    protected Object fetchStream(String... params) {
        if (params[0] != null) {
            IHHttpClient httpclient = new IHHttpClient(15000, false, false);
            if (params[1] != null && params[2] != null) {
                // A null host and a port of -1 make these credentials apply to any host and any
                // port.
                httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, -1),
                        new UsernamePasswordCredentials(params[1], params[2]));
            }

            try {
                HttpResponse res = httpclient.execute(new HttpGet(URI.create(params[0])));
                // A non-success status such as 401 yields null, the same result as a network failure.
                int status = res.getStatusLine().getStatusCode();
                if (status < 200 || status >= 300) {
                    if (res.getEntity() != null) {
                        res.getEntity().consumeContent();
                    }
                    httpclient.close();
                    return null;
                }
                // On success the client is left open, since the returned stream keeps reading from
                // this response.
                InputStream stream = res.getEntity().getContent();
                return new MjpegInputStream(stream);
            } catch (ClientProtocolException e) {
                IHUtils.logDebug("IH_DoReadLive", "Request failed-ClientProtocolException " + params[0]);
                return null;
            } catch (IOException e) {
                IHUtils.logDebug("IH_DoReadLive", "Request failed-IOException " + params[0]);
                return null;
            } catch (Exception e) {
                IHUtils.logErrorMessage("IH_DoReadLive", "Request failed-Exception " + params[0]);
                return null;
            }
        } else {
            return null;
        }
    }


    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    @Override
    protected Object doInBackground(String... params) {
        return fetchStream(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Any failure here, such as no dialog having been set, is swallowed so that the view is
        // still updated.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {}
        // The result is either null or an MjpegInputStream, so this cast does not fail.
        view.setSource((MjpegInputStream)result);
        view.setDisplayMode(MjpegView.SIZE_BEST_FIT);
        view.setStreamActive(true);
    }
}
