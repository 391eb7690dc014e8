// Stand-in for an obfuscated mDNS service-discovery handle (d.a.a_2). The code only holds a
// field of this type and removes a listener from it; nothing in the program creates one.
package d.a;

public interface a_2 {

    /** Stops delivering events of the given service type to the listener. */
    void b(String type, i listener);
}
