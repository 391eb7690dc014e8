// Stand-in for the obfuscated Play services Wearable entry point, as the phone calls it: the
// phone node of the in-process Wearable network (WearableNetwork). Through a connected client,
// data items and messages reach the watch node.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class n {
    /** The Wearable API token. */
    public static final Api f = Wearable.API;

    private n() {
    }

    /** Data items. */
    public static final class a {
        private a() {
        }

        /** Put a data item; the result carries the item that was stored. */
        public static PendingResult<DataApi.DataItemResult> a(GoogleApiClient client, PutDataRequest request) {
            if (!client.isConnected()) {
                return new PendingResult<DataApi.DataItemResult>(new DataApi.DataItemResult(Wearable.NOT_CONNECTED, request.toDataItem()));
            }
            return new PendingResult<DataApi.DataItemResult>(new DataApi.DataItemResult(WearableNetwork.SENT, WearableNetwork.putData(request)));
        }
    }

    /** Messages. */
    public static final class c {
        private c() {
        }

        /** Send a message to a node. */
        public static PendingResult<MessageApi.SendMessageResult> a(GoogleApiClient client,
                String nodeId, String path, byte[] data) {
            final Status status = !client.isConnected() ? Wearable.NOT_CONNECTED
                    : WearableNetwork.WATCH_NODE.equals(nodeId) ? WearableNetwork.toWatch(path, data)
                    : WearableNetwork.TARGET_NODE_NOT_CONNECTED;
            return new PendingResult<MessageApi.SendMessageResult>(new MessageApi.SendMessageResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }
    }
}
