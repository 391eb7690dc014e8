// Stand-in for an obfuscated zip library's checked exception (d.a.a.c.a_2).
package d.a.a.c;

public class a_2 extends Exception {

    public a_2(String message) {
        super(message);
    }

    public a_2(String message, Throwable cause) {
        super(message, cause);
    }
}
