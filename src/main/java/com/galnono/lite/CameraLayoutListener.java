package com.galnono.lite;

import android.support.wearable.view.WatchViewStub;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Binds the views of the camera screen once the watch layout (round or square) is inflated.
 */
final class CameraLayoutListener implements WatchViewStub.OnLayoutInflatedListener {

    private final CameraWearActivity host;

    CameraLayoutListener(CameraWearActivity host) {
        this.host = host;
    }

    @Override
    public void onLayoutInflated(WatchViewStub stub) {
        host.imageView = (ImageView) stub.findViewById(R.id.imageView);
        host.textView = (TextView) stub.findViewById(R.id.textView);
    }
}
