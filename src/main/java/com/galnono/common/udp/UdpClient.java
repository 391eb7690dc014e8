/*
 * Two static helpers send one UDP datagram holding the platform-default encoding of a string and
 * read replies on a fresh ephemeral-port socket, which each path closes. sendAndCollect gathers
 * replies until a quiet period, while sendAndReceiveFirst returns only the first one.
 */
package com.galnono.common.udp;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class UdpClient {

    public static List<String> sendAndCollect(String ipAddress, int port, String msg, int timeoutMillis) {
        List<String> lines = new ArrayList<String>();

        DatagramSocket c = null;

        try {
            InetAddress serverAddr = InetAddress.getByName(ipAddress);

            c = new DatagramSocket();
            byte[] sendData = msg.getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, serverAddr, port);
            c.send(sendPacket);

            // The timeout applies to each receive call, so collection runs until no datagram
            // arrives for timeoutMillis, and a steady stream of replies keeps it going. The
            // timeout exception is the normal exit and yields the list, possibly empty, while any
            // other failure returns null.
            c.setSoTimeout(timeoutMillis);
            // Collect responses until the receive timeout expires
            while (true) {
                // Replies longer than 1024 bytes are cut to the buffer size by receive.
                byte[] buffer = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length, serverAddr, port);
                c.receive(packet);
                String line = new String(packet.getData(), packet.getOffset(), packet.getLength());
                lines.add(line);
            }
        } catch (SocketTimeoutException socketTimeoutException) {
            Log.d("UDPClient", "SocketTimeoutException : return list");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return lines;
    }

    public static String sendAndReceiveFirst(String ipAddress, int port, String msg, int timeoutMillis) {
        DatagramSocket c = null;
        try {
            InetAddress serverAddr = InetAddress.getByName(ipAddress);
            c = new DatagramSocket();
            // Set before sending so the single receive below waits at most timeoutMillis; a
            // timeout, like any other error, returns null.
            c.setSoTimeout(timeoutMillis);
            byte[] sendData = msg.getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, serverAddr, port);
            c.send(sendPacket);

            byte[] buffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, serverAddr, port);
            c.receive(packet);
            String line = new String(packet.getData(), packet.getOffset(), packet.getLength());
            c.close();
            return line;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

}
