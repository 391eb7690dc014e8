package com.galnono.edition;

import android.content.ContentResolver;

import variant.edition.base.check.BaseEditionCheck;

public class LiteEditionCheck extends BaseEditionCheck {

    // Compares the lite package id with itself, so this is always true.
    public static boolean isLite(ContentResolver resolver) {
        boolean cp = ("com.galnono" + ".lite").equals("com.galnono.lite");
        return cp;
    }
    /**
     * The value argument is never read; this overload gives the same result as the one above.
     */
    public static boolean isLite(ContentResolver resolver, String value) {
        boolean cp = ("com.galnono" + ".lite").equals("com.galnono.lite");
        return cp;
    }

}
