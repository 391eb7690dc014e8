package com.galnono.common.camera;

import android.graphics.Bitmap;

/**
 * Listener of camera snapshot downloads.
 */
public interface CameraImageListener {

    /**
     * Called when a download ends.
     * @param success True if an image was received.
     */
    void cameraImageDownloaded(boolean success);

    /**
     * Called when a download starts or stops.
     * @param inProgress True while downloading.
     */
    void cameraImageInProgress(boolean inProgress);

    /**
     * Called with the new image.
     * @param bitmap Downloaded image, or null if the download failed.
     */
    void onRefreshedImage(Bitmap bitmap);
}
