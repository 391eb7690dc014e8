package com.galnono.common.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.galnono.common.IHUtils;

import java.io.IOException;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {

    private static final String TAG = "IH_BitmapUtils";

    /**
     * Turns a bitmap decoded from a photo the way the photo's EXIF orientation says.
     *
     * @param path   the image file the bitmap was decoded from
     * @param bitmap the decoded bitmap (may be null)
     * @return the upright bitmap: the given one when nothing is to be done or the file has no
     * readable orientation, else a new one
     */
    public static Bitmap adjustForFile(String path, Bitmap bitmap) {
        if (bitmap == null || path == null) {
            return bitmap;
        }
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            IHUtils.logWarnWithError(TAG, "Could not read EXIF of " + path, e);
            return bitmap;
        }

        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }

        try {
            Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (turned != bitmap) {
                bitmap.recycle();
            }
            return turned;
        } catch (OutOfMemoryError e) {
            IHUtils.logErrorMessage(TAG, "Not enough memory to turn " + path);
            return bitmap;
        }
    }
}
