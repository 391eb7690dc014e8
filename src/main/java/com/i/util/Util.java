package com.i.util;

/**
 * General utilities.
 */
public final class Util {

    // Class can't be instantiated.
    private Util() {
        // Throwing here also blocks creation through reflection, not just through ordinary calls.
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

}
