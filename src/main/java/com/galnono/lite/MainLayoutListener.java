/*
 * Fills the host activity's view fields from whichever watch layout the stub inflated, so the
 * host's other code can reach these views only after this callback has run. Text recognized before
 * inflation is applied here, and the progress layout is passed to showLayout as the starting
 * state.
 */
package com.galnono.lite;

import android.support.wearable.view.DelayedConfirmationView;
import android.support.wearable.view.WatchViewStub;
import android.widget.TextView;

/**
 * Binds the views of the voice command screen once the watch layout (round or square) is
 * inflated, then shows the progress layout.
 */
final class MainLayoutListener implements WatchViewStub.OnLayoutInflatedListener {

    private final MainWearActivity host;

    MainLayoutListener(MainWearActivity host) {
        this.host = host;
    }

    @Override
    public void onLayoutInflated(WatchViewStub stub) {
        host.textView = (TextView) stub.findViewById(R.id.textView);
        host.sendLayout = stub.findViewById(R.id.send_layout);
        host.retryLayout = stub.findViewById(R.id.retry_layout);
        host.errorLayout = stub.findViewById(R.id.error_layout);
        host.progressLayout = stub.findViewById(R.id.progress_layout);
        host.sendTimerView = (DelayedConfirmationView) stub.findViewById(R.id.send_timer);
        host.retryTimerView = (DelayedConfirmationView) stub.findViewById(R.id.retry_timer);
        host.closeTimerView = (DelayedConfirmationView) stub.findViewById(R.id.close_timer);
        // Text recognized before the layout existed was kept in recognizedText and is applied only
        // now that textView is bound.
        if (host.recognizedText != null) {
            host.textView.setText(host.recognizedText);
        }
        host.showLayout(host.progressLayout);
    }
}
