// Stand-in for an obfuscated zip-archive handle with password support (d.a.a.a.c_2).
// b() tells whether the file is a readable zip archive, a() whether any entry is encrypted
// (both read the archive's central directory), b(password) sets the password and a(dir)
// extracts every entry through java.util.zip. The JDK has no ZIP decryption, so extracting an
// archive with encrypted entries throws d.a.a.c.a_2 instead.
package d.a.a.a;

import d.a.a.c.a_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class c_2 {

    private final File mFile;
    private String mPassword;

    public c_2(File file) {
        mFile = file;
    }

    public boolean b() {
        try {
            readEntryFlags();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean a() throws a_2 {
        try {
            for (int flags : readEntryFlags()) {
                if ((flags & 1) != 0) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw new a_2("Cannot read zip file " + mFile + ": " + e.getMessage(), e);
        }
    }

    public void b(String password) {
        mPassword = password;
    }

    public void a(String destDir) throws a_2 {
        if (a()) {
            throw new a_2("Cannot extract " + mFile.getName()
                    + ": its entries are encrypted and java.util.zip has no ZIP decryption");
        }
        ZipFile zip = null;
        try {
            zip = new ZipFile(mFile);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            byte[] buffer = new byte[8192];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                InputStream in = zip.getInputStream(entry);
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    os.close();
                    in.close();
                }
            }
        } catch (IOException e) {
            throw new a_2("Cannot extract " + mFile + ": " + e.getMessage(), e);
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // General-purpose flags of every central-directory entry (bit 0 = encrypted).
    private int[] readEntryFlags() throws IOException {
        RandomAccessFile raf = new RandomAccessFile(mFile, "r");
        try {
            long length = raf.length();
            if (length < 22) {
                throw new IOException("Not a zip file");
            }
            // The end-of-central-directory record sits in the last 22 + 65535 (comment) bytes.
            int tail = (int) Math.min(length, 22 + 65535);
            byte[] end = new byte[tail];
            raf.seek(length - tail);
            raf.readFully(end);
            int eocd = -1;
            for (int i = tail - 22; i >= 0; i--) {
                if (le32(end, i) == 0x06054b50L) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) {
                throw new IOException("Not a zip file");
            }
            int count = le16(end, eocd + 10);
            long cdSize = le32(end, eocd + 12);
            long cdOffset = le32(end, eocd + 16);
            if (cdOffset + cdSize > length) {
                throw new IOException("Bad central directory");
            }
            byte[] cd = new byte[(int) cdSize];
            raf.seek(cdOffset);
            raf.readFully(cd);
            int[] flags = new int[count];
            int pos = 0;
            for (int i = 0; i < count; i++) {
                if (pos + 46 > cd.length || le32(cd, pos) != 0x02014b50L) {
                    throw new IOException("Bad central directory entry");
                }
                flags[i] = le16(cd, pos + 8);
                pos += 46 + le16(cd, pos + 28) + le16(cd, pos + 30) + le16(cd, pos + 32);
            }
            return flags;
        } finally {
            raf.close();
        }
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static long le32(byte[] b, int off) {
        return (le16(b, off) | ((long) le16(b, off + 2) << 16)) & 0xffffffffL;
    }
}
