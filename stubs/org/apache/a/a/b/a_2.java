// Stand-in for a shortened name of commons-codec's digest helper (org.apache.a.a.b.a_2): hands on
// to org.apache.commons.codec.digest.DigestUtils. b = MD5, c = SHA-1, d = SHA-512 of a string's
// UTF-8 bytes.
package org.apache.a.a.b;

import org.apache.commons.codec.digest.DigestUtils;

public class a_2 {

    public static byte[] b(String data) {
        return DigestUtils.md5(data);
    }

    public static byte[] c(String data) {
        return DigestUtils.sha1(data);
    }

    public static byte[] d(String data) {
        return DigestUtils.sha512(data);
    }
}
