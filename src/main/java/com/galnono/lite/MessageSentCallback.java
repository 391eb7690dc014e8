package com.galnono.lite;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;

/**
 * Result of sending the voice command to the phone: a command that could not be sent shows the
 * error layout; otherwise the phone's reply is awaited.
 */
final class MessageSentCallback implements ResultCallback<MessageApi.SendMessageResult> {

    private final MainWearActivity host;

    MessageSentCallback(MainWearActivity host) {
        this.host = host;
    }

    @Override
    public void onResult(MessageApi.SendMessageResult result) {
        if (!result.getStatus().isSuccess()) {
            host.showError("Could not send the command to the phone");
            host.showLayout(host.errorLayout);
        }
    }
}
