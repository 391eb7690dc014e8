// Stand-in for a shortened name of zip4j's archive handle (d.a.a.a.c_2): hands each call on to
// net.lingala.zip4j.core.ZipFile (b() isValidZipFile, a() isEncrypted, b(password) setPassword,
// a(dir) extractAll), giving its ZipException on as d.a.a.c.a_2.
package d.a.a.a;

import d.a.a.c.a_2;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;

public class c_2 {

    private final ZipFile mZip;

    public c_2(File file) throws a_2 {
        try {
            mZip = new ZipFile(file);
        } catch (ZipException e) {
            throw new a_2(e.getMessage(), e);
        }
    }

    public boolean b() {
        return mZip.isValidZipFile();
    }

    public boolean a() throws a_2 {
        try {
            return mZip.isEncrypted();
        } catch (ZipException e) {
            throw new a_2(e.getMessage(), e);
        }
    }

    public void b(String password) throws a_2 {
        try {
            mZip.setPassword(password);
        } catch (ZipException e) {
            throw new a_2(e.getMessage(), e);
        }
    }

    public void a(String destDir) throws a_2 {
        try {
            mZip.extractAll(destDir);
        } catch (ZipException e) {
            throw new a_2(e.getMessage(), e);
        }
    }
}
