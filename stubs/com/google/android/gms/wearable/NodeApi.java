// Stand-in for Play services' wearable NodeApi: lists the nodes connected to this device.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.util.List;

public interface NodeApi {

    interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }

    /** Get the connected nodes. */
    PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client);
}
