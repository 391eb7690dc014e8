/*
 * Stand-in for the image loader's request builder (Picasso's RequestCreator under shortened names;
 * the code never names this class): hands every call on to the real RequestCreator.
 */
package com.h.a;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.RequestCreator;

public class RequestBuilder {

    private final RequestCreator creator;

    RequestBuilder(RequestCreator creator) {
        this.creator = creator;
    }

    /** resize: one of the two may be 0 to keep the aspect ratio. */
    public RequestBuilder a(int width, int height) {
        creator.resize(width, height);
        return this;
    }

    /** fit: resize to the target ImageView. */
    public RequestBuilder a() {
        creator.fit();
        return this;
    }

    /** centerInside. */
    public RequestBuilder c() {
        creator.centerInside();
        return this;
    }

    /** noFade. */
    public RequestBuilder d() {
        creator.noFade();
        return this;
    }

    /** placeholder. */
    public RequestBuilder a(Drawable placeholder) {
        creator.placeholder(placeholder);
        return this;
    }

    /** memoryPolicy. */
    public RequestBuilder a(p policy, p... more) {
        MemoryPolicy[] rest = new MemoryPolicy[more.length];
        for (int i = 0; i < more.length; i++) {
            rest[i] = MemoryPolicy.valueOf(more[i].name());
        }
        creator.memoryPolicy(MemoryPolicy.valueOf(policy.name()), rest);
        return this;
    }

    /** into(ImageView). */
    public void a(ImageView view) {
        creator.into(view);
    }

    /** into(ImageView, Callback). */
    public void a(ImageView view, final e callback) {
        creator.into(view, new Callback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }

    /** into(Target). */
    public void a(ac target) {
        creator.into(t.target(target));
    }
}
