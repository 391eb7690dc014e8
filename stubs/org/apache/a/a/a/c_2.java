// Stand-in for an obfuscated hex encoder (org.apache.a.a.a.c_2): bytes to lower-case hex digits.
package org.apache.a.a.a;

public class c_2 {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static char[] a(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
            out[2 * i + 1] = DIGITS[data[i] & 0x0f];
        }
        return out;
    }
}
