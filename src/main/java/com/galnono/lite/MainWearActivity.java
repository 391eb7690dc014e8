/*
 * Takes a spoken or shared text command on the watch and sends it as a UTF-8 message to a
 * connected node. The command comes from onCreate, either as ACTION_SEND text or through speech
 * recognition, and the result of recognition arrives in onActivityResult. Nodes are resolved
 * asynchronously in queryNodes, and NodesResultCallback receives the command. Replies from the
 * node arrive in onMessageReceived once onConnected has added the listener. The send, retry and
 * error layouts each arm a DelayedConfirmationView, and onTimerFinished and onTimerSelected
 * dispatch on which of them fired.
 */
package com.galnono.lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.wearable.view.DelayedConfirmationView;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class MainWearActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        MessageApi.MessageListener, DelayedConfirmationView.DelayedConfirmationListener {

    /**
     * Used only to recognise the speech result in onActivityResult.
     */
    private static final int SPEECH_REQUEST_CODE = 14391;
    private GoogleApiClient apiClient = null;
    /**
     * The latest command, whether recognized or shared; onTimerFinished resends it when the send
     * timer runs out.
     */
    String recognizedText = null;
    TextView textView;
    View sendLayout;
    View retryLayout;
    View errorLayout;
    View progressLayout;
    /**
     * Each timer belongs to one layout in showLayout, and the timer callbacks tell them apart by
     * identity.
     */
    DelayedConfirmationView sendTimerView;
    DelayedConfirmationView retryTimerView;
    DelayedConfirmationView closeTimerView;

    // Launch Wear voice recognition activity
    private void startSpeechRecognition() {
        // Free-form recognition with a prompt from resources; its result comes back through
        // onActivityResult with SPEECH_REQUEST_CODE.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(com.galnono.lite.R.string.ih_command));
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    // Shows only the given layout and arms its confirmation timer
    void showLayout(View layout) {
        if (sendLayout == null) {
            // The watch layout isn't inflated yet: MainLayoutListener shows the progress layout
            return;
        }
        // At most one of the four layouts stays visible, and any other view hides all four. For
        // example, showLayout(retryLayout) hides the send, error and progress layouts and starts
        // only retryTimerView.
        sendLayout.setVisibility(layout == sendLayout ? View.VISIBLE : View.GONE);
        retryLayout.setVisibility(layout == retryLayout ? View.VISIBLE : View.GONE);
        errorLayout.setVisibility(layout == errorLayout ? View.VISIBLE : View.GONE);
        progressLayout.setVisibility(layout == progressLayout ? View.VISIBLE : View.GONE);
        if (layout == sendLayout) {
            // The listener is set again each time, because both timer callbacks clear it before
            // acting.
            sendTimerView.start();
            sendTimerView.setListener(this);
        }
        if (layout == retryLayout) {
            retryTimerView.start();
            retryTimerView.setListener(this);
        }
        if (layout == errorLayout) {
            closeTimerView.start();
            closeTimerView.setListener(this);
        }
    }

    /**
     * The message is always logged, but it only reaches the screen once textView has been
     * inflated.
     */
    void showError(String message) {
        Log.e("IH_MainWearActivity", message);
        if (textView != null) {
            textView.setText(message);
        }
    }

    private void startCameraActivity(String nodeId, String cameraId) {
        Log.d("IH_MainWearActivity", "Starting camera activity...");

        Intent intent = new Intent(this, CameraWearActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("camera_id", cameraId);
        bundle.putString("node_id", nodeId);
        intent.putExtras(bundle);
        startActivity(intent);

        // Automatically close current activity after starting camera activity
        finish();
    }

    /*
     * Send message via message API
     */
    final void sendMessage(String nodeId, String commandType, String command) {
        // Sends the command as UTF-8 bytes; MessageSentCallback gets the result. Any exception is
        // printed and swallowed, so callers learn nothing of a failure.
        try {
            Wearable.MessageApi.sendMessage(apiClient, nodeId, commandType, command.getBytes("UTF-8"))
                    .setResultCallback(new MessageSentCallback(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Resolve the node = the connected device to send the message to
     */
    private void queryNodes(final String message, final boolean showCancel) {
        // Resolution is asynchronous; NodesResultCallback receives the message and the flag. The
        // flag is true from onCreate and onActivityResult and false from the send timer.
        PendingResult results = Wearable.NodeApi.getConnectedNodes(apiClient);

        results.setResultCallback(new NodesResultCallback
                (this, showCancel, message));
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Both connection problems go through showError, so they are logged and shown when
        // possible.
        showError("GooglePlayServices connection suspended");
    }


    @Override
    public void onConnectionFailed(ConnectionResult result) {
        showError("Could not connect to GooglePlayServices");
    }

    /* Listen to messages from the mobile */
    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        // If decoding throws, this initial value is what gets logged and handed on.
        String jsonData = "";

        try {
            jsonData = new String(messageEvent.getData(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("IH_MainWearActivity", "Received message from wearable : " + messageEvent.getPath() + " - " + jsonData);

        final String finalJsonData = jsonData;
        // Handling is posted to the UI thread so the runnable can change views.
        runOnUiThread(new MessageReceivedRunnable(this, messageEvent, finalJsonData));
    }

    //* Connect to mobile device event *//
    @Override
    public void onConnected(Bundle bundle) {
        if (Log.isLoggable("IH_MainWearActivity", Log.DEBUG)) {
            Log.d("IH_MainWearActivity", "Connected to Google Api Service");
        }
        // The listener needs a connected client and is removed again in onStop.
        Wearable.MessageApi.addListener(apiClient, this);

        Log.d("IH_MainWearActivity", "Added MessageAPI Listener");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only speech results are handled here; a non-OK speech result, such as a cancelled one,
        // takes the error path, and other request codes go straight to super.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            if (results != null && results.size() > 0) {
                // Recognizer results are ordered with the most likely match first, so only that
                // one is used.
                String spokenText = results.get(0);
                recognizedText = spokenText;
                textView.setText(spokenText);

                // Show progress
                showLayout(progressLayout);

                // Send message
                queryNodes(spokenText, true);
            } else {
                textView.setText("Error");
                showLayout(errorLayout);
                // The activity finishes right after the error layout is shown, without waiting for
                // closeTimerView.
                finish();
            }
        } else {
            if (requestCode == SPEECH_REQUEST_CODE) {
                textView.setText("Error");
                showLayout(errorLayout);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is built before the layout is set, but it is only connected later, in
        // onStart.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();

        setContentView(com.galnono.lite.R.layout.activity_main_wear);

        // Setup of the activity

        final WatchViewStub stub = (WatchViewStub) findViewById(com.galnono.lite.R.id.watch_view_stub);
        // Until the stub inflates, the view fields stay null and showLayout returns early.
        stub.setOnLayoutInflatedListener(new MainLayoutListener(this));

        // Grab the text typed, or started the app

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getStringExtra(Intent.EXTRA_TEXT);

        // If not typed (from the phone app), start speech recognition

        if (!Intent.ACTION_SEND.equals(action) || type == null) {
            // Speech recognition starts unless the launch is ACTION_SEND with non-null EXTRA_TEXT;
            // a normal launch therefore always asks for speech.
            startSpeechRecognition();
        } else {
            // Shared text skips recognition and is sent as the command at once.
            recognizedText = type;
            queryNodes(recognizedText, true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects only if not yet connected, and registers the callbacks that onStop removes.
        if (apiClient != null && !apiClient.isConnected()) {
            apiClient.registerConnectionCallbacks(this);
            apiClient.registerConnectionFailedListener(this);
            apiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        if (apiClient != null && apiClient.isConnected()) {
            // The message listener is removed while the client is still connected, then the client
            // is disconnected.
            Wearable.MessageApi.removeListener(apiClient, this);
            apiClient.unregisterConnectionCallbacks(this);
            apiClient.unregisterConnectionFailedListener(this);
            apiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Handles all behaviour after the delayed confirmation's timer is
     * finished.
     */
    @Override
    public void onTimerFinished(View view) {
        ((DelayedConfirmationView) view).setListener(null);
        // The listener is cleared first, so each armed timer acts only once. When the send timer
        // runs out, the command is resent with the flag false; the retry timer reopens speech
        // recognition; the close timer finishes the activity.
        if (view == sendTimerView) {
            // Send notification
            queryNodes(recognizedText, false);
        } else if (view == retryTimerView) {
            //Start the voice recog activity again
            startSpeechRecognition();
        } else if (view == closeTimerView) {
            //Close the activity
            finish();
        }

    }

    /**
     * Handles all behaviour after the delayed confirmation's button is
     * selected.
     */
    @Override
    public void onTimerSelected(View view) {
        // A tap reverses what the timer would do. Tapping send cancels and shows the retry layout,
        // tapping close restarts speech, and tapping retry finishes the activity.
        view.setPressed(true);
        ((DelayedConfirmationView) view).setListener(null);
        if (view == sendTimerView) {
            Log.w("IH_MainWearActivity", "Action cancelled by user");
            showLayout(retryLayout);
        }
        if (view == closeTimerView) {
            startSpeechRecognition();
        }
        if (view == retryTimerView) {
            finish();
        }
    }
}
