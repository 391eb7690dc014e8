package com.galnono.lite;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;

/**
 * Reply of the phone to the voice command, on the UI thread. "-ack" carries what the command will
 * do: it is shown with the send timer (a tap cancels). "-nack" means the command was not
 * understood: retry timer. "-ok" means it ran: close timer. "-cam" carries the id of the camera
 * to show, which the camera screen takes over.
 */
final class MessageReceivedRunnable implements Runnable {

    private final MainWearActivity host;
    private final MessageEvent event;
    private final String data;

    MessageReceivedRunnable(MainWearActivity host, MessageEvent event, String data) {
        this.host = host;
        this.event = event;
        this.data = data;
    }

    @Override
    public void run() {
        String path = event.getPath();
        if ("/IH/speech-command-ack".equals(path)) {
            host.textView.setText(data);
            host.showLayout(host.sendLayout);
        } else if ("/IH/speech-command-nack".equals(path)) {
            host.showError("Command not understood");
            host.showLayout(host.retryLayout);
        } else if ("/IH/speech-command-ok".equals(path)) {
            host.showLayout(host.errorLayout);
        } else if ("/IH/speech-command-cam".equals(path)) {
            Intent intent = new Intent(host, CameraWearActivity.class);
            intent.putExtra("camera_id", data);
            intent.putExtra("node_id", NodesResultCallback.lastNodeId);
            host.startActivity(intent);
            host.finish();
        }
    }
}
