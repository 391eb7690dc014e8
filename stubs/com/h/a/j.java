/*
 * Stand-in for the image loader's downloader (Picasso's Downloader under shortened names); the
 * response and its exception are the real Picasso ones.
 */
package com.h.a;

import android.net.Uri;

import com.squareup.picasso.Downloader;

import java.io.IOException;
import java.io.InputStream;

public interface j {

    /** Loads the image at the URI (networkPolicy as Picasso's NetworkPolicy flags). */
    a_2 a(Uri uri, int networkPolicy) throws IOException;

    class a_2 extends Downloader.Response {
        public a_2(InputStream stream, boolean loadedFromCache, long contentLength) {
            super(stream, loadedFromCache, contentLength);
        }
    }

    class b_2 extends Downloader.ResponseException {
        public b_2(String message, int networkPolicy, int responseCode) {
            super(message, networkPolicy, responseCode);
        }
    }
}
