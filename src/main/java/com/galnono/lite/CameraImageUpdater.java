package com.galnono.lite;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Shows a camera image received from the phone, on the UI thread; null (the image could not be
 * read) is told in the text.
 */
final class CameraImageUpdater implements Runnable {

    private final CameraWearActivity host;
    private final Bitmap image;

    CameraImageUpdater(CameraWearActivity host, Bitmap image) {
        this.host = host;
        this.image = image;
    }

    @Override
    public void run() {
        if (host.imageView == null) {
            return;
        }
        if (image != null) {
            host.imageView.setImageBitmap(image);
            host.textView.setVisibility(View.GONE);
        } else {
            host.textView.setText("Could not read the camera image");
            host.textView.setVisibility(View.VISIBLE);
        }
    }
}
