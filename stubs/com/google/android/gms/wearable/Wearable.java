// Stand-in for Play services' Wearable entry point, as the watch's screens call it: the watch
// node of the in-process Wearable network (WearableNetwork). Through a connected client, messages
// reach the phone node, the phone is the one connected node, the watch's listeners are added and
// the assets of data items are read; through a client that isn't connected every call fails.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public final class Wearable {
    /** Status code of a call made through a client that is not connected. */
    static final Status NOT_CONNECTED = new Status(17);

    public static final Api API = new Api("Wearable.API");

    /**
     * Results here check the client each time their status or stream is read, so disconnecting
     * after a call changes what that call reports, while a Play services result stays fixed once
     * the call completes.
     */
    private static Status listening(GoogleApiClient client) {
        return client.isConnected() ? WearableNetwork.SENT : NOT_CONNECTED;
    }

    public static final DataApi DataApi = new DataApi() {
        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
            WearableNetwork.listen(listener, client.isConnected());
            return new PendingResult<Status>(listening(client));
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
            WearableNetwork.listen(listener, false);
            return new PendingResult<Status>(listening(client));
        }

        @Override
        public PendingResult<GetFdForAssetResult> getFdForAsset(final GoogleApiClient client, final Asset asset) {
            return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult() {
                @Override
                public InputStream getInputStream() {
                    return client.isConnected() ? new ByteArrayInputStream(asset.data()) : null;
                }

                @Override
                public Status getStatus() {
                    return listening(client);
                }
            });
        }
    };

    public static final MessageApi MessageApi = new MessageApi() {
        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
            WearableNetwork.listen(listener, client.isConnected());
            return new PendingResult<Status>(listening(client));
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
            WearableNetwork.listen(listener, false);
            return new PendingResult<Status>(listening(client));
        }

        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path,
                byte[] data) {
            // Only the id PHONE_NODE can be reached; any other id gets TARGET_NODE_NOT_CONNECTED
            // without sending, where Play services delivers to whichever connected node has that
            // id.
            final Status status = !client.isConnected() ? NOT_CONNECTED
                    : WearableNetwork.PHONE_NODE.equals(nodeId) ? WearableNetwork.toPhone(client.getContext(), path, data)
                    : WearableNetwork.TARGET_NODE_NOT_CONNECTED;
            return new PendingResult<SendMessageResult>(new SendMessageResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }
    };

    public static final NodeApi NodeApi = new NodeApi() {
        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(final GoogleApiClient client) {
            return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return client.isConnected() ? Collections.singletonList(WearableNetwork.node(WearableNetwork.PHONE_NODE))
                            : Collections.<Node>emptyList();
                }

                @Override
                public Status getStatus() {
                    return listening(client);
                }
            });
        }
    };

    private Wearable() {
    }
}
