// Stand-in for JmDNS's service event (javax.jmdns.ServiceEvent, obfuscated members):
// b() the service type, c() the instance name, d() what is known of the service.
package javax.jmdns;

public class ServiceEvent {

    private final String mType;
    private final String mName;
    private final ServiceInfo mInfo;

    ServiceEvent(String type, String name, ServiceInfo info) {
        mType = type;
        mName = name;
        mInfo = info;
    }

    public String b() {
        return mType;
    }

    public String c() {
        return mName;
    }

    public ServiceInfo d() {
        return mInfo;
    }
}
