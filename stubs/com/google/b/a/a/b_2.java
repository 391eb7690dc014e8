// Stand-in for an obfuscated barcode-scan result: the scanned text and its format.
package com.google.b.a.a;

public final class b_2 {
    private final String contents;
    private final String formatName;

    b_2(String contents, String formatName) {
        this.contents = contents;
        this.formatName = formatName;
    }

    /** Contents. */
    public String a() {
        return contents;
    }

    /** Format name. */
    public String b() {
        return formatName;
    }
}
