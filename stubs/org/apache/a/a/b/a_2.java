// Stand-in for an obfuscated message-digest helper (org.apache.a.a.b.a_2): the digest of a
// string's UTF-8 bytes, handed on to java.security.MessageDigest. b = MD5, c = SHA-1, d = SHA-512.
package org.apache.a.a.b;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class a_2 {

    public static byte[] b(String data) {
        return digest("MD5", data);
    }

    public static byte[] c(String data) {
        return digest("SHA-1", data);
    }

    public static byte[] d(String data) {
        return digest("SHA-512", data);
    }

    private static byte[] digest(String algorithm, String data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data.getBytes(Charset.forName("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
