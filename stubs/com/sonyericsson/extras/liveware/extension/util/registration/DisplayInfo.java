// Stand-in for the Sony SmartWatch extension utils (DisplayInfo): one display of a watch.
package com.sonyericsson.extras.liveware.extension.util.registration;

public class DisplayInfo {

    final int mWidth;
    final int mHeight;

    public DisplayInfo(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public boolean sizeEquals(int width, int height) {
        return mWidth == width && mHeight == height;
    }
}
