package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevCamera;
import org.apache.http.client.methods.HttpGet;

import java.util.HashMap;

/**
 * Interface to implement to provide camera snapshots and streams.
 */
public interface ICameraHandler extends IHConnectorInterface {

    /**
     * @param dev Camera device.
     * @return True if the camera can give snapshots.
     */
    boolean getCameraSnapshotCapability(DevCamera dev);

    /**
     * @param dev Camera device.
     * @return Request fetching one snapshot, or null if none.
     */
    HttpGet getCameraSnapshotURL(DevCamera dev);

    /**
     * @param dev Camera device.
     * @return True if the camera can give a video stream.
     */
    boolean getCameraStreamCapability(DevCamera dev);

    /**
     * @param dev Camera device.
     * @return URL of the camera stream, or null if none.
     */
    String getCameraURL(DevCamera dev);

    /**
     * @param dev Camera device.
     * @return Extra HTTP headers for the snapshot request, or null if none.
     */
    HashMap<String, String> getCameraSnapshotHeaders(DevCamera dev);
}
