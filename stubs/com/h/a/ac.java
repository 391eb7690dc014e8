/* Stand-in for the image loader's target (Picasso's Target under shortened names). */
package com.h.a;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface ac {
    void onBitmapLoaded(Bitmap bitmap, t.d_2 from);

    void onBitmapFailed(Drawable errorDrawable);

    void onPrepareLoad(Drawable placeHolderDrawable);
}
