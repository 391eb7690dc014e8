package com.galnono.lite;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;

import java.util.List;

/**
 * Sends the voice command to the phone once its node is known: first as a test
 * ("/IH/speech-command", the phone answers what it would do and the user may still cancel), then,
 * once confirmed, to be run ("/IH/speech-command-go").
 */
final class NodesResultCallback implements ResultCallback<NodeApi.GetConnectedNodesResult> {

    /** The phone node the last command went to; its replies come from it. */
    static String lastNodeId = null;

    private final MainWearActivity host;
    private final boolean test;
    private final String command;

    /**
     * @param test true to send the command as a test, whose answer the user can cancel
     */
    NodesResultCallback(MainWearActivity host, boolean test, String command) {
        this.host = host;
        this.test = test;
        this.command = command;
    }

    @Override
    public void onResult(NodeApi.GetConnectedNodesResult result) {
        List<Node> nodes = result.getNodes();
        if (nodes == null || nodes.isEmpty()) {
            host.showError("No phone connected");
            host.showLayout(host.errorLayout);
            return;
        }
        lastNodeId = nodes.get(0).getId();
        host.showLayout(host.progressLayout);
        host.sendMessage(lastNodeId, test ? "/IH/speech-command" : "/IH/speech-command-go", command);
    }
}
