/*
 * Stand-in for the image loader (Picasso under shortened names): hands every call on to the real
 * com.squareup.picasso 2.5.2.
 */
package com.h.a;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class t {

    /** Where a loaded image came from (Picasso.LoadedFrom). */
    public enum d_2 {
        MEMORY,
        DISK,
        NETWORK
    }

    /**
     * Picasso keeps targets only weakly: each ac keeps one adapter, alive as long as the ac is, so
     * that a later call can cancel the same request.
     */
    private static final Map<ac, Target> TARGETS = new WeakHashMap<>();

    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    /** The shared loader (Picasso.with). */
    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    /** A loader that fetches network images through the given downloader (Picasso.Builder). */
    public static class a_2 {
        private final Picasso.Builder builder;

        public a_2(Context context) {
            builder = new Picasso.Builder(context);
        }

        public a_2 a(final j downloader) {
            builder.downloader(new Downloader() {
                @Override
                public Response load(Uri uri, int networkPolicy) throws IOException {
                    return downloader.a(uri, networkPolicy);
                }

                @Override
                public void shutdown() {
                }
            });
            return this;
        }

        public t a() {
            return new t(builder.build());
        }
    }

    /** Starts a request for a URL, file path or content URI given as text. */
    public RequestBuilder a(String path) {
        return new RequestBuilder(picasso.load(path));
    }

    public RequestBuilder a(Uri uri) {
        return new RequestBuilder(picasso.load(uri));
    }

    /** Starts a request for a drawable resource. */
    public RequestBuilder a(int resourceId) {
        return new RequestBuilder(picasso.load(resourceId));
    }

    /** Cancels the pending request for the target. */
    public void a(ac target) {
        picasso.cancelRequest(target(target));
    }

    /** Request with the real Picasso API, for callers that use it directly. */
    public RequestCreator load(Uri uri) {
        return picasso.load(uri);
    }

    static Target target(ac target) {
        synchronized (TARGETS) {
            Target adapter = TARGETS.get(target);
            if (adapter == null) {
                adapter = new TargetAdapter(target);
                TARGETS.put(target, adapter);
            }
            return adapter;
        }
    }

    private static final class TargetAdapter implements Target {
        private final WeakReference<ac> ref;

        TargetAdapter(ac target) {
            ref = new WeakReference<>(target);
        }

        @Override
        public void onBitmapLoaded(android.graphics.Bitmap bitmap, Picasso.LoadedFrom from) {
            ac target = ref.get();
            if (target != null) {
                target.onBitmapLoaded(bitmap, d_2.valueOf(from.name()));
            }
        }

        @Override
        public void onBitmapFailed(android.graphics.drawable.Drawable errorDrawable) {
            ac target = ref.get();
            if (target != null) {
                target.onBitmapFailed(errorDrawable);
            }
        }

        @Override
        public void onPrepareLoad(android.graphics.drawable.Drawable placeHolderDrawable) {
            ac target = ref.get();
            if (target != null) {
                target.onPrepareLoad(placeHolderDrawable);
            }
        }
    }
}
