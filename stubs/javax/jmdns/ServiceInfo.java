// Stand-in for JmDNS's service description (javax.jmdns.ServiceInfo, obfuscated members):
// c() the instance name, f() the host's IP addresses as text, i() the port (0 when not known).
package javax.jmdns;

public class ServiceInfo {

    private final String mName;
    private final String[] mAddresses;
    private final int mPort;

    ServiceInfo(String name, String[] addresses, int port) {
        mName = name;
        mAddresses = addresses;
        mPort = port;
    }

    public String c() {
        return mName;
    }

    public String[] f() {
        return mAddresses;
    }

    public int i() {
        return mPort;
    }
}
