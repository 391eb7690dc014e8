// Stand-in for com.image.loader.ImageLoader (an image loading helper): each call is handed on
// to Picasso 2.5.2, which fetches, caches, resizes and shows the image.
package com.image.loader;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ImageLoader {

    private final Picasso mPicasso;
    private RequestCreator mRequest;

    private ImageLoader(Picasso picasso) {
        mPicasso = picasso;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(Picasso.with(context));
    }

    public ImageLoader load(String path) {
        mRequest = mPicasso.load(path);
        return this;
    }

    // A zero width or height keeps the aspect ratio.
    public ImageLoader resize(int width, int height) {
        mRequest.resize(width, height);
        return this;
    }

    public void into(ImageView target) {
        mRequest.into(target);
    }
}
