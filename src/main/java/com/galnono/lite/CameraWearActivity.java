/*
 * Lets the watch show a camera image that the paired device sends back, for a camera id and node
 * id handed over in the launch extras. onCreate builds the Play services client and reads the ids.
 * onStart connects, and onConnected registers this activity as a DataApi listener and then sends
 * the update request. Changed "/image" data items are decoded in onDataChanged through
 * getBitmapFromAsset, and the bitmap is handed to CameraImageUpdater on the UI thread. onStop
 * removes the listener and disconnects.
 */
package com.galnono.lite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class CameraWearActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener {

    /**
     * Both ids are filled once in onCreate from the intent extras and read by requestCameraUpdate
     * each time the client connects.
     */
    private String cameraId;
    private String nodeId;
    ImageView imageView;
    TextView textView;
    /**
     * Null until onCreate builds it; onStart connects it and onStop disconnects it, so the null
     * checks there guard calls made before creation.
     */
    private GoogleApiClient apiClient = null;

    /**
     * Asks the node for a fresh image by sending the camera id as the payload on the update path;
     * called from onConnected, so it runs again after every reconnect.
     */
    final void requestCameraUpdate() {
        sendMessage(nodeId, "/IH/speech-command-updatecam", cameraId);
    }

    private void sendMessage(String nodeId, String commandType, String command) {
        try {
            // The command is sent as UTF-8 bytes, and the send result goes to
            // CameraMessageCallback. Any exception, including a null command failing in getBytes,
            // is printed and swallowed, so there is no retry.
            Wearable.MessageApi.sendMessage(apiClient, nodeId, commandType, command.getBytes("UTF-8")).setResultCallback(new CameraMessageCallback(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts {@link Bitmap} data from the
     * {@link Asset}
     */
    public Bitmap getBitmapFromAsset(Asset asset) {
        // A null asset is rejected before the client is touched.
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }

        // Blocks the calling thread for up to 15000 ms (15 s); if no connection is made, null is
        // returned, so callers must accept a null bitmap.
        ConnectionResult result =
                apiClient.blockingConnect(15000, TimeUnit.MILLISECONDS);
        if (!result.isSuccess()) {
            return null;
        }

        // convert asset into a file descriptor and block until it's ready
        InputStream assetInputStream = Wearable.DataApi.getFdForAsset(
                apiClient, asset).await().getInputStream();

        if (assetInputStream == null) {
            Log.w("IH_CameraWearActivity", "Requested an unknown Asset.");
            return null;
        }
        // decode the stream into a bitmap
        try {
            // decodeStream yields null for data it cannot decode; the finally block closes the
            // stream whether decoding returns or throws.
            return BitmapFactory.decodeStream(assetInputStream);
        } finally {
            IOUtils.closeQuietly(assetInputStream);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e("IH_CameraWearActivity", "GooglePlayServices connection suspended");
    }


    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e("IH_CameraWearActivity", "Could not connect to GooglePlayServices");
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        for (DataEvent event : dataEvents) {
            Log.d("IH_CameraWearActivity", "Data changed on " + event.getDataItem().getUri().toString());
            // Only events with type code 1 are processed; all other events are only logged.
            if (event.getType() == 1) {
                DataItem dataItem = event.getDataItem();
                // The path must equal "/image" exactly; other data items are ignored.
                if (dataItem.getUri().getPath().equals("/image")) {
                    DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
                    Asset cameraImage = dataMap.getAsset("cameraImage");

                    // The decode blocks this listener's thread, not the UI thread. The possibly
                    // null bitmap is then posted with runOnUiThread, because views may only be
                    // changed there.
                    final Bitmap loadedImage = getBitmapFromAsset(cameraImage);
                    runOnUiThread(new CameraImageUpdater(this, loadedImage));
                }
            }
        }

    }

    @Override
    public void onConnected(Bundle bundle) {

        if (Log.isLoggable("IH_CameraWearActivity", Log.DEBUG)) {
            Log.d("IH_CameraWearActivity", "Connected to Google Api Service");
        }
        // The listener can only be added on a connected client, so images are delivered only
        // between here and onStop.
        Wearable.DataApi.addListener(apiClient, this);

        Log.d("IH_CameraWearActivity", "Added DataAPI Listener");

        // The request is sent after the listener is registered, so a reply that arrives quickly
        // still reaches onDataChanged.
        requestCameraUpdate();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_wear);

        // Only built here; connecting is left to onStart so it follows the visible lifecycle.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // These keys must match the ones MainWearActivity puts in the launch bundle.
        cameraId = extras.getString("camera_id");
        nodeId = extras.getString("node_id");

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // imageView and textView stay null until the stub inflates and CameraLayoutListener runs.
        stub.setOnLayoutInflatedListener(new CameraLayoutListener(this));

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Callbacks are registered on every start and unregistered in onStop, so registrations do
        // not pile up across restarts.
        if (apiClient != null && !apiClient.isConnected()) {
            apiClient.registerConnectionCallbacks(this);
            apiClient.registerConnectionFailedListener(this);
            apiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        // The data listener is removed before disconnecting, because removal needs the client that
        // is still connected.
        if (apiClient != null && apiClient.isConnected()) {
            Wearable.DataApi.removeListener(apiClient, this);
            apiClient.unregisterConnectionCallbacks(this);
            apiClient.unregisterConnectionFailedListener(this);
            apiClient.disconnect();
        }
        super.onStop();
    }

}
