// Stand-in for Play services' wearable MessageApi: send and receive messages between nodes.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface MessageApi {

    interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    /**
     * Empty here; Play services' SendMessageResult also has getRequestId().
     */
    interface SendMessageResult extends Result {
    }

    PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener);

    PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener);

    PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data);
}
