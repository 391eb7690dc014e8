/*
 * Receives messages from wear nodes and holds them back until the shared IHMain data is reloaded,
 * then dispatches each one by path to voice command handling or to a camera snapshot request.
 * onCreate connects the Google API client and either marks the service ready or starts
 * refreshIHMain. The refresh task's background work reloads the data, then calls
 * onConnectorsRefreshed, which sets the ready flag and replays queued events in arrival order.
 * Snapshots come back through the CameraImageListener callbacks, and onRefreshedImage scales the
 * bitmap and publishes it as a data item under "/image".
 */
package com.galnono.common.api;

import android.graphics.Bitmap;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.n;
import com.google.android.gms.wearable.WearableListenerService;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.camera.CameraImageListener;
import com.galnono.common.camera.CameraSnapTask;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.ConnectorErrors;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.IHUtils;
import com.galnono.common.VoiceRecoManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;

public class WearListenerService extends WearableListenerService implements CameraImageListener {
    /**
     * Built and told to connect in onCreate and disconnected in onDestroy. sendMessage and
     * onRefreshedImage both use it.
     */
    private GoogleApiClient googleApiClient ;

    // Main IH Reference
    private IHMain ihMain ;
    /**
     * Non-null while a reload runs, and refreshIHMain returns early as long as it is set.
     */
    private IHAsyncTask<Void,Void,ConnectorErrors> refreshTask = null ;

    // Internal state
    private final List<MessageEvent> pendingEvents = new ArrayList<MessageEvent>() ;    // All events fired before IHMain is ready, in arrival order
    /**
     * Read and written only under the pendingEvents lock. This class only ever sets it to true.
     */
    private boolean ihMainReady = false ;
    /**
     * Node of the most recent message handled, and the node sendCameraUpdate replies to. It is
     * null until the first message has been handled.
     */
    private String sourceNodeId = null ;

    /**
     * Holds the running snapshot task, and onRefreshedImage clears it.
     */
    private CameraSnapTask cameraLoader = null ;

    public WearListenerService() {
        super();
    }

