// Stand-in for JmDNS (javax.jmdns.JmDNS, obfuscated members): a small one-shot multicast DNS
// (RFC 6762) client, not a responder and not a continuous browser.
//   create()                       a client (no network use until asked).
//   a(type, listener)              sends one PTR query for the service type (e.g.
//                                  "_http._tcp.local.") and, for about BROWSE_MS, reports each
//                                  instance that answers to the listener's serviceAdded.
//   a(type, name, timeoutMs)       asks for the instance's SRV and address records and reports
//                                  them to the type's listeners' serviceResolved.
//   b(type, listener)              stops reporting to that listener.
// Queries go from an ephemeral port ("legacy unicast", RFC 6762 6.7): responders answer
// straight to it, so no multicast group is joined.
package javax.jmdns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class JmDNS {

    private static final int BROWSE_MS = 3000;
    private static final int TYPE_A = 1, TYPE_PTR = 12, TYPE_AAAA = 28, TYPE_SRV = 33;
    private static final Random RANDOM = new Random();

    private final Map<String, List<ServiceListener>> mListeners = new ConcurrentHashMap<String, List<ServiceListener>>();

    private JmDNS() {
    }

    public static JmDNS create() throws IOException {
        return new JmDNS();
    }

    public void a(final String type, final ServiceListener listener) {
        listenersOf(type).add(listener);
        Thread browse = new Thread(new Runnable() {
            @Override
            public void run() {
                browse(type, listener);
            }
        }, "mDNS browse " + type);
        browse.setDaemon(true);
        browse.start();
    }

    public void b(String type, ServiceListener listener) {
        listenersOf(type).remove(listener);
    }

    public void a(String type, String name, int timeoutMs) {
        String fullName = name + "." + type;
        try {
            List<Record> records = query(fullName, TYPE_SRV, timeoutMs, true);
            Record srv = find(records, fullName, TYPE_SRV);
            if (srv == null) {
                return;
            }
            String[] addresses = addressesOf(records, srv.target);
            if (addresses.length == 0) {
                addresses = addressesOf(query(srv.target, TYPE_A, timeoutMs, true), srv.target);
            }
            if (addresses.length == 0) {
                return;
            }
            ServiceEvent event = new ServiceEvent(type, name, new ServiceInfo(name, addresses, srv.port));
            for (ServiceListener l : listenersOf(type)) {
                l.serviceResolved(event);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private List<ServiceListener> listenersOf(String type) {
        String key = type.toLowerCase();
        synchronized (mListeners) {
            List<ServiceListener> list = mListeners.get(key);
            if (list == null) {
                list = new CopyOnWriteArrayList<ServiceListener>();
                mListeners.put(key, list);
            }
            return list;
        }
    }

    private void browse(String type, ServiceListener listener) {
        try {
            List<Record> records = query(type, TYPE_PTR, BROWSE_MS, false);
            Set<String> seen = new LinkedHashSet<String>();
            for (Record r : records) {
                if (r.type != TYPE_PTR || !r.name.equalsIgnoreCase(type)) {
                    continue;
                }
                String suffix = "." + type;
                if (!r.target.toLowerCase().endsWith(suffix.toLowerCase())) {
                    continue;
                }
                String name = r.target.substring(0, r.target.length() - suffix.length());
                if (!seen.add(name.toLowerCase()) || !listenersOf(type).contains(listener)) {
                    continue;
                }
                // What the answer already carried (SRV and addresses) is passed on at once.
                Record srv = find(records, r.target, TYPE_SRV);
                String[] addresses = srv != null ? addressesOf(records, srv.target) : new String[0];
                ServiceInfo info = new ServiceInfo(name, addresses, srv != null ? srv.port : 0);
                listener.serviceAdded(new ServiceEvent(type, name, info));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static Record find(List<Record> records, String name, int type) {
        for (Record r : records) {
            if (r.type == type && r.name.equalsIgnoreCase(name)) {
                return r;
            }
        }
        return null;
    }

    private static String[] addressesOf(List<Record> records, String host) {
        Set<String> out = new LinkedHashSet<String>();
        for (Record r : records) {
            if ((r.type == TYPE_A || r.type == TYPE_AAAA) && r.name.equalsIgnoreCase(host)) {
                out.add(r.target);
            }
        }
        return out.toArray(new String[out.size()]);
    }

    // Sends one query and gathers the records of every answer until waitMs passes (or, with
    // firstAnswer, until an answer carries a record of the asked name and type).
    private static List<Record> query(String name, int qtype, int waitMs, boolean firstAnswer) throws IOException {
        int id = RANDOM.nextInt(0x10000);
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        // Header: id, flags 0, one question, no records.
        msg.write(id >> 8);
        msg.write(id);
        msg.write(new byte[]{0, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) {
            if (label.length() > 0) {
                byte[] bytes = label.getBytes("UTF-8");
                msg.write(bytes.length);
                msg.write(bytes);
            }
        }
        msg.write(new byte[]{0, (byte) (qtype >> 8), (byte) qtype, 0, 1}); // end of name, type, class IN
        byte[] query = msg.toByteArray();

        List<Record> records = new ArrayList<Record>();
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.send(new DatagramPacket(query, query.length, InetAddress.getByName("224.0.0.251"), 5353));
            long end = System.currentTimeMillis() + waitMs;
            byte[] buf = new byte[9000];
            while (true) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                socket.setSoTimeout((int) left);
                DatagramPacket reply = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    break;
                }
                List<Record> got = parse(buf, reply.getLength(), id);
                records.addAll(got);
                if (firstAnswer && find(got, name, qtype) != null) {
                    break;
                }
            }
        } finally {
            socket.close();
        }
        return records;
    }

    // The resource records of one DNS answer; empty if it is not an answer to query id.
    private static List<Record> parse(byte[] b, int len, int id) {
        List<Record> out = new ArrayList<Record>();
        try {
            if (len < 12 || u16(b, 0) != id || (b[2] & 0x80) == 0) {
                return out;
            }
            int qd = u16(b, 4);
            int rr = u16(b, 6) + u16(b, 8) + u16(b, 10);
            int[] pos = {12};
            for (int i = 0; i < qd; i++) {
                readName(b, len, pos);
                pos[0] += 4;
            }
            for (int i = 0; i < rr; i++) {
                Record r = new Record();
                r.name = readName(b, len, pos);
                r.type = u16(b, pos[0]);
                int rdLen = u16(b, pos[0] + 8);
                int rd = pos[0] + 10;
                if (rd + rdLen > len) {
                    break;
                }
                if (r.type == TYPE_PTR) {
                    r.target = readName(b, len, new int[]{rd});
                } else if (r.type == TYPE_SRV) {
                    r.port = u16(b, rd + 4);
                    r.target = readName(b, len, new int[]{rd + 6});
                } else if ((r.type == TYPE_A && rdLen == 4) || (r.type == TYPE_AAAA && rdLen == 16)) {
                    byte[] addr = new byte[rdLen];
                    System.arraycopy(b, rd, addr, 0, rdLen);
                    r.target = InetAddress.getByAddress(addr).getHostAddress();
                }
                if (r.target != null) {
                    out.add(r);
                }
                pos[0] = rd + rdLen;
            }
        } catch (IOException e) {
            // Malformed answer: keep what was read.
        } catch (ArrayIndexOutOfBoundsException e) {
            // Malformed answer: keep what was read.
        }
        return out;
    }

    // A domain name at pos[0] (labels, with compression pointers), ending with a dot.
    private static String readName(byte[] b, int len, int[] pos) throws IOException {
        StringBuilder name = new StringBuilder();
        int p = pos[0];
        boolean jumped = false;
        int jumps = 0;
        while (true) {
            if (p >= len) {
                throw new IOException("Name out of bounds");
            }
            int l = b[p] & 0xff;
            if (l == 0) {
                p++;
                break;
            }
            if ((l & 0xc0) == 0xc0) {
                if (++jumps > 64) {
                    throw new IOException("Name pointer loop");
                }
                if (!jumped) {
                    pos[0] = p + 2;
                    jumped = true;
                }
                p = ((l & 0x3f) << 8) | (b[p + 1] & 0xff);
                continue;
            }
            name.append(new String(b, p + 1, l, "UTF-8")).append('.');
            p += 1 + l;
        }
        if (!jumped) {
            pos[0] = p;
        }
        return name.toString();
    }

    private static int u16(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    private static class Record {
        String name;
        int type;
        int port;
        String target; // PTR/SRV: a name; A/AAAA: the address as text
    }
}
