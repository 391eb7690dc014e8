/* Stand-in for the image loader's callback (Picasso's Callback under shortened names). */
package com.h.a;

public interface e {
    void onSuccess();

    void onError();
}
