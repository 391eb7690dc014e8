// Stand-in for the Sony SmartWatch extension utils (ExtensionUtils): resource URIs to hand to the host.
package com.sonyericsson.extras.liveware.extension.util;

import android.content.ContentResolver;
import android.content.Context;

public final class ExtensionUtils {

    private ExtensionUtils() {
    }

    /** The android.resource:// URI of one of the extension's own resources. */
    public static String getUriString(Context context, int resourceId) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resourceId;
    }
}
