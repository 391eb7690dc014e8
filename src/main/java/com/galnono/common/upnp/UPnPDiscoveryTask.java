/*
 * Runs an SSDP search on the local network and gathers one UPnPDevice per responding host.
 * discover starts the AsyncTask, blocks its caller for 1500 ms, then copies whatever the
 * background thread has put in devices; both sides lock devices, so the snapshot is consistent
 * though later replies are missed. The context reaches doInBackground through a static field set
 * by the constructor.
 */
package com.galnono.common.upnp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UPnPDiscoveryTask extends AsyncTask {

    private static Context context;

    /**
     * Keyed by sender host address, so each host is stored once.
     */
    HashMap<String, UPnPDevice> devices = new HashMap<String, UPnPDevice>();

    private UPnPDiscoveryTask(Context context) {
        UPnPDiscoveryTask.context = context;
    }

    /**
     * The 1500 ms sleep is longer than the 1000 ms receive window in doInBackground. Returns null
     * if the sleep is interrupted.
     */
    public static List<UPnPDevice> discover(Context context) {
        UPnPDiscoveryTask discoveryTask = new UPnPDiscoveryTask(context);
        discoveryTask.execute();
        try {
            Thread.sleep(1500);
            synchronized (discoveryTask.devices) {
                return new ArrayList(discoveryTask.devices.values());
            }
        } catch (InterruptedException ie) {

        }
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {

        Context ctx = UPnPDiscoveryTask.context;

        int port = 1900;

        ctx.getApplicationContext();
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            // Held for the whole search so the Wi-Fi interface delivers multicast packets; the
            // finally block releases it.
            WifiManager.MulticastLock lock = wifi.createMulticastLock("My Lock");
            lock.acquire();

            DatagramSocket socket = null;
            // Find the server using UDP multicast
            try {

                InetAddress address = InetAddress.getByName("239.255.255.250");
                socket = new DatagramSocket(port);
                socket.setReuseAddress(true);
                // MX: 1 asks devices to answer within one second, matching the receive window
                // below, and ssdp:all requests every service type.
                String broadcastMessage =
                        "M-SEARCH * HTTP/1.1\r\n" +
                                "HOST: 239.255.255.250:1900\r\n"+
                                "MAN: \"ssdp:discover\"\r\n"+
                                "MX: 1\r\n"+
                                "ST: ssdp:all\r\n" +
                                "\r\n";

                // Character length equals byte length here because the message is ASCII.
                socket.send(new DatagramPacket(broadcastMessage.getBytes(), broadcastMessage.length(), address, port));

                long mustStop = System.currentTimeMillis();
                long cur = mustStop;

                // Elapsed time is checked after each received packet, and the receive timeout ends
                // the wait when the window closes without one.
                while (cur - mustStop < 1000) {
                    DatagramPacket response = new DatagramPacket(new byte[1024], 1024);
                    // The timeout is the time left in the window, so after 300 ms it is 700. The
                    // loop condition keeps it at 1 or more, so it never becomes 0, which would
                    // mean waiting forever.
                    socket.setSoTimeout((int) (1000 - (cur - mustStop)));
                    socket.receive(response);
                    String r = new String(response.getData(), 0, response.getLength());
                    String host = response.getAddress().getHostAddress();

                    // Only responses starting with HTTP/1.1 200, in any case, count; other traffic
                    // on the port, such as searches, is skipped. A later reply from a known host
                    // is dropped.
                    if (r.length() >= 12 && r.substring(0, 12).toUpperCase().equals("HTTP/1.1 200")) {
                        synchronized (devices) {
                            if (!devices.containsKey(host)) {
                                UPnPDevice device = new UPnPDevice(host, r);
                                devices.put(device.getHostAddress(), device);
                            }
                        }
                    }
                    cur = System.currentTimeMillis();
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                // The collection window ended without another reply.
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (socket != null) {
                    socket.close();
                }
                lock.release();
            }
        }
        return null;
    }
}