    private void sendMessage(final String nodeId, final String message, final String param) {
        try {
            // The parameter is encoded as UTF-8. Any exception, including one from a null param,
            // is printed and swallowed, so a failed send never reaches the caller.
            n.c.a(googleApiClient, nodeId, message, param.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Asset convertToAsset(final Bitmap bitmap) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality argument of 90.
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, byteStream);
        return Asset.createFromBytes(byteStream.toByteArray());
    }

    private void requestCameraSnapshot(String sParam) {
        // The message data is the camera's unique id. A null result means nothing happens, and the
        // device found must be a DevCamera for the cast to hold.
        final DevCamera cam = (DevCamera) ihMain.findDeviceFromUniqueID(sParam);
        if (cam != null) {
            String username = null ;
            String pass = null ;
            // Credentials are optional, and without them the username and password passed to
            // launch stay null.
            UsernamePasswordCredentials credentials = cam.getHttpCredentials();
            if (credentials != null) {
                username = credentials.getUserName();
                pass = credentials.getPassword();
            }

            final HttpGet imgGet = cam.getSnapshotURL(true);

            // A new task replaces any earlier one. Registering this service as listener is what
            // routes the image to onRefreshedImage.
            cameraLoader = new CameraSnapTask(null, null, false) ;
            cameraLoader.setListener(this);
            cameraLoader.launch(imgGet, username, pass) ;
        }
    }

    /**
     * Caps the longer side at 320 and keeps the aspect ratio. For example 640x480 becomes 320x240,
     * and 480x640 becomes 240x320. Square images and images whose longer side is 320 or less come
     * back unchanged.
     */
    public Bitmap scaleBitmap(Bitmap source) {
        // Scale if needed to ensure camera fits on watch
        if (source != null) {
            final int MAX_SIZE = 320 ;
            final int width = source.getWidth();
            final int height = source.getHeight();

            int dstImgWidth = width ;
            int dstImgHeight = height ;

            if (height > width && height > MAX_SIZE) {
                // The cast truncates. For example, 333x1000 gives (int)(320 * 0.333) = 106, not
                // 107.
                dstImgWidth = (int) (MAX_SIZE * ((float) width / (float) height));
                dstImgHeight = MAX_SIZE;
            } else if (width > height && width > MAX_SIZE) {
                dstImgWidth = MAX_SIZE;
                dstImgHeight = (int) (MAX_SIZE * ((float) height / (float) width));
            } else
                return source ;

            // A very thin image such as 2000x1 gives a height of (int)(320 * 0.0005) = 0, so the
            // source comes back unscaled.
            if (dstImgWidth > 0 && dstImgHeight > 0)
                return Bitmap.createScaledBitmap(source, dstImgWidth, dstImgHeight, false);
        }

        return source ;
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        // Postpone event if we're not ready yet
        synchronized (pendingEvents) {
            // The check and the add share the lock with the flip and drain in
            // onConnectorsRefreshed. Because of that, an event can't be queued after the drain and
            // then left behind.
            if (!ihMainReady) {
                pendingEvents.add(event) ;
                return ;
            }
        }

        // Check again the google API client
        if (googleApiClient != null && googleApiClient.isConnecting()) {
            try {
                Thread.sleep(1000, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (googleApiClient != null && googleApiClient.isConnected()) {
            // If decoding throws, sParam stays an empty string.
            String sParam = "" ;
            try {
                sParam = new String(event.getData(), "UTF-8") ;
            } catch (Exception e) {
                e.printStackTrace();
            }

            IHUtils.logWarn("IH_WearListenerService", "Received message from wearable : " + event.getPath() + " - " + sParam);
            sourceNodeId = event.getSourceNodeId();

            // Only three paths are handled, and any other path is logged above and then ignored.
            if ("/IH/speech-command".equals(event.getPath())) {
                // Handle voice command
                String sSpeechResult = IHUtils.normalizeAccents(sParam);
                // The result replaces sParam. A null result selects the nack path with an empty
                // payload, and otherwise the ack carries the returned text.
                sParam = VoiceRecoManager.runVoiceCommand(this, sSpeechResult, true);

                // Send back result via ACK
                final String sMsg = (sParam == null) ? "/IH/speech-command-nack" : "/IH/speech-command-ack";
                sendMessage(event.getSourceNodeId(), sMsg, sParam == null ? "" : sParam);

            } else if ("/IH/speech-command-go".equals(event.getPath())) {
                // Handle voice command once confirmed
                final String sSpeechResult = IHUtils.normalizeAccents(sParam) ;
                // The result of this call is not used, and the reply is always
                // "/IH/speech-command-ok" with an empty payload.
                VoiceRecoManager.runVoiceCommand(this, sSpeechResult, false) ;

                // Track voice command
                AnalyticsTracker.getInstance().trackVoiceCommand();

                // Send back result via ACK
                sendMessage(event.getSourceNodeId(), "/IH/speech-command-ok", "");
            } else if ("/IH/speech-command-updatecam".equals(event.getPath())) {
                requestCameraSnapshot(sParam) ;
            }
        } else {
            IHUtils.logErrorMessage("IH_WearListenerService", "Error : received wearable message but cannot connect to Google API Services");
        }
    }

    /**
     * Called from the refresh task's onPostExecute. The errors are only logged here.
     */
    public void onConnectorsRefreshed(ConnectorErrors cErrors) {
        if (cErrors != null)
            IHUtils.logDebug("IH_WearListenerService", "onRefreshIHMain() " + cErrors.size());
        else
            IHUtils.logDebug("IH_WearListenerService", "onRefreshIHMain()");

        // Set before the replay so the calls below are handled rather than postponed again.
        final List<MessageEvent> deferred ;
        // The queue is copied and cleared under the lock, and the replay runs outside it. That way
        // new messages aren't blocked while each replayed event may pause for a second.
        synchronized (pendingEvents) {
            ihMainReady = true ;
            deferred = new ArrayList<MessageEvent>(pendingEvents) ;
            pendingEvents.clear() ;
        }

        // Analyze defered events
        for (MessageEvent deferredEvent : deferred)
            this.onMessageReceived(deferredEvent);
    }

    // Update camera on wearable
    public void sendCameraUpdate(final String sParam) {
        // Replies to the last sender, so before any message has been handled the node id is null.
        sendMessage(sourceNodeId, "/IH/speech-command-cam", sParam) ;
        AnalyticsTracker.getInstance().trackViewCam();  // Don't forget to track this !
    }

    // Refresh IHMain by fetching it if needed and then launching connectons
    public void refreshIHMain() {
        IHUtils.logWarn("IH_WearListenerService", "refreshIHMain starting...");

        if (refreshTask != null)
            return ;

        refreshTask = new IHAsyncTask<Void, Void, ConnectorErrors>() {
            @Override
            protected ConnectorErrors doInBackground(Void... voids) {
                // IHMain is reloaded before the connectors, and the connector errors become the
                // result handed to onPostExecute.
                ihMain.performIHMainReload();
                return ihMain.performConnectorsReload();
            }

            @Override
            protected void onPostExecute(ConnectorErrors cErrors) {
                if (cErrors != null)
                    IHUtils.logDebug("IH_WearListenerService", "Calling onRefreshIHMain() with errors : " + cErrors.size());
                else
                    IHUtils.logDebug("IH_WearListenerService", "Calling onRefreshIHMain() null");

                onConnectorsRefreshed(cErrors);
                // This is cleared only after onConnectorsRefreshed returns, so a refreshIHMain
                // call made during the replay still returns early.
                refreshTask = null;
            }
        };
        refreshTask.launch();
    }

    @Override
    public void cameraImageInProgress(boolean inProgress) {
        // Don't care, send notification only when query is complete
    }

    @Override
    public void cameraImageDownloaded(boolean success) {
        // Nothing to do
    }

    @Override
    public void onRefreshedImage(Bitmap bitmap) {
        // Send new image to wearable through dataitem
        if (bitmap != null) {
            // The bitmap is scaled before encoding so that its longer side is at most 320.
            bitmap = scaleBitmap(bitmap) ;

            Asset image = convertToAsset(bitmap) ;

            // The item is stored at path "/image", with the PNG asset under the key "cameraImage".
            com.google.android.gms.wearable.PutDataMapRequest putDataMapRequest = com.google.android.gms.wearable.PutDataMapRequest.create("/image");
            putDataMapRequest.getDataMap().putAsset("cameraImage", image);
            PutDataRequest request = putDataMapRequest.asPutDataRequest();

            n.a.a(googleApiClient, request)
                    .setResultCallback(new ResultCallback<com.google.android.gms.wearable.DataApi.DataItemResult>() {
                        @Override
                        public void onResult(com.google.android.gms.wearable.DataApi.DataItemResult dataItemResult) {
                            // The callback only logs the outcome, and nothing is retried.
                            if (!dataItemResult.getStatus().isSuccess())
                                IHUtils.logDebug("IH_WearListenerService", "PROBLEM Data item set: " + dataItemResult.getDataItem().getUri());
                            else
                                IHUtils.logDebug("IH_WearListenerService", "Data item set: " + dataItemResult.getDataItem().getUri());
                        }
                    }) ;
        }

        // Clear reference to camera loader
        cameraLoader = null ;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create Google API Client
        IHUtils.logWarn("IH_WearListenerService", "Creating wear listener service");
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(n.f)
                .build();
        // connect() is asynchronous, which is why onMessageReceived checks isConnecting and
        // isConnected before handling a message.
        googleApiClient.connect();

        // Reference to IHMain
        ihMain = ((GalnoNoApplication)getApplicationContext()).getIhMain();

        // Ensure IHMain loaded and parsed
        final boolean needsNewConnectors = ihMain.shouldReloadIHMain() || ihMain.shouldReloadConnectors();
        // When a reload is needed, incoming messages wait in pendingEvents until
        // onConnectorsRefreshed runs.
        if (!needsNewConnectors)
            ihMainReady = true ;
        else {
            IHUtils.logDebug("IH_WearListenerService", "refreshIHMain requested");
            refreshIHMain();    // This occurs in non-UI thread, will fire onConnectorsRefreshed when done
        }
    }

    @Override
    public void onDestroy() {
        // The client connected in onCreate is released with the service.
        googleApiClient.disconnect();
        // The client is released before the base class tears the service down.
        super.onDestroy();
    }
}
