// Stand-in for the obfuscated Play services Wearable entry point (the phone side). The API client
// never connects here, so a data item is never stored and a message reaches no node.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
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

        /** Put a data item; the result carries the item that was asked for. */
        public static PendingResult<d_2.a_2> a(com.google.android.gms.common.api.f client, PutDataRequest request) {
            return new PendingResult<d_2.a_2>(new d_2.a_2(Wearable.NOT_CONNECTED, request.toDataItem()));
        }
    }

    /** Messages. */
    public static final class c {
        private c() {
        }

        /** Send a message to a node. */
        public static PendingResult<MessageApi.SendMessageResult> a(com.google.android.gms.common.api.f client,
                String nodeId, String path, byte[] data) {
            return new PendingResult<MessageApi.SendMessageResult>(new MessageApi.SendMessageResult() {
                @Override
                public Status getStatus() {
                    return Wearable.NOT_CONNECTED;
                }
            });
        }
    }
}
