/* Stand-in for the image loader's memory policy (Picasso's MemoryPolicy under shortened names). */
package com.h.a;

public enum p {
    NO_CACHE,
    NO_STORE
}
