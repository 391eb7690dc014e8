package com.galnono.lite;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;

/**
 * Result of asking the phone for a camera image: a request that could not be sent is told in
 * the text.
 */
final class CameraMessageCallback implements ResultCallback<MessageApi.SendMessageResult> {

    private final CameraWearActivity host;

    CameraMessageCallback(CameraWearActivity host) {
        this.host = host;
    }

    @Override
    public void onResult(MessageApi.SendMessageResult result) {
        if (!result.getStatus().isSuccess() && host.textView != null) {
            host.textView.setText("Could not reach the phone");
        }
    }
}
