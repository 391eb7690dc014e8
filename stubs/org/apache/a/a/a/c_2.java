// Stand-in for a shortened name of commons-codec's hex encoder (org.apache.a.a.a.c_2): hands on
// to org.apache.commons.codec.binary.Hex (bytes to lower-case hex digits).
package org.apache.a.a.a;

import org.apache.commons.codec.binary.Hex;

public class c_2 {

    public static char[] a(byte[] data) {
        return Hex.encodeHex(data);
    }
}
