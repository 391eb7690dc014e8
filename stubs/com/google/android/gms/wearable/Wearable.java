// Stand-in for Play services' Wearable entry point. There is no Wearable host here and an API
// client never connects, so every call finishes at once as "not connected": listeners are not
// registered, messages reach no node, no node is listed and no asset can be read.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public final class Wearable {
    /** Status code of a call made through a client that is not connected. */
    static final Status NOT_CONNECTED = new Status(17);

    public static final Api API = new Api("Wearable.API");

    public static final DataApi DataApi = new DataApi() {
        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
            return new PendingResult<Status>(NOT_CONNECTED);
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
            return new PendingResult<Status>(NOT_CONNECTED);
        }

        @Override
        public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
            return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult() {
                @Override
                public InputStream getInputStream() {
                    return null;
                }

                @Override
                public Status getStatus() {
                    return NOT_CONNECTED;
                }
            });
        }
    };

    public static final MessageApi MessageApi = new MessageApi() {
        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
            return new PendingResult<Status>(NOT_CONNECTED);
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
            return new PendingResult<Status>(NOT_CONNECTED);
        }

        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path,
                byte[] data) {
            return new PendingResult<SendMessageResult>(new SendMessageResult() {
                @Override
                public Status getStatus() {
                    return NOT_CONNECTED;
                }
            });
        }
    };

    public static final NodeApi NodeApi = new NodeApi() {
        @Override
        public PendingResult<GetConnectedNodesResult> a(GoogleApiClient client) {
            return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return Collections.emptyList();
                }

                @Override
                public Status getStatus() {
                    return NOT_CONNECTED;
                }
            });
        }
    };

    private Wearable() {
    }
}
